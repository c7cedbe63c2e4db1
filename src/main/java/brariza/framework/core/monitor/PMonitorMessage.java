/*
 * Serializable snapshot of one collection period from one application server instance. It holds
 * the period's start and end as yyyyMMddHHmmss strings, per-id transaction and SQL statistics
 * maps, their counts and summed times, and heap, non-heap and thread figures. The class only holds
 * values: each data field has a plain getter and setter, and nothing is computed or checked.
 */
package brariza.framework.core.monitor;

import java.io.Serializable;
import java.util.HashMap;

/**
 * WAS instance가 수집 주기마다 PMONITOR Queue로 보내는 성능 모니터링 메시지.<p>
 * 시작, 종료 시간은 yyyyMMddHHmmss 형식이며, txReportMap과 sqlReportMap은
 * {{String id:PStatsReportEntry}} 구조이다.
 */
public class PMonitorMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private String wasInstanceId;
	/**
	 * Start of the period in yyyyMMddHHmmss form; the tests expect statistics rows keyed by its
	 * first twelve digits, so 20261217101500 becomes minute 202612171015.
	 */
	private String startTimeDt;
	private String endTimeDt;

	/**
	 * Both maps start empty, so callers can put entries straight into the returned map, as the
	 * test fixtures do; the setters replace the map itself rather than copying entries into it.
	 */
	private HashMap txReportMap = new HashMap();
	private HashMap sqlReportMap = new HashMap();

	/**
	 * Totals for the whole period across all ids; they are set on their own and are not derived
	 * from the report maps, so the two can disagree.
	 */
	private int txCount;
	private long txTimeSumMillis;
	private int sqlCount;
	private long sqlTimeSumMillis;

	/**
	 * JVM memory figures in bytes for heap and non-heap (max, committed, used); nothing in this
	 * class fills them, so unset figures stay 0.
	 */
	private long memHeapMaxByte;
	private long memHeapCommittedByte;
	private long memHeapUsedByte;
	private long memNonHeapMaxByte;
	private long memNonHeapCommittedByte;
	private long memNonHeapUsedByte;
	private int threadCount;

	public String getWasInstanceId() {
		return wasInstanceId;
	}

	public void setWasInstanceId(String wasInstanceId) {
		this.wasInstanceId = wasInstanceId;
	}

	public String getStartTimeDt() {
		return startTimeDt;
	}

	public void setStartTimeDt(String startTimeDt) {
		this.startTimeDt = startTimeDt;
	}

	public String getEndTimeDt() {
		return endTimeDt;
	}

	public void setEndTimeDt(String endTimeDt) {
		this.endTimeDt = endTimeDt;
	}

	public HashMap getTxReportMap() {
		return txReportMap;
	}

	public void setTxReportMap(HashMap txReportMap) {
		this.txReportMap = txReportMap;
	}

	public HashMap getSqlReportMap() {
		return sqlReportMap;
	}

	public void setSqlReportMap(HashMap sqlReportMap) {
		this.sqlReportMap = sqlReportMap;
	}

	public int getTxCount() {
		return txCount;
	}

	public void setTxCount(int txCount) {
		this.txCount = txCount;
	}

	public long getTxTimeSumMillis() {
		return txTimeSumMillis;
	}

	public void setTxTimeSumMillis(long txTimeSumMillis) {
		this.txTimeSumMillis = txTimeSumMillis;
	}

	public int getSqlCount() {
		return sqlCount;
	}

	public void setSqlCount(int sqlCount) {
		this.sqlCount = sqlCount;
	}

	public long getSqlTimeSumMillis() {
		return sqlTimeSumMillis;
	}

	public void setSqlTimeSumMillis(long sqlTimeSumMillis) {
		this.sqlTimeSumMillis = sqlTimeSumMillis;
	}

	public long getMemHeapMaxByte() {
		return memHeapMaxByte;
	}

	public void setMemHeapMaxByte(long memHeapMaxByte) {
		this.memHeapMaxByte = memHeapMaxByte;
	}

	public long getMemHeapCommittedByte() {
		return memHeapCommittedByte;
	}

	public void setMemHeapCommittedByte(long memHeapCommittedByte) {
		this.memHeapCommittedByte = memHeapCommittedByte;
	}

	public long getMemHeapUsedByte() {
		return memHeapUsedByte;
	}

	public void setMemHeapUsedByte(long memHeapUsedByte) {
		this.memHeapUsedByte = memHeapUsedByte;
	}

	public long getMemNonHeapMaxByte() {
		return memNonHeapMaxByte;
	}

	public void setMemNonHeapMaxByte(long memNonHeapMaxByte) {
		this.memNonHeapMaxByte = memNonHeapMaxByte;
	}

	public long getMemNonHeapCommittedByte() {
		return memNonHeapCommittedByte;
	}

	public void setMemNonHeapCommittedByte(long memNonHeapCommittedByte) {
		this.memNonHeapCommittedByte = memNonHeapCommittedByte;
	}

	public long getMemNonHeapUsedByte() {
		return memNonHeapUsedByte;
	}

	public void setMemNonHeapUsedByte(long memNonHeapUsedByte) {
		this.memNonHeapUsedByte = memNonHeapUsedByte;
	}

	public int getThreadCount() {
		return threadCount;
	}

	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}
}
