package brariza.framework.admin.fault.internal;

import brariza.framework.core.monitor.FaultMessage;
import brariza.framework.integration.db.ISqlManager;

/**
 * 애플리케이션에 처리중 발생한 예외정보를  [SKF_FAULT_LOG]에 저장하는 클래스.<p>
 * 애플리케이션, 프레임워크에서 발생한 예외 정보를 담은 FaultMessage를 [SKF_FAULT_LOG]에 저장한다.<br>
 * 
 * [spring configuration sample]<br><pre><code>
 *    &lt;bean id="faultMessageDBWriter" class="brariza.framework.admin.fault.internal.FaultMessageDBWriter"&gt;<br>
 *       &lt;property name="path"&gt;&lt;value&gt;/fwk/framework/admin/fault&lt;/value&gt;&lt;/property&gt;<br>
 *       &lt;property name="description"&gt;&lt;value&gt;Fault Alert 수신클래스&lt;/value&gt;&lt;/property&gt;<br>
 *       &lt;property name="sqlManager"&gt;&lt;ref bean="skfSql"/&gt;&lt;/property&gt;<br>
 *    &lt;/bean&gt; <br>
 * </code></pre><br>
 * 
 * @see brariza.framework.admin.fault.internal.FaultAlertQueueListener
 */
public class FaultMessageDBWriter extends FaultMessageHandler {
	
	private ISqlManager sqlManager;

	public void init() {
		// no need to do anything
	}

	public void destroy() {
		// no need to do anything
	}

	public ISqlManager getSqlManager() {
		return sqlManager;
	}

	public void setSqlManager(ISqlManager sqlManager) {
		this.sqlManager = sqlManager;
	}

	public void handleFaultMessage(FaultMessage faultMessage) {
		if( this.log.isDebugEnabled() ) {
			this.log.debug(new StringBuffer("Writing to SKF_FAULT_LOG table.").append(faultMessage).toString());
		}
		this.sqlManager.insert("admin.fault.insertFaultMessage", faultMessage);
	}
}
