/*
 * Tests the writer that folds monitoring entries into per-interval statistics rows, one row per id
 * and interval start. writer(intervalMinute) sets the SqlManager and the interval and then calls
 * init. An interval outside 1 to 60 makes that helper throw. Tables are read back through
 * Fixtures.query.
 */
package brariza.framework.admin.pmonitor.internal;

import static brariza.framework.Fixtures.entry;
import static brariza.framework.Fixtures.message;
import static brariza.framework.Fixtures.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

import brariza.framework.Fixtures;
import brariza.framework.core.monitor.PStatsReportEntry;
import brariza.framework.integration.db.internal.SqlManager;

public class PMonitorMessageStatsDBWriterTest {

	private final SqlManager sql = Fixtures.sqlManager();

	private PMonitorMessageStatsDBWriter writer(int intervalMinute) {
		PMonitorMessageStatsDBWriter writer = new PMonitorMessageStatsDBWriter();
		writer.setSqlManager(sql);
		writer.setIntervalMinute(intervalMinute);
		writer.init();
		return writer;
	}

	@Test
	public void sumsEntriesIntoTheRowOfTheirIntervalKeepingMaxAndMin() throws Exception {
		PMonitorMessageStatsDBWriter writer = writer(10);

		// With a 10-minute interval, starts at 10:13 and 10:19 both land in the 10:10 row even
		// though the second message ends at 10:20, so the start time picks the row. A start at
		// 10:20 opens a new row.
		writer.handlePMonitorMessage(message("20261217101300", "20261217101400",
				new PStatsReportEntry[] { entry("TX1", 2, 10, 6, 4) }, new PStatsReportEntry[] { entry("SQ1", 1, 3, 3, 3) }));
		writer.handlePMonitorMessage(message("20261217101900", "20261217102000",
				new PStatsReportEntry[] { entry("TX1", 3, 20, 9, 2), entry("TX2", 1, 7, 7, 7) }, new PStatsReportEntry[0]));
		writer.handlePMonitorMessage(message("20261217102000", "20261217102100",
				new PStatsReportEntry[] { entry("TX1", 1, 1, 1, 1) }, new PStatsReportEntry[0]));

		// TX1 at 10:10 sums counts 2+3=5 and times 10+20=30, keeps the larger max 9 and keeps the
		// smaller min 2.
		assertEquals(Arrays.asList("TX1,202612171010,was1,5,30,9,2", "TX2,202612171010,was1,1,7,7,7", "TX1,202612171020,was1,1,1,1,1"),
				query(sql, "SELECT * FROM SKF_PMONITOR_TX_STATS ORDER BY SECTION_FROM_DATETIME, TRANSACTION_ID"));
		assertEquals(Arrays.asList("SQ1,202612171010,was1,1,3,3,3"), query(sql, "SELECT * FROM SKF_PMONITOR_SQL_STATS"));
	}

	@Test
	public void createsTheRowsOfMoreThanAThousandNewIds() throws Exception {
		PStatsReportEntry[] tx = new PStatsReportEntry[1500];
		for (int i = 0; i < tx.length; i++) {
			tx[i] = entry("TX" + i, 1, 5, 5, 5);
		}

		// All 1500 ids are new in one interval, so each needs its own row. That gives 1500 rows, a
		// total count of 1500 and a total time of 1500×5=7500.
		writer(1).handlePMonitorMessage(message("20261217101300", "20261217101400", tx, new PStatsReportEntry[0]));

		assertEquals(Arrays.asList("1500,1500,7500"), query(sql, "SELECT COUNT(*), SUM(TOTAL_COUNT), SUM(TOTAL_TIME_MS) FROM SKF_PMONITOR_TX_STATS"));
	}

	@Test
	public void refusesAnIntervalOutsideOneToSixtyMinutes() {
		// 0 and 61 sit just outside the accepted range and must each throw
		// IllegalArgumentException.
		for (int interval : new int[] { 0, 61 }) {
			try {
				writer(interval);
				fail("intervalMinute " + interval + " accepted");
			}
			catch (IllegalArgumentException expected) {
			}
		}
		// 60 is the upper edge and must build without throwing.
		writer(60);
	}
}
