package brariza.framework.admin.fault.internal;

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

import brariza.framework.core.monitor.FaultMessage;
import brariza.framework.core.parameter.IConfigurationManager;
import brariza.framework.core.prototype.AbsFwkService;

/**
 * 
 * Alert메시지를 받아들이고 FaultMessageHandler구현객체들에게 전달하는 MessageListener 구현클래스.<p>
 * 응용프로그램, 프레임워크에서 오류발생으로 인식된 예외객체를 받아들이기 위한 JMS Queue와 연결하여,
 * 들어오는 메시지를 받아들이고 처리를 담당하는 FaultMessageHandler 구현객체들에게 차례로 전달한다. <br>
 * 이클래스에 등록된 각 FaultMessageHandler객체들은 전달받은 FaultMessage에 대한 처리를 수행한다.<br>
 * 
 * <br><br>
 * 
 * [spring configuration sample]<br><pre><code>
 *    &lt;!-- 특정핸들러 --&gt;<br>
 *    &lt;bean id="faultMessageDBWriter" class="brariza.framework.admin.fault.internal.FaultMessageDBWriter"&gt;<br>
 *       &lt;property name="path"&gt;&lt;value&gt;/fwk/framework/admin/fault&lt;/value&gt;&lt;/property&gt;<br>
 *       &lt;property name="description"&gt;&lt;value&gt;Fault Alert 수신클래스&lt;/value&gt;&lt;/property&gt;<br>
 *       &lt;property name="sqlManager"&gt;&lt;ref bean="skfSql"/&gt;&lt;/property&gt;<br>
 *    &lt;/bean&gt; <br>
 *    &lt;!-- FaultAlertQueueListener가 처리할 핸들러목록입력 --&gt;<br> 
 *    &lt;bean id="faultMessageReceiver" class="brariza.framework.admin.fault.internal.FaultAlertQueueListener" destroy-method="destroy"&gt;<br>
 *       &lt;property name="path"&gt;&lt;value&gt;/fwk/framework/admin/fault&lt;/value&gt;&lt;/property&gt;<br>
 *       &lt;property name="description"&gt;&lt;value&gt;Fault Alert 수신클래스&lt;/value&gt;&lt;/property&gt;<br>
 *       &lt;property name="handlers"&gt; <br>
 * 				&lt;list&gt;   <br>
 * 				&lt;ref bean="faultMessageDBWriter"/&gt; <br>
 * 				&lt;ref bean="faultMessageEmailSender"/&gt; <br>
 *             &lt;ref bean="innerFaultMessageHandler"/&gt; <br>
 *             ... <br>
 *        &lt;/list&gt;  <br>
 *    &lt;/property&gt;  <br>
 *    &lt;property name="configurationManager"&gt;&lt;ref bean="skfConfig"/&gt;&lt;/property&gt;<br>
 *    &lt;property name="log"&gt; <br>
 *      &lt;ref bean="frw.LogWriterForFault"/&gt; <br>
 *    &lt;/property&gt; <br>
 * &lt;/bean&gt; <br>
 * </code></pre><br>
 * 
 * 이클래스의 멤버변수중 handlers를 이용해 위에서 보는 바와 같이 FaultMessageHandler 구현객체들의 목록을 
 * 이클래스에 입력할 수 있다.<br>
 * 각 핸들러는 목록에 등록된 순서대로 수행된다.<br>
 * 
 * @see brariza.framework.admin.fault.internal.FaultMessageHandler
 * @see brariza.framework.admin.fault.internal.FaultMessageDBWriter
 * @see brariza.framework.admin.fault.internal.FaultMessageEmailSender
 */
public class FaultAlertQueueListener extends AbsFwkService implements MessageListener {
	
	private IConfigurationManager configurationManager;
	
	private QueueConnectionFactory queueConnectionFactory;
	private QueueConnection queueConnection;
	private QueueSession queueSession;
	private QueueReceiver queueReceiver;
	private Queue queue;
	
	private List handlers;

	public void init() {
		this.openConnection();
	}

	public void destroy() {
		this.closeConnection();
	}
	
	private void openConnection() {
		Context ctx = null;
		try {
			ctx = new InitialContext();
			this.queueConnectionFactory = (QueueConnectionFactory) ctx.lookup(this.configurationManager.getConfig("fault.jms.queueConnectionFactory"));
			this.queueConnection = this.queueConnectionFactory.createQueueConnection();
			this.queue = (Queue) ctx.lookup(this.configurationManager.getConfig("fault.jms.queue.jndi"));
			this.queueSession = this.queueConnection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
			this.queueReceiver = this.queueSession.createReceiver(this.queue);
			this.queueReceiver.setMessageListener(this);
			this.queueConnection.start();
		}
		catch(Exception e) {
			this.log.error("Fail to open JMS Connection for FAULT_ALERT_QUEUE.", e);
		}
		finally {
			try { ctx.close();} catch(Exception e) {}
		}
	}
	
	private void closeConnection() {
		try { this.queueReceiver.close();} catch(Exception e) {}
		try { this.queueSession.close();} catch(Exception e) {}
		try { this.queueConnection.close();} catch(Exception e) {}
	}
	
	/** 등록된 Fault메시지처리클래스 목록을 반환한다. */
	public List getHandlers() {
		return this.handlers;
	}

	/** Fault메시지처리클래스 목록을 설정한다. */
	public void setHandlers(List handlers) {
		this.handlers = handlers;
	}

	public IConfigurationManager getConfigurationManager() {
		return configurationManager;
	}

	public void setConfigurationManager(IConfigurationManager configurationManager) {
		this.configurationManager = configurationManager;
	}

	public void onMessage(Message msg) {
		FaultMessage fMsg = null;
		try {
			fMsg = (FaultMessage)((ObjectMessage)msg).getObject();
			// set JMS message information into FaultMessage object
			fMsg.setMessageSeqNo(msg.getJMSMessageID());
			fMsg.setTimestamp(msg.getJMSTimestamp());
		}
		catch(Exception e) {
			this.log.error("Can not get FaultMessage object from ObjectMessage object", e);
			return;
		}

		if(this.log.isDebugEnabled()) {
			this.log.debug(new StringBuffer("FaultMessage received.").append(fMsg.toMap()).toString());
		}

		// run through all handlers
		Iterator hIter = this.handlers.iterator();
		while(hIter.hasNext()) {
			FaultMessageHandler handler = (FaultMessageHandler)hIter.next();
			try {
				if( this.log.isDebugEnabled() ) {
					this.log.debug(new StringBuffer("▶▷ FaultMessage Handler [").append(handler).append("] invoked.").toString());
				}
				handler.handleFaultMessage(fMsg);
				if( this.log.isDebugEnabled() ) {
					this.log.debug(new StringBuffer("◁◀ FaultMessage Handler [").append(handler).append("] returned.").toString());
				}
			}
			catch(Exception e) {
				this.log.error("Exception occured on handling fault message.", e);
			}
		}
	}
}
