package brariza.framework;

import brariza.framework.core.monitor.PMonitorMessage;
import brariza.framework.core.monitor.PStatsReportEntry;

/** Messages for the tests. */
public class Fixtures {

	public static PStatsReportEntry entry(String id, int count, long time, long max, long min) {
		PStatsReportEntry e = new PStatsReportEntry();
		e.id = id;
		e.totalCount = count;
		e.totalTime = time;
		e.maxTime = max;
		e.minTime = min;
		return e;
	}

	/** A message from WAS "was1" for start and end times yyyyMMddHHmmss; tx entries, then one SQL entry when given. */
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
}
