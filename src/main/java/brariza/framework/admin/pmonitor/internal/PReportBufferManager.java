package brariza.framework.admin.pmonitor.internal;

import java.util.HashMap;
import java.util.Map;

/**
 * 수신된 PMonitorMessage를 WAS instance id 별로 버퍼링한다. 
 */
/* package */ class PReportBufferManager {
    /* {{String wasInstanceId:PReportBuffer rBuffer}} */
    private Map reportBuffers;

    public PReportBufferManager(){
        reportBuffers = new HashMap();
    }
    
    /**
     * WAS Id에 해당하는 PMonitorMessage를 버퍼에 쌓기위한 버퍼를 반환한다.
     * @param wasInstanceId wasInstanceId
     */
    public synchronized PReportBuffer getReportBuffer(final String wasInstanceId){
        PReportBuffer reportBuffer = (PReportBuffer)reportBuffers.get(wasInstanceId);
        if(reportBuffer==null){
            reportBuffers.put(wasInstanceId, reportBuffer=new PReportBuffer());
        }
        return reportBuffer;
    }
    
    /**
     * ReportBuffer Manager가 관리하는 was instance 리스트를 반환한다.
     * 
     * @return was instance Id 스트링 리스트
     */
    public synchronized String[] listWasInstanceId(){
        return (String[])reportBuffers.keySet().toArray(new String[0]);
    }
}
