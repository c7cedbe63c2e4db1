/*
 * Caches the rows of SKF_PMONITOR_ISSUE_FILTER in memory, split into a transaction map and an SQL
 * map keyed by ID. The $SYSTEM_DEFAULT rows are kept apart as default watch thresholds. init loads
 * the table, inserts default rows from the initialThreshold settings when the SQL default is
 * missing or not positive, reloads, and then publishes itself as the static instance. refresh
 * reloads on demand. Each load builds new maps and swaps them in after reading the whole result
 * set, so a failed load leaves the previous maps and defaults in place.
 */
package brariza.framework.admin.pmonitor.internal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;

import brariza.framework.admin.pmonitor.IPMonitorIssueFilterManager;
import brariza.framework.core.prototype.AbsFwkService;
import brariza.framework.integration.db.ISqlManager;

/**
 * SKF_PMONITOR_ISSUE_FILTER테이블의 정보를 캐시한다.
 * Transaction ID, SQL ID를 key로 이용해서 해당 ID의 Filter정보가 있으면 IssueFilterEntry를 리턴한다.
 * ID가 $SYSTEM_DEFAULT인 행은 기본 WATCH 임계치로 사용되며,
 * 기동시 SQL 기본 임계치가 없거나(-1) 0이면 기본값을 테이블에 등록한다.
 */

