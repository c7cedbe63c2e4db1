/*
 * Tests the plog file writer, which appends per-id statistics lines to
 * <plogDirectory>/<today>/<instance>_tx.log and _sql.log. The tests expect the first message to be
 * written at once. After that, lines are buffered per id and minute and reach the file only when a
 * message arrives after the flush interval has passed.
 */
package brariza.framework.admin.pmonitor.internal;

import static brariza.framework.Fixtures.entry;
import static brariza.framework.Fixtures.message;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import brariza.framework.core.monitor.PStatsReportEntry;

public class PMonitorMessageFileWriterTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Dates the directory by the current day, not the message period; a missing file reads as no
	 * lines.
	 */
	private List<String> lines(String file) throws Exception {
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		File f = new File(dir.getRoot(), today + "/" + file);
		return f.exists() ? Files.readAllLines(f.toPath()) : Collections.<String>emptyList();
	}

	private PMonitorMessageFileWriter writer(long flushInterval) {
		PMonitorMessageFileWriter writer = new PMonitorMessageFileWriter();
		writer.setPlogDirectory(dir.getRoot().getPath());
		writer.setBufferFlushIntervalInMillis(flushInterval);
		writer.init();
		return writer;
	}

	@Test
	public void firstMessageIsWrittenAtOnceToTheTxAndSqlPlogFiles() throws Exception {
		writer(60000L).handlePMonitorMessage(message("20261217101500", "20261217101600",
				new PStatsReportEntry[] { entry("TX1", 2, 10, 6, 4) },
				new PStatsReportEntry[] { entry("SQ1", 1, 3, 3, 3) }));

		// The line layout is id, minute, total time, count, max and min.
		assertEquals(Arrays.asList("TX1,202612171015,10,2,6,4"), lines("was1_tx.log"));
		assertEquals(Arrays.asList("SQ1,202612171015,3,1,3,3"), lines("was1_sql.log"));
	}

	@Test
	public void sumsMessagesOfOneIdAndMinuteUntilTheNextFlush() throws Exception {
		PMonitorMessageFileWriter writer = writer(1000L);
		PStatsReportEntry[] none = new PStatsReportEntry[0];
		writer.handlePMonitorMessage(message("20261217101000", "20261217101100", new PStatsReportEntry[] { entry("TX0", 1, 1, 1, 1) }, none));
		writer.handlePMonitorMessage(message("20261217101500", "20261217101530", new PStatsReportEntry[] { entry("TX1", 2, 10, 6, 4) }, none));
		// Same id and minute as the previous message, so the two are expected to merge.
		writer.handlePMonitorMessage(message("20261217101530", "20261217101600", new PStatsReportEntry[] { entry("TX1", 3, 20, 9, 2) }, none));
		// Only the first message is on disk; TX1's two messages are still waiting in the buffer.
		assertEquals(Arrays.asList("TX0,202612171010,1,1,1,1"), lines("was1_tx.log"));

		// Sleeping past the 1000 ms interval makes the next message trigger a flush.
		Thread.sleep(1100L);
		writer.handlePMonitorMessage(message("20261217101600", "20261217101700",
				new PStatsReportEntry[] { entry("TX2", 1, 5, Long.MIN_VALUE, Long.MAX_VALUE) }, none));

		List<String> lines = lines("was1_tx.log");
		Collections.sort(lines);
		// TX1 merges to count 5, total 30, max 9 and min 2; TX2, with no recorded extremes, is
		// written with 0 for max and min. The lines are sorted because the buffer's order is not
		// fixed.
		assertEquals(Arrays.asList("TX0,202612171010,1,1,1,1", "TX1,202612171015,30,5,9,2", "TX2,202612171016,5,1,0,0"), lines);
	}
}
