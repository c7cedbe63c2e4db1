package brariza.framework;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import brariza.framework.core.monitor.PMonitorMessage;
import brariza.framework.core.monitor.PStatsReportEntry;
import brariza.framework.integration.db.internal.SqlManager;

/** Messages and a fresh database for the tests. */
public class Fixtures {

	private static final AtomicInteger DB_SEQ = new AtomicInteger();

	public static PStatsReportEntry entry(String id, int count, long time, long max, long min) {
		PStatsReportEntry e = new PStatsReportEntry();
		e.id = id;
		e.totalCount = count;
		e.totalTime = time;
		e.maxTime = max;
		e.minTime = min;
		return e;
	}

	/** A message from WAS "was1" for start and end times yyyyMMddHHmmss, holding the given tx and SQL entries. */
	public static PMonitorMessage message(String start, String end, PStatsReportEntry[] tx, PStatsReportEntry[] sql) {
		PMonitorMessage m = new PMonitorMessage();
		m.setWasInstanceId("was1");
		m.setStartTimeDt(start);
		m.setEndTimeDt(end);
		for (PStatsReportEntry e : tx) {
			m.getTxReportMap().put(e.id, e);
		}
		for (PStatsReportEntry e : sql) {
			m.getSqlReportMap().put(e.id, e);
		}
		return m;
	}

	/** A SqlManager on a new in-memory H2 database made by the shipped schema. */
	public static SqlManager sqlManager() {
		Properties props = new Properties();
		props.setProperty("url", "jdbc:h2:mem:test" + DB_SEQ.incrementAndGet()
				+ ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'");
		SqlManager sql = new SqlManager();
		sql.setConfigLocation("sql-map-config.xml");
		sql.setProperties(props);
		sql.init();
		return sql;
	}

	/** Runs sql on the manager's database: each row as its columns joined by ",", trailing blanks cut. */
	public static List<String> query(SqlManager sqlManager, String sql) throws Exception {
		List<String> rows = new ArrayList<>();
		try (Connection con = sqlManager.getDataSource().getConnection();
				ResultSet rs = con.createStatement().executeQuery(sql)) {
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					row.append(i > 1 ? "," : "").append(String.valueOf(rs.getString(i)).trim());
				}
				rows.add(row.toString());
			}
		}
		return rows;
	}

	/** Runs an update on the manager's database. */
	public static void update(SqlManager sqlManager, String sql) throws Exception {
		try (Connection con = sqlManager.getDataSource().getConnection()) {
			con.createStatement().executeUpdate(sql);
		}
	}
}
