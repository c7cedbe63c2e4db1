package brariza.framework.core.monitor;

import java.io.Serializable;

/**
 * Transaction 또는 SQL 하나의 수집 주기 동안의 수행 통계.<p>
 * 수행이 없으면 maxTime은 Long.MIN_VALUE, minTime은 Long.MAX_VALUE이다.
 */
public class PStatsReportEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	public String id;
	public int totalCount;
	public long totalTime;
	public long maxTime = Long.MIN_VALUE;
	public long minTime = Long.MAX_VALUE;
}
