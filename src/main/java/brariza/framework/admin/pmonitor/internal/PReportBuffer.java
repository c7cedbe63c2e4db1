package brariza.framework.admin.pmonitor.internal;

import java.util.HashMap;
import java.util.Iterator;

import brariza.framework.core.monitor.PStatsReportEntry;

/**
 * Tx 및 SQL 통계 데이터를 ID와 수집시간(12자리)별로 버퍼링한다.
 */
class PReportBuffer {
    /* txReportBuffer: {{String txId:HashMap subBuffer}} */
    private HashMap txReportBuffer;
    
    /* sqlReportBuffer: {{String sqlId:HashMap subBuffer}} */
    private HashMap sqlReportBuffer;
    
    /* 최종 비우기 시간 */
    private long lastFlushTime = 0;
    

    /**
     * 생성자
     */
    public PReportBuffer(){
        txReportBuffer = new HashMap();
        sqlReportBuffer = new HashMap();
    }

    /**
     * Tx와 SQL의 sub buffer들을 비운다
     */
    void clearReportEntries(long currentTimeMillis) {
        Iterator txReportBufIter = this.txReportBuffer.values().iterator();
        HashMap subBuffer = null;
        while(txReportBufIter.hasNext()){
            subBuffer = (HashMap)txReportBufIter.next();
            /* sub buffer를 비운다. */
            subBuffer.clear();
        }
        Iterator sqlReportBufIter = this.sqlReportBuffer.values().iterator();
        while(sqlReportBufIter.hasNext()){
            subBuffer = (HashMap)sqlReportBufIter.next();
            /* sub buffer를 비운다. */
            subBuffer.clear();
        }
        
        this.lastFlushTime = currentTimeMillis;
    }

    
    /**
     * 일정한 수집 주기의 PReportMap을 버퍼에 추가한다.
     * txReportBuffer나 sqlReportBuffer는  
     * {{String idOfTxOrSql:HashMap subBuffer}} 구조로 구성된다.
     * 즉, 최초 해당 Tx또는 SQL에 대해 버퍼에 추가되는 경우 subBuffer가 생성되며
     * 해당 subBuffer는 {{String dateTime12:PStatsReportEntry}} 구조로 구성된다.
     *  
     * @param type 'T'(Tx) 또는 'S'(SQL)
     * @param datetime
     * @param newReport
     */
    private void addToReportBuffer(final int type, final String datetime, final HashMap newReport){
        HashMap reportBuffer = null;
        if(type=='T')
            reportBuffer = txReportBuffer;
        else if(type=='S')
            reportBuffer = sqlReportBuffer;
        else
            throw new IllegalArgumentException("Type must be one of TYPE_TX, TYPE_SQL");
        
        PStatsReportEntry sumOfReportEntry = null;
        HashMap subBuffer = null;
        Iterator reportEntryIter = newReport.values().iterator();
        PStatsReportEntry newReportEntry = null;
        String dateTime12 = null;
        while(reportEntryIter.hasNext()){
            newReportEntry = (PStatsReportEntry)reportEntryIter.next();
            subBuffer = (HashMap)reportBuffer.get(newReportEntry.id);
            if(subBuffer==null){
                reportBuffer.put(newReportEntry.id, subBuffer=new HashMap());                
            }
            
            /* {{String dateTime12:PStatsReportEntry}} */
            dateTime12 = datetime.substring(0, 12);
            sumOfReportEntry = (PStatsReportEntry)subBuffer.get(dateTime12);
            if(sumOfReportEntry==null){
                sumOfReportEntry=newReportEntry;
                subBuffer.put(dateTime12,newReportEntry);
            }else{
                sumOfReportEntry.totalCount +=newReportEntry.totalCount;
                sumOfReportEntry.totalTime +=newReportEntry.totalTime;
                sumOfReportEntry.maxTime = Math.max(sumOfReportEntry.maxTime, 
                        newReportEntry.maxTime);
                sumOfReportEntry.minTime = Math.min(sumOfReportEntry.minTime, 
                        newReportEntry.minTime);
            }
        }
    }
    
    /**
     * 버퍼에 txReportMap을 추가한다.
     * @param datetime
     * @param newReport
     */
    public void addToTxReportBuffer(final String datetime, final HashMap newReport){
        addToReportBuffer('T', datetime, newReport);
    }
    
    /**
     * 버퍼에 SqlReportMap을 추가한다.
     * @param datetime
     * @param newReport
     */
    public void addToSqlReportBuffer(final String datetime, final HashMap newReport){
        addToReportBuffer('S', datetime, newReport);
    }

    
    /**
     * Tx또는 SQL 버퍼를 반환한다.
     * @param type Tx인 경우 txReportBuffer를 SQL인 경우 sqlReportBuffer를 반환한다. (Tx=84, SQL=83) 
     * @return 주어진 타입의 버퍼
     */
    private HashMap getReportBuffer(final int type){
        if(type=='T')
            return txReportBuffer;
        else if(type=='S')
            return sqlReportBuffer;
        else
            throw new IllegalArgumentException("Type must be one of TYPE_TX, TYPE_SQL");
    }
    /**
     * TxReportBuffer를 반환한다.
     * @return
     */
    public HashMap getTxReportBuffer(){
        return getReportBuffer('T');
    }
    

    /**
     * SqlReportBuffer를 반환한다.
     * @return
     */
    public HashMap getSqlReportBuffer(){
        return getReportBuffer('S');
    }
    
    /**
     * 마지막으로 버퍼를 비운 시간을 반환한다. 
     * @return 마지막으로 버퍼를 비운 시간
     */
    public long getLastFlushTime() {
        return lastFlushTime;
    }
}
