/*
 * Contract for the cached issue-filter lookup, with default thresholds and a reload hook.
 */
package brariza.framework.admin.pmonitor;

import brariza.framework.admin.pmonitor.internal.PMonitorIssueFilterManager;

public interface IPMonitorIssueFilterManager{

	public IPMonitorIssueFilterManager getInstance();
	
	public void refresh();
	public long getDefaultThresholdForSql();
	public long getDefaultThresholdForTx();
	/**
	 * typeTxSql is 'T' or 'S'.
	 */
	public PMonitorIssueFilterManager.IssueFilterEntry getIssueFilter(int typeTxSql, String id);
}
