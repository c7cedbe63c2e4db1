package brariza.framework.admin.pmonitor.internal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import brariza.framework.core.log.LogManager;
import brariza.framework.core.monitor.PMonitorMessage;
import brariza.framework.core.monitor.PStatsReportEntry;
import brariza.framework.integration.db.ISqlManager;

/**
 * PMonitorMessage의 TxReportMap과 SqlReportMap내용을 DB Insert 또는
 * Update한다.
 * 
 * 개별 WAS로 부터 주기적으로 1분 단위로 올라오는 PMonitorMessage의 
 * Transaction 통계 데이터, Sql 통계 데이터를 주기적으로 DB에 저장하여
 * 통계데이터를 누적하여 저장하는 것이 가능하다.
 * 
 * 모든 통계 데이터는 수집된 날짜시간(YYYYMMDDHH24mm - 12자리) 와 WAS Instance Id
 * 컬럼과 함께 디비에 저장되어 기간 검색과 WAS별 집계가 가능하다. 
 * 
 * 만약 1분 단위로 통계데이터를 계산 하지 않고 더 길거나 짧은 시간 단위로 
 * 통계 데이터를 통계정보에 반영하기를 원한다면 intervalMinute 프로퍼티를
 * 설정하여 1~60값을 설정한다.
 * 
 * Threshold가 소등시킨 Transaction Id 혹은 SQL Id는
 * TransactionCount=0, MinTime=9999999 로 설정되며 데이터 집계시에 주의해야 한다.
 * 
 * <div id="OracleScript">
 * </br>
 * Oracle Script 
 * </br>
 * <textarea rows="20" cols="40">
 * CREATE TABLE SKF_PMONITOR_TX_STATS
 * (
 *     TRANSACTION_ID VARCHAR2(16) NOT NULL,
 *     SECTION_FROM_DATETIME CHAR(12) NOT NULL, 
 *     WAS_INSTANCE_ID VARCHAR2(64) NOT NULL, 
 *     TOTAL_COUNT NUMBER(10) DEFAULT 0 NOT NULL,
 *     TOTAL_TIME_MS NUMBER(12) DEFAULT 0 NOT NULL,
 *     MAX_TIME_MS NUMBER(7) DEFAULT 0 NOT NULL,
 *     MIN_TIME_MS NUMBER(7) DEFAULT 9999999 NOT NULL
 * )
 * </textarea>
 * <br/>
 * <textarea rows="20" cols="40">
 * CREATE TABLE SKF_PMONITOR_SQL_STATS
 * (
 *     SQL_ID VARCHAR2(8) NOT NULL,
 *     SECTION_FROM_DATETIME CHAR(12) NOT NULL, 
 *     WAS_INSTANCE_ID VARCHAR2(64) NOT NULL, 
 *     TOTAL_COUNT NUMBER(10) DEFAULT 0 NOT NULL,
 *     TOTAL_TIME_MS NUMBER(12) DEFAULT 0 NOT NULL,
 *     MAX_TIME_MS NUMBER(7) DEFAULT 0 NOT NULL,
 *     MIN_TIME_MS NUMBER(7) DEFAULT 9999999 NOT NULL
 * )
 * </textarea>
 * </div>
 * <br/>
 * 
 * <div id="DDLScript">
 * </br>
 *  DDL Script
 * </br>
 * <textarea rows="20" cols="80">
 *  CREATE TABLE SKF_PMONITOR_TX_STATS (
 *      TRANSACTION_ID VARCHAR2(16) NOT NULL,
 *      SECTION_FROM_DATETIME CHAR(12) NOT NULL, 
 *      WAS_INSTANCE_ID VARCHAR2(64) NOT NULL, 
 *      TOTAL_COUNT NUMBER(10) DEFAULT 0 NOT NULL,
 *      TOTAL_TIME_MS NUMBER(12) DEFAULT 0 NOT NULL,
 *      MAX_TIME_MS NUMBER(7) DEFAULT 0 NOT NULL,
 *      MIN_TIME_MS NUMBER(7) DEFAULT 9999999 NOT NULL
 *  );
 *  
 *  CREATE INDEX SKF_PMONITOR_TX_STATS_IDX1 ON SKF_PMONITOR_TX_STATS
 *  (SECTION_FROM_DATETIME, WAS_INSTANCE_ID);
 *  
 *  CREATE INDEX SKF_PMONITOR_TX_STATS_IDX2 ON SKF_PMONITOR_TX_STATS
 *  (SECTION_FROM_DATETIME, TRANSACTION_ID);
 *  
 *  
 *  CREATE TABLE SKF_PMONITOR_SQL_STATS (
 *      SQL_ID VARCHAR2(8) NOT NULL,
 *      SECTION_FROM_DATETIME CHAR(12) NOT NULL, 
 *      WAS_INSTANCE_ID VARCHAR2(64) NOT NULL, 
 *      TOTAL_COUNT NUMBER(10) DEFAULT 0 NOT NULL,
 *      TOTAL_TIME_MS NUMBER(12) DEFAULT 0 NOT NULL,
 *      MAX_TIME_MS NUMBER(7) DEFAULT 0 NOT NULL,
 *      MIN_TIME_MS NUMBER(7) DEFAULT 9999999 NOT NULL
 *  );
 *  
 *  CREATE INDEX SKF_PMONITOR_SQL_STATS_IDX1 ON SKF_PMONITOR_SQL_STATS
 *  (SECTION_FROM_DATETIME, WAS_INSTANCE_ID);
 *  
 *  CREATE INDEX SKF_PMONITOR_SQL_STATS_IDX2 ON SKF_PMONITOR_SQL_STATS
 *  (SECTION_FROM_DATETIME, SQL_ID);
 * </textarea>
 * </div>
 */
