/*
 * Tests the issue filter manager, which reads per-id watch and unwatch thresholds for transactions
 * (T) and SQL (S) from SKF_PMONITOR_ISSUE_FILTER. Each test gets its own in-memory database,
 * because the field is created for each test instance. manager() runs init after setting the
 * fallback thresholds 3000 and 1000.
 */
package brariza.framework.admin.pmonitor.internal;

import static brariza.framework.Fixtures.query;
import static brariza.framework.Fixtures.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import brariza.framework.Fixtures;
import brariza.framework.integration.db.internal.SqlManager;

public class PMonitorIssueFilterManagerTest {

	private final SqlManager sql = Fixtures.sqlManager();

	private PMonitorIssueFilterManager manager() {
		PMonitorIssueFilterManager manager = new PMonitorIssueFilterManager();
		manager.setSqlManager(sql);
		manager.setInitialThresholdForTx(3000);
		manager.setInitialThresholdForSql(1000);
		manager.init();
		return manager;
	}

	@Test
	public void loadsWatchAndUnwatchFiltersPerTypeAndRefreshesThem() throws Exception {
		// The default id is matched in either case: the upper-case row sets the transaction
		// default to 200, and the lower-case row sets the SQL default to 20.
		update(sql, "INSERT INTO SKF_PMONITOR_ISSUE_FILTER VALUES ('$SYSTEM_DEFAULT','T','W',200), ('$system_default','S','W',20),"
				+ " ('ID1','T','W',50), ('ID1','S','U',0), ('ID2','T','X',0)");
		PMonitorIssueFilterManager manager = manager();

		assertEquals(200, manager.getDefaultThresholdForTx());
		assertEquals(20, manager.getDefaultThresholdForSql());
		assertEquals(50, manager.getIssueFilter('T', "ID1").getThresholdForWatch());
		assertTrue(manager.getIssueFilter('T', "ID1").isWatch());
		assertTrue(manager.getIssueFilter('S', "ID1").isUnwatch());
		// A row whose mode is neither W nor U yields no filter, and neither does an unknown type.
		assertNull(manager.getIssueFilter('T', "ID2"));
		assertNull(manager.getIssueFilter('X', "ID1"));

		// Filters are cached at init; the new threshold shows only after refresh.
		update(sql, "UPDATE SKF_PMONITOR_ISSUE_FILTER SET THRESHOLD_MS=70 WHERE ID='ID1'");
		manager.refresh();
		assertEquals(70, manager.getIssueFilter('T', "ID1").getThresholdForWatch());
	}

	@Test
	public void seedsTheInitialThresholdsIntoAnEmptyFilterTable() throws Exception {
		PMonitorIssueFilterManager manager = manager();

		assertEquals(3000, manager.getDefaultThresholdForTx());
		assertEquals(1000, manager.getDefaultThresholdForSql());
		// An empty table gets one default row per type written back to it.
		assertEquals(2, query(sql, "SELECT * FROM SKF_PMONITOR_ISSUE_FILTER").size());
	}

	@Test
	public void seedsTheInitialThresholdsWhenTheSqlDefaultIsZero() throws Exception {
		// A zero SQL default counts as unset, and the transaction default is missing, so both fall
		// back to the initial values.
		update(sql, "INSERT INTO SKF_PMONITOR_ISSUE_FILTER VALUES ('$SYSTEM_DEFAULT','S','W',0)");

		PMonitorIssueFilterManager manager = manager();

		assertEquals(3000, manager.getDefaultThresholdForTx());
		assertEquals(1000, manager.getDefaultThresholdForSql());
	}
}