public class PMonitorIssueFilterManager extends AbsFwkService implements
		IPMonitorIssueFilterManager {

	/**
	 * One filter row. A watch entry carries its threshold in milliseconds, while an unwatch entry
	 * keeps thresholdForWatch at 0.
	 */
	public static class IssueFilterEntry{
		String id;
		boolean isWatch;
		boolean isUnwatch;
		
		long thresholdForWatch;
		
		public String getId() {
			return id;
		}
		public boolean isUnwatch() {
			return isUnwatch;
		}
		public boolean isWatch() {
			return isWatch;
		}
		public long getThresholdForWatch() {
			return thresholdForWatch;			
		}		
	}
	
	private HashMap txIssueFilterMap = new HashMap();
	private HashMap sqlIssueFilterMap = new HashMap();
	
	/**
	 * Defaults start at 0 and become -1 after any completed load that finds no matching default
	 * row.
	 */
	private long defaultThresholdForTx = 0;
	private long defaultThresholdForSql = 0;

	private long initialThresholdForTx;
	private long initialThresholdForSql;	
	
	private ISqlManager sqlManager;
	
	/**
	 * Set at the end of init, so getInstance returns null until some instance has finished init.
	 */
	static private IPMonitorIssueFilterManager instance;
	
	public IPMonitorIssueFilterManager getInstance()
	{
		return instance;
	}
	
	public void init(){
		this.loadIssueFilterFromDB();
		// Example: with no S row for $SYSTEM_DEFAULT, the load leaves -1. Both default rows are
		// then inserted with initialThresholdForTx and initialThresholdForSql, and the table is
		// read again.
		if ( defaultThresholdForSql <= 0){  //sql default threshold is missing(-1) or 0.
			this.insertDefaultValue();
			this.loadIssueFilterFromDB();
		}
		instance = this;
	}
	
	public void destroy(){
		txIssueFilterMap.clear();
		sqlIssueFilterMap.clear();
	}	

	public void refresh(){
		this.loadIssueFilterFromDB();
	}
	
	private void loadIssueFilterFromDB(){

		Connection conn = null;
		Statement  stmt = null;
		ResultSet  rs   = null;

		HashMap txIssueFilterMapTmp = new HashMap();
		HashMap sqlIssueFilterMapTmp = new HashMap();		
		
		// -1 marks a default that was not found in the table.
		long defaultThresholdForTxTmp  = -1;
		long defaultThresholdForSqlTmp = -1;
		
		try {
			conn = this.sqlManager.getDataSource().getConnection();
			stmt = conn.createStatement();
			rs   = stmt.executeQuery(
				"SELECT ID, ID_TYPE_XD, WU_TYPE_XD, THRESHOLD_MS "  +
				"FROM SKF_PMONITOR_ISSUE_FILTER "
				);

			while (rs.next()){
				String id = rs.getString(1);
				String idType = rs.getString(2);
				String wuType = rs.getString(3);
				long threshold = rs.getLong(4);
				
				IssueFilterEntry entry = new	IssueFilterEntry();
				entry.id = id;
				
				// Rows whose WU_TYPE_XD is neither W nor U are skipped, and so are rows whose
				// ID_TYPE_XD is neither T nor S.
				if ("W".equals(wuType) ){ //watch종류
					entry.isUnwatch = false;
					entry.isWatch = true;
					entry.thresholdForWatch = threshold ;
				}
				else if ("U".equals(wuType) ){
					entry.isUnwatch = true;
					entry.isWatch = false;
				}
				else{
					continue;
				}
				
				if("T".equals(idType)){//TransactionId
					// The default ID is matched case-insensitively; an unwatch default row yields
					// a threshold of 0.
					if("$SYSTEM_DEFAULT".equalsIgnoreCase(id)){
						defaultThresholdForTxTmp = entry.thresholdForWatch;					}
					else{
						txIssueFilterMapTmp.put(id,entry);
					}
				}
				else if("S".equals(idType)){//SqlId
					if("$SYSTEM_DEFAULT".equalsIgnoreCase(id)){
						defaultThresholdForSqlTmp = entry.thresholdForWatch;
					}
					else{
						sqlIssueFilterMapTmp.put(id,entry);
					}					
				}
				else{
					continue;
				}
			}
			// Fields are assigned only after the loop completes, so on an exception the previous
			// maps and thresholds stay in effect.
			txIssueFilterMap  = txIssueFilterMapTmp;
			sqlIssueFilterMap = sqlIssueFilterMapTmp;
			defaultThresholdForTx = defaultThresholdForTxTmp;
			defaultThresholdForSql = defaultThresholdForSqlTmp;
		}
		catch (Exception ex) {
			this.log.error("Error on loading PMonitor Issue Filter", ex);
		}
		finally {
			// Each close is attempted on its own, and any error it raises is ignored, including
			// when the resource is still null because an earlier step failed.
			try {
				rs.close();
			} catch (Exception e) {
			}
			try {
				stmt.close();
			} catch (Exception e) {
			}
			try {
				conn.close();
			} catch (Exception e) {
			}
		}
	}
	
	private void insertDefaultValue(){
		Connection conn = null;
		PreparedStatement pstmt  = null;
		try {
			conn = this.sqlManager.getDataSource().getConnection();
			pstmt = conn.prepareStatement(
					"INSERT INTO SKF_PMONITOR_ISSUE_FILTER " +
					"(ID, ID_TYPE_XD, WU_TYPE_XD, THRESHOLD_MS) " +
					"VALUES (?,?,?,?)"
					);
			
			pstmt.setString(1,"$SYSTEM_DEFAULT");
			pstmt.setString(2,"T");
			pstmt.setString(3,"W"); //Watch
			pstmt.setLong  (4,initialThresholdForTx );
			// Each insert has its own catch, so the SQL default row is still attempted when the
			// transaction row fails.
			try {
				pstmt.executeUpdate();
			}
			catch (Exception ex) {
				this.log.error("Error on inserting tx initial value into PMonitor Issue Filter", ex);
			}
			
			pstmt.clearParameters();
			pstmt.setString(1,"$SYSTEM_DEFAULT");
			pstmt.setString(2,"S");
			pstmt.setString(3,"W"); //Watch
			pstmt.setLong  (4,initialThresholdForSql );
			try {
				pstmt.executeUpdate();
			}
			catch (Exception ex) {
				this.log.error("Error on inserting sql initial value into PMonitor Issue Filter", ex);
			}
		}
		catch (Exception ex) {
			this.log.error("Error on inserting initial value into PMonitor Issue Filter", ex);
		}
		finally {
			try {
				pstmt.close();
			} catch (Exception e) {
			}
			try {
				conn.close();
			} catch (Exception e) {
			}
		}
	}
	
	public long getDefaultThresholdForSql() {
		return defaultThresholdForSql;
	}

	public long getDefaultThresholdForTx() {
		return defaultThresholdForTx;
	}

	// typeTxSql: 'T' for transaction, 'S' for sql
	public IssueFilterEntry getIssueFilter(int typeTxSql,String id){
		// A char argument such as 'T' widens to its int code. Any other type code, or an ID with
		// no filter row, returns null.
		if ( typeTxSql == 'T' ) {
			return (IssueFilterEntry) txIssueFilterMap.get(id);
		}
		else if ( typeTxSql == 'S' ) {
			return (IssueFilterEntry) sqlIssueFilterMap.get(id);
		}
		return null;
	}

	public ISqlManager getSqlManager() {
		return sqlManager;
	}

	public void setSqlManager(ISqlManager sqlManager) {
		this.sqlManager = sqlManager;
	}

	public long getInitialThresholdForSql() {
		return initialThresholdForSql;
	}

	public void setInitialThresholdForSql(long initialThresholdForSql) {
		this.initialThresholdForSql = initialThresholdForSql;
	}

	public long getInitialThresholdForTx() {
		return initialThresholdForTx;
	}

	public void setInitialThresholdForTx(long initialThresholdForTx) {
		this.initialThresholdForTx = initialThresholdForTx;
	}
}