public class PMonitorMessageStatsDBWriter 
    extends PMonitorMessageHandler{
    
    private ISqlManager sqlManager;

    private int intervalMinute;
    
    /**
     * init
     */
    public void init(){
        if(intervalMinute<1 || intervalMinute>60){
            throw new IllegalArgumentException("intervalMinute must between 1 and 60");
        }
    }
    
    /**
     * destroy
     */
    public void destroy(){

    }
    
    private String normalizeMin(final String mm){
        int tmp = (Integer.parseInt(mm)/this.intervalMinute)*this.intervalMinute ;
        if(tmp<10){
            return new StringBuffer("0").append(tmp).toString();
        }else{
            return String.valueOf(tmp);
        }
    }
    
    private String getTableNameFromType(int type){
        if(type=='T')
            return  "SKF_PMONITOR_TX_STATS";
        else if(type=='S')
            return  "SKF_PMONITOR_SQL_STATS";
        else
            throw new IllegalArgumentException("Type should be either 'T' or 'S' ");
    }
    
    private String getPkIdNameFromType(int type){
        if(type=='T')
             return  "TRANSACTION_ID";
         else if(type=='S')
            return  "SQL_ID";
         else
             throw new IllegalArgumentException("Type should be either 'T' or 'S' ");
    }

    
    private Set findNotInsertedRow(final Connection conn, final int type, final Set ids,  
            final String fromDatetime, final String wasInstanceId) throws SQLException{
        PreparedStatement pstmt = null;
        
        List alreadyInsertedRowIdList = new LinkedList();
        try{
            pstmt = conn.prepareStatement( 
            new StringBuffer("SELECT ").append(getPkIdNameFromType(type)).append(" FROM ")
                .append(getTableNameFromType(type))
                .append(" WHERE SECTION_FROM_DATETIME=? ")
                .append(" AND WAS_INSTANCE_ID=? ").toString());
            pstmt.setString(1, fromDatetime);
            pstmt.setString(2, wasInstanceId);
            ResultSet rs = pstmt.executeQuery();
            while(rs.next()){
                alreadyInsertedRowIdList.add(rs.getString(1));
            }
        }finally{
            try{pstmt.close();}catch(Exception ignore){}
        }
        
        Set retval = new HashSet(ids);
        int size = alreadyInsertedRowIdList.size();
        for(int i=0;i<size;i++){
            retval.remove(alreadyInsertedRowIdList.get(i));
        }
        
        if(log.isDebugEnabled()){
            log.debug(new StringBuffer(String.valueOf(retval.size())).append(" rows should be inserted to '")
                .append(getTableNameFromType(type)).append("'").toString());
        }
        
        return retval;
    }
    
    private void insertDefaultRowForError(Connection conn, final int type, final List ids, 
            final String fromDatetime, final String wasInstanceId){
        PreparedStatement pstmt = null;
        try{
            log.warn(new StringBuffer("insertDefaultRowForError() invoked. ids=").append(ids.size()).append(", 1st=").append(ids.get(0)).toString());
            pstmt = conn.prepareStatement( 
                    new StringBuffer("INSERT INTO ").append(getTableNameFromType(type))
                    .append("(").append(getPkIdNameFromType(type))
                    .append(", SECTION_FROM_DATETIME, WAS_INSTANCE_ID, ")
                    .append(" TOTAL_COUNT, TOTAL_TIME_MS, MAX_TIME_MS, MIN_TIME_MS ) ")
                    .append("VALUES (?,?,?,?,?,?,?)").toString());

            Iterator it = ids.iterator();
            while(it.hasNext()){
                String id  = (String)it.next();
                pstmt.setString(1, id);
                pstmt.setString(2, fromDatetime);
                pstmt.setString(3, wasInstanceId);
                pstmt.setLong(4, 9999999999L);
                pstmt.setLong(5, 999999999999L);
                pstmt.setLong(6, 9999999L);
                pstmt.setLong(7, 9999999L);

                try{
                    pstmt.executeUpdate();
                }catch(SQLException ignore){
                }
            }
            if(log.isDebugEnabled()){
                log.debug(new StringBuffer("Table=")
                    .append(getTableNameFromType(type))
                    .append(", Size=").append(ids.size())
                    .append(", Detail=").append(ids).toString());
            }

        }catch(Exception e){
            e.printStackTrace();
            LogManager.getFwkLog().error(new StringBuffer("insertDefaultRowForError: ids length=").append(ids.size()).toString(), e);
        }finally{
            try{pstmt.close();}catch(Exception ignore){}
        }
    }
    private void insertDefaultRow(Connection conn, final int type, final Set ids, 
            final String fromDatetime, final String wasInstanceId) throws SQLException{
        PreparedStatement pstmt = null;
        try{
            pstmt = conn.prepareStatement( 
            new StringBuffer("INSERT INTO ").append(getTableNameFromType(type))
                .append("(").append(getPkIdNameFromType(type))
                .append(", SECTION_FROM_DATETIME, WAS_INSTANCE_ID, ")
                .append(" TOTAL_COUNT, TOTAL_TIME_MS, MAX_TIME_MS, MIN_TIME_MS ) ")
             .append("VALUES (?,?,?,?,?,?,?)").toString());

            List idBuffer = new ArrayList(1010);
            
            Iterator it = ids.iterator();
            while(it.hasNext()){
                String id  = (String)it.next();
                pstmt.setString(1, id);
                pstmt.setString(2, fromDatetime);
                pstmt.setString(3, wasInstanceId);
                pstmt.setLong(4, 9999999999L);
                pstmt.setLong(5, 999999999999L);
                pstmt.setLong(6, 9999999L);
                pstmt.setLong(7, 9999999L);
                pstmt.addBatch();
                idBuffer.add(id);
                
                if(idBuffer.size()%1000==0 || !it.hasNext()){
                    try{
                        pstmt.executeBatch();
                    }catch(SQLException e){
                        if(e.getErrorCode()==1){
                            insertDefaultRowForError(conn, type, idBuffer, fromDatetime, wasInstanceId);
                        }else{
                            log.error(new StringBuffer("Error on insert default rows to '").append(getTableNameFromType(type))
                                .append("'. ids=").append(idBuffer.size()).toString(), e);
                        }
                    }
                    idBuffer.clear();
                }
            }
            if(log.isDebugEnabled()){
                log.debug(new StringBuffer(String.valueOf(ids.size())).append(" rows inserted to '").append(getTableNameFromType(type)).append("'.").toString());
            }
            
        }finally{
            try{pstmt.close();}catch(Exception ignore){}
        }
        
        /* 나머지 ROW들은 모두 POStats를 0으로 Update */
        try{
            pstmt = conn.prepareStatement( 
            new StringBuffer("UPDATE ").append(getTableNameFromType(type))
                .append(" SET TOTAL_COUNT=0, TOTAL_TIME_MS=0, MAX_TIME_MS=0 ")
                .append(" WHERE SECTION_FROM_DATETIME=? ")
                .append(" AND WAS_INSTANCE_ID=? ")
                .append(" AND MIN_TIME_MS=? ").toString());
            pstmt.setString(1, fromDatetime);
            pstmt.setString(2, wasInstanceId);
            pstmt.setLong(3, 9999999L);
            pstmt.executeUpdate();

        }finally{
            try{pstmt.close();}catch(Exception ignore){}
        }
    }
    
    private void updateRow(final Connection conn, final int type, final HashMap report,  
            final String fromDatetime, final String wasInstanceId) throws SQLException{
        PreparedStatement pstmt = null;
        try{
            pstmt = conn.prepareStatement( 
            new StringBuffer("UPDATE ").append(getTableNameFromType(type))
                .append(" SET TOTAL_COUNT=TOTAL_COUNT+?, ")
                .append("     TOTAL_TIME_MS=TOTAL_TIME_MS+?, ")
                .append("     MAX_TIME_MS=CASE WHEN MAX_TIME_MS < ? THEN ? ELSE MAX_TIME_MS END, ")
                .append("     MIN_TIME_MS=CASE WHEN MIN_TIME_MS > ? THEN ? ELSE MIN_TIME_MS END ")
             .append(" WHERE SECTION_FROM_DATETIME=? ")
             .append(" AND ").append(getPkIdNameFromType(type)).append("=? ")
             .append(" AND WAS_INSTANCE_ID=? ").toString());
            int count=0;
            int reportSize = report.size();
            PStatsReportEntry entry = null;
            Iterator it = report.values().iterator();
            while(it.hasNext()){
                entry = (PStatsReportEntry)it.next();
                count++;
                
                pstmt.setInt(1, entry.totalCount);
                pstmt.setLong(2, entry.totalTime);
                pstmt.setLong(3, entry.maxTime);
                pstmt.setLong(4, entry.maxTime);
                pstmt.setLong(5, entry.minTime);
                pstmt.setLong(6, entry.minTime);
                pstmt.setString(7, fromDatetime);
                pstmt.setString(8, entry.id);
                pstmt.setString(9, wasInstanceId);
                pstmt.addBatch();
                
                if(count%1000==0 || count==reportSize){
                    pstmt.executeBatch();
                }
            }
            if(log.isDebugEnabled()){
                log.debug(new StringBuffer(String.valueOf(report.size())).append(" rows updated to '")
                    .append(getTableNameFromType(type)).append("' was=")
                    .append(wasInstanceId).toString());
            }
        }finally{
            try{pstmt.close();}catch(Exception ignore){}
        }
    }

    public void handlePMonitorMessage(PMonitorMessage pMonMsg) {
        String startDt12 = new StringBuffer(
                pMonMsg.getStartTimeDt().substring(0, 10))
            .append(normalizeMin(pMonMsg.getStartTimeDt().substring(10, 12)))
            .toString();
        
        Connection conn = null;
        try{
            conn= sqlManager.getDataSource().getConnection();
            if(!conn.getAutoCommit()) conn.setAutoCommit(true);
            
            /* insert/update pmonitor_txstats */
            Set tobeInsertedIds = findNotInsertedRow(conn,
                    'T', pMonMsg.getTxReportMap().keySet(), 
                    startDt12, pMonMsg.getWasInstanceId());
            insertDefaultRow(conn, 'T', 
                    tobeInsertedIds, startDt12, pMonMsg.getWasInstanceId());
            updateRow(conn, 'T', 
                    pMonMsg.getTxReportMap(), 
                    startDt12, pMonMsg.getWasInstanceId());
            
            /* insert/update pmonitor_sqlstats */
            tobeInsertedIds = findNotInsertedRow(conn,
                    'S', pMonMsg.getSqlReportMap().keySet(), 
                    startDt12, pMonMsg.getWasInstanceId());
            insertDefaultRow(conn, 'S', 
                    tobeInsertedIds, startDt12, pMonMsg.getWasInstanceId());
            updateRow(conn, 'S', 
                    pMonMsg.getSqlReportMap(), 
                    startDt12, pMonMsg.getWasInstanceId());
        }catch(Exception e){
            LogManager.getFwkLog().error("Error on write SKF_PMONITOR_TX(SQL)_STATS Table.", e);
        }finally{
            try{conn.close();}catch(Exception ignore){}
        }
    }

    /**
     * sqlManager를 반환한다.
     * @return sqlManager
     */
    public ISqlManager getSqlManager() {
        return sqlManager;
    }

    /**
     * sqlManager를 설정한다.
     * @param sqlManager
     */
    public void setSqlManager(ISqlManager sqlManager) {
        this.sqlManager = sqlManager;
    }

    /**
     * intervalMinute을 반환한다.
     * @return intervalMinute
     */
    public int getIntervalMinute() {
        return intervalMinute;
    }

    /**
     * intervalMinute을 설정한다.
     * @param intervalMinute
     */
    public void setIntervalMinute(int intervalMinute) {
        this.intervalMinute = intervalMinute;
    }

}
