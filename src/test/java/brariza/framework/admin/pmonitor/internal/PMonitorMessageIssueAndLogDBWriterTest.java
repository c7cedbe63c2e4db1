/*
 * Tests the writer that records each monitoring message as per-minute totals, a per-minute JVM
 * snapshot and issue rows. writer() gives one SqlManager from Fixtures to both the issue filter
 * manager and the writer. Each test reads the tables back as comma-joined rows through
 * Fixtures.query.
 */
package brariza.framework.admin.pmonitor.internal;

import static brariza.framework.Fixtures.entry;
import static brariza.framework.Fixtures.message;
import static brariza.framework.Fixtures.query;
import static brariza.framework.Fixtures.update;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import brariza.framework.Fixtures;
import brariza.framework.core.monitor.PMonitorMessage;
import brariza.framework.core.monitor.PStatsReportEntry;
import brariza.framework.integration.db.internal.SqlManager;

public class PMonitorMessageIssueAndLogDBWriterTest {

	private final SqlManager sql = Fixtures.sqlManager();

	/**
	 * The filter manager gets its SqlManager before init is called. The same SqlManager backs the
	 * writer and the queries in the assertions.
	 */
	private PMonitorMessageIssueAndLogDBWriter writer() {
		PMonitorIssueFilterManager filters = new PMonitorIssueFilterManager();
		filters.setSqlManager(sql);
		filters.init();
		PMonitorMessageIssueAndLogDBWriter writer = new PMonitorMessageIssueAndLogDBWriter();
		writer.setSqlManager(sql);
		writer.setIssueFilterManager(filters);
		return writer;
	}

	/**
	 * Builds a message with no transaction or SQL entries whose start and end are equal. SQL count
	 * is the transaction count doubled, SQL time is the transaction time halved, and heap used is
	 * threads times ten, so every asserted column can be checked by hand.
	 */
	private PMonitorMessage totals(String start, int txCount, long txTime, int threads) {
		PMonitorMessage m = message(start, start, new PStatsReportEntry[0], new PStatsReportEntry[0]);
		m.setTxCount(txCount);
		m.setTxTimeSumMillis(txTime);
		m.setSqlCount(txCount * 2);
		m.setSqlTimeSumMillis(txTime / 2);
		m.setMemHeapMaxByte(100);
		m.setMemHeapCommittedByte(80);
		m.setMemHeapUsedByte(threads * 10);
		m.setMemNonHeapMaxByte(50);
		m.setMemNonHeapCommittedByte(40);
		m.setMemNonHeapUsedByte(30);
		m.setThreadCount(threads);
		return m;
	}

	@Test
	public void sumsTotalsIntoTheTopRowOfTheMinuteAndOverwritesTheJvmRow() throws Exception {
		PMonitorMessageIssueAndLogDBWriter writer = writer();

		// The first two messages fall in minute 1015 and the third in 1016. The 1015 top row
		// therefore holds 3+2=5 transactions, 300+100=400 ms, 6+4=10 SQLs and 150+50=200 ms, and
		// the 1016 row holds 1, 10, 2, 5.
		writer.handlePMonitorMessage(totals("20261217101500", 3, 300, 5));
		writer.handlePMonitorMessage(totals("20261217101530", 2, 100, 7));
		writer.handlePMonitorMessage(totals("20261217101600", 1, 10, 9));

		assertEquals(Arrays.asList("202612171015,was1,5,400,10,200", "202612171016,was1,1,10,2,5"), query(sql,
				"SELECT * FROM SKF_PMONITOR_TOP ORDER BY MONITORING_DATETIME"));
		// The 1015 JVM row shows the second message's 70 used bytes and 7 threads rather than a
		// sum, because a later message in the same minute replaces the row.
		assertEquals(Arrays.asList("202612171015,was1,100,80,70,50,40,30,7", "202612171016,was1,100,80,90,50,40,30,9"), query(sql,
				"SELECT * FROM SKF_PMONITOR_JVM_LOG ORDER BY MONITORING_DATETIME"));
	}

	@Test
	public void writesEntriesAboveTheirThresholdNeverUnwatchedOnes() throws Exception {
		// Default thresholds are 100 for T and 50 for S. TXW and SQW override them with their own
		// values, and TXU is marked U.
		update(sql, "INSERT INTO SKF_PMONITOR_ISSUE_FILTER VALUES ('$SYSTEM_DEFAULT','T','W',100), ('$SYSTEM_DEFAULT','S','W',50),"
				+ " ('TXW','T','W',10), ('TXU','T','U',0), ('SQW','S','W',500)");
		// The writer is built only after the insert, so the filter manager's init runs with these
		// rows already present.
		PMonitorMessageIssueAndLogDBWriter writer = writer();

		writer.handlePMonitorMessage(message("20261217101500", "20261217101600",
				new PStatsReportEntry[] { entry("TXA", 2, 302, 200, 102), entry("TXB", 2, 200, 100, 100),
						entry("TXW", 1, 20, 20, 20), entry("TXU", 1, 10000, 10000, 10000) },
				new PStatsReportEntry[] { entry("SQA", 1, 60, 60, 60), entry("SQW", 1, 400, 400, 400) }));

		// TXA (average 302/2=151, max 200) passes 100, and TXW's 20 passes its own 10. TXB at
		// exactly 100 is left out, so a value equal to the threshold does not count. TXU is
		// skipped despite its 10000 ms.
		assertEquals(Arrays.asList("TXA,was1,20261217101500,20261217101600,2,302,151,200,102", "TXW,was1,20261217101500,20261217101600,1,20,20,20,20"),
				query(sql, "SELECT * FROM SKF_PMONITOR_TX_ISSUE ORDER BY TRANSACTION_ID"));
		// SQA's 60 passes the default 50, while SQW's 400 stays under its own 500.
		assertEquals(Arrays.asList("SQA"), query(sql, "SELECT SQL_ID FROM SKF_PMONITOR_SQL_ISSUE"));
	}
}
