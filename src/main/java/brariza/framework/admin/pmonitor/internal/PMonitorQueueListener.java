/*
 * Receives monitoring messages from a JMS queue and hands each one to a list of handlers. init
 * looks up the connection factory and the queue by the JNDI names held in configuration, registers
 * this object as the queue's listener and starts delivery; destroy closes what init opened. For
 * each delivered message, onMessage unwraps the PMonitorMessage, removes report entries whose
 * totalCount is zero, then calls every handler in list order with that same message object.
 */
package brariza.framework.admin.pmonitor.internal;

import java.util.Iterator;
import java.util.List;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;

import brariza.framework.core.monitor.PMonitorMessage;
import brariza.framework.core.monitor.PStatsReportEntry;
import brariza.framework.core.parameter.IConfigurationManager;
import brariza.framework.core.prototype.AbsFwkService;

/**
 * PMONITOR 메시지를 Queue로 수신하여 PMonitorMessageHandler로 전달하는
 * 컴포넌트이다.
 * 
 * handlers 리스트에 PMonitorMessageHandler를 구현한 클래스를 등록시
 * PMonitorMessage를 수신시 해당 핸들러의 handlePMonitorMessage 메서드로 전달된다.
 *  
 * handlePMonitorMessage는 유저가 구현해야하는 메서드로 PMonitorMessageHandler추상
 * 클래스를 상속받도록 작성하면 된다.
 */
public class PMonitorQueueListener 
        extends AbsFwkService
        implements MessageListener{
    
    /**
     * Read by openConnection for the JNDI names, so it has to be set before init runs.
     */
    private IConfigurationManager configurationManager;
    
    private QueueConnectionFactory queueConnectionFactory;
    
    private QueueConnection queueConnection;
    
    private QueueSession queueSession;
    
    private QueueReceiver queueReceiver;
    
    private Queue queue;

    /**
     * Each element is cast to PMonitorMessageHandler in onMessage; all handlers receive the same
     * message instance, already filtered.
     */
    private List handlers;
    
    /**
     * init
     */
    public void init(){
        openConnection();
    }
    
    /**
     * destroy
     */
    public void destroy(){
        closeConnection();
    }
    
    private void openConnection() {
        Context context = null;
        try {
            context = new InitialContext();
            
            // If any lookup or create call fails, the exception is logged and the rest of setup is
            // skipped, so no messages are delivered.
            queueConnectionFactory = (QueueConnectionFactory) context.lookup(
                    configurationManager.getConfig("pmonitor.jms.queueConnectionFactory"));
            queueConnection = queueConnectionFactory.createQueueConnection();

            queue = (Queue) context.lookup(
                    configurationManager.getConfig("pmonitor.jms.queue.jndi"));
            // Non-transacted with AUTO_ACKNOWLEDGE: a message counts as acknowledged once
            // onMessage returns, even when it was dropped or a handler failed.
            queueSession = queueConnection.createQueueSession(false,
                    Session.AUTO_ACKNOWLEDGE);
            queueReceiver = queueSession.createReceiver(queue);
            queueReceiver.setMessageListener(this);
            // Started last, after the listener is registered, so delivery begins only once
            // onMessage is in place.
            queueConnection.start();
            
        } catch (Exception e) {
            log.error("Fail to open JMS Connection for PMONITOR_QUEUE.", e);
        } finally {
            try {
                context.close();
            } catch (Exception ignore) {}
        }
    }
    
    /**
     * Closes in reverse order of creation; each close has its own catch so one failure, or a field
     * left null by a failed open, does not stop the rest.
     */
    private void closeConnection() {
        try {
            queueReceiver.close();
        } catch (Exception ignore) {}

        try {
            queueSession.close();
        } catch (Exception ignore) {}

        try {
            queueConnection.close();
        } catch (Exception ignore) {}
    }

    /**
     * handlers를 반환한다.
     * @return handlers List
     */
    public List getHandlers() {
        return handlers;
    }

    /**
     * handlers를 설정한다.
     * @param handlers
     */
    public void setHandlers(List handlers) {
        this.handlers = handlers;
    }

    /** 
     * configurationManager를 반환한다.
     * @return Returns the configurationManager.
     */
    public IConfigurationManager getConfigurationManager() {
        return configurationManager;
    }

    /** 
     * configurationManager를 설정한다.
     * @param configurationManager 설정할 configurationManager.
     */
    public void setConfigurationManager(IConfigurationManager configurationManager) {
        this.configurationManager = configurationManager;
    }

    
    public void onMessage(Message msg) {
        PMonitorMessage pMonMsg = null;

        try {
            // A message that is not an ObjectMessage, or whose payload is not a PMonitorMessage,
            // is logged and dropped here.
            pMonMsg = (PMonitorMessage)((ObjectMessage) msg).getObject();
        } catch (Exception e) {
            log.error("Can not get PMonitorMessage object from ObjectMessage object", e);
            return;
        }

        // Sizes before filtering, kept only for the debug line that reports how far each map
        // shrank.
        int oldTxReportSize = pMonMsg.getTxReportMap().size();
        int oldSqlReportSize= pMonMsg.getSqlReportMap().size();

        
        if(log.isDebugEnabled()) {
            try{
                log.debug(new StringBuffer("◀◀◀ Received PMonitorMessage from ")
                    .append(pMonMsg.getWasInstanceId()).append(". JMSID=").append(msg.getJMSMessageID())
                    .append(", PMonitorMessage >> \n")
                    .append(pMonMsg).toString());
            }catch(Exception ignore){}
        }
        
        // Removing through the values() iterator deletes the whole map entry. Example: a
        // TxReportMap of 5 entries, 2 of them with totalCount 0, reaches the handlers with 3.
        Iterator iter = pMonMsg.getTxReportMap().values().iterator();
        while(iter.hasNext()){
            PStatsReportEntry entry = (PStatsReportEntry)iter.next();
            if(entry.totalCount==0)
                iter.remove();
        }

        iter = pMonMsg.getSqlReportMap().values().iterator();
        while(iter.hasNext()){
            PStatsReportEntry entry = (PStatsReportEntry)iter.next();
            if(entry.totalCount==0)
                iter.remove();
        }
        
        if(log.isDebugEnabled()){
            log.debug(new StringBuffer("PMonitorMessage's TxReport size decreased ")
                .append(oldTxReportSize).append("->").append(pMonMsg.getTxReportMap().size()).append(",")
                .append("SqlReport size decreased ").append(oldSqlReportSize) 
                .append("->").append(pMonMsg.getSqlReportMap().size()).append(".").toString());
        }
        
        PMonitorMessageHandler handler = null;
        Iterator it = handlers.iterator();
        // Handlers run one after another on this listener thread; an exception from one is logged
        // and the loop moves on to the next.
        while(it.hasNext()){
            handler = (PMonitorMessageHandler)it.next();
            try{
                if(log.isDebugEnabled()){
                    log.debug(new StringBuffer("▶▷ PMonitorMessage Handler [")
                        .append(handler).append("] invoked.").toString());
                }
                handler.handlePMonitorMessage(pMonMsg);
                if(log.isDebugEnabled()){
                    log.debug(new StringBuffer("◁◀ PMonitorMessage Handler [")
                        .append(handler).append("] returned.").toString());
                }
            }catch(Exception e){
                log.error("Exception occured on handling plog message.", e);
            }
        }
    }
}
