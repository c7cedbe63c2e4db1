/*
 * Sends a fault alert by email. handleFaultMessage looks up recipient addresses for the
 * FaultMessage through sqlManager, builds a subject from the configured prefix and the fault's
 * source object and action, and renders an HTML body from a template with templateEngine. It then
 * hands all three to mailSender. Every collaborator and setting is injected through setters before
 * use, and init and destroy do nothing, so nothing is prepared ahead of the first message. No mail
 * is sent when the recipient query yields no addresses.
 */
package brariza.framework.admin.fault.internal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import brariza.framework.core.monitor.FaultMessage;
import brariza.framework.core.parameter.IConfigurationManager;
import brariza.framework.core.template.ITemplateEngine;
import brariza.framework.integration.db.ISqlManager;
import brariza.framework.integration.mail.IMailSender;

/**
 * Email로 애플리케이션 예외[Fault] 사항을 알리는 Handler클래스.<p>
 * FaultMessage를 실시간으로 전송하기위한 방법 중의 하나로, Email을 전송하는 구현클래스이다. 이 클래스는 FaultMessage에 대해 조회된 Email 수신자에게 바로 Email alert를 전송한다.<br>
 * 
 * [spring configuration sample]<br><pre><code>
 *    &lt;bean id="faultMessageEmailSender" class="brariza.framework.admin.fault.internal.FaultMessageEmailSender"&gt; <br>
 *       &lt;property name="path"&gt;&lt;value&gt;/fwk/framework/admin/fault&lt;/value&gt;&lt;/property&gt;<br>
 *       &lt;property name="description"&gt;&lt;value&gt;Fault Alert Email 발송클래스&lt;/value&gt;&lt;/property&gt;<br> 
 *       &lt;property name="sqlManager"&gt;&lt;ref bean="skfSql"/&gt;&lt;/property&gt; <br>
 *       &lt;property name="mailSender"&gt;&lt;ref bean="frw.emailSender"/&gt;&lt;/property&gt; <br>
 *       &lt;property name="subjectPrefix"&gt;&lt;value&gt;[SKF FAULT_ALERT]&lt;/value&gt;&lt;/property&gt; <br>
 *       &lt;property name="encoding"&gt;&lt;value&gt;EUC-KR&lt;/value&gt;&lt;/property&gt; <br>
 *       &lt;property name="templateFilename"&gt; <br>
 *         &lt;value&gt;brariza/framework/admin/fault/templates/fault_alert_body.vm&lt;/value&gt; <br>
 *       &lt;/property&gt; <br>
 *       &lt;property name="configurationManager"&gt;&lt;ref bean="skfConfig"/&gt;&lt;/property&gt; <br>
 *       &lt;property name="templateEngine"&gt;&lt;ref bean="velocityTemplateEngine"/&gt;&lt;/property&gt; <br>
 * &lt;/bean&gt; <br>
 * </code></pre><br>
 * 
 * @see brariza.framework.integration.mail.IMailSender
 *  
 * @see brariza.framework.admin.fault.internal.FaultAlertQueueListener
 */
public class FaultMessageEmailSender extends FaultMessageHandler {
	
	/**
	 * Runs the named query that returns recipient rows; each row must carry an EMAIL_ADDRESS
	 * column.
	 */
	private ISqlManager sqlManager;
	private IMailSender mailSender;
	
	private String senderEmailAddress;
	private String subjectPrefix;
	/**
	 * Used both as the encoding for reading the template and as the encoding of the sent mail.
	 */
	private String encoding;
	private String templateFilename;
	
	private IConfigurationManager configurationManager;
	private ITemplateEngine templateEngine;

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

	public IMailSender getMailSender() {
		return mailSender;
	}

	public void setMailSender(IMailSender mailSender) {
		this.mailSender = mailSender;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getSenderEmailAddress() {
		return senderEmailAddress;
	}

	public void setSenderEmailAddress(String senderEmailAddress) {
		this.senderEmailAddress = senderEmailAddress;
	}

	public String getSubjectPrefix() {
		return subjectPrefix;
	}

	public void setSubjectPrefix(String subjectPrefix) {
		this.subjectPrefix = subjectPrefix;
	}

	public String getTemplateFilename() {
		return templateFilename;
	}

	public void setTemplateFilename(String bodyTemplate) {
		this.templateFilename = bodyTemplate;
	}

	public IConfigurationManager getConfigurationManager() {
		return configurationManager;
	}

	public void setConfigurationManager(
			IConfigurationManager configurationManager) {
		this.configurationManager = configurationManager;
	}

	public ITemplateEngine getTemplateEngine() {
		return templateEngine;
	}

	public void setTemplateEngine(ITemplateEngine templateEngine) {
		this.templateEngine = templateEngine;
	}

	/**
	 * Sending is skipped on a null or empty list, so a fault with no configured recipients only
	 * shows up in debug logging; the carbon-copy list is passed as null.
	 */
	private void sendEmail(List to, String subject, String body) {
		if( this.log.isDebugEnabled() ) {
			this.log.debug(new StringBuffer("Recipient list : ").append(to).toString());
		}
		if( to != null && to.size() > 0 ) {
			this.mailSender.sendHtml(this.senderEmailAddress, to, null, subject, body, this.encoding);
		}
	}

	/**
	 * String.valueOf turns an unset prefix into the text "null". For example, prefix "[SKF
	 * FAULT_ALERT]", source object "OrderService" and action "save" give "[SKF FAULT_ALERT]
	 * OrderService,save".
	 */
	private String makeSubject(FaultMessage faultMsg) {
		return new StringBuffer(
				String.valueOf(this.subjectPrefix)).append(" ")
					.append(faultMsg.getFaultSourceObject())
					.append(",")
					.append(faultMsg.getFaultSourceAction())
					.toString();
	}

	/**
	 * The template sees the fault's fields through the map from toMap; it is read from
	 * templateFilename in the configured encoding.
	 */
	private String makeBody(FaultMessage faultMsg) {
		return this.templateEngine.translateToString(this.templateFilename, this.encoding, faultMsg.toMap());
	}
	
	/**
	 * Subject and body are built before sendEmail checks the recipient list, so the template is
	 * rendered even when nobody receives mail; exceptions propagate to the listener that called
	 * this handler.
	 */
	public void handleFaultMessage(FaultMessage faultMsg) {
		if( this.log.isDebugEnabled() ) {
			this.log.debug(new StringBuffer("Sending email for Fault Message.").append(faultMsg).toString());
		}

		// get receipients
		List sqlResult = this.sqlManager.queryForList("admin.fault.getEmailsForFaultNotify", faultMsg);
		if( this.log.isDebugEnabled() ) {
			this.log.debug(new StringBuffer("FaultEmailNotiReceipients resultset : ").append(sqlResult).toString());
		}
		// Values are added exactly as the query returned them, one per row, in result order.
		List emailAddrs = new ArrayList(10);
		Iterator mapIter = sqlResult.iterator();
		while( mapIter.hasNext() ) {
			// Each row is expected to be a Map keyed by column name.
			Map map = (Map)mapIter.next();
			emailAddrs.add(map.get("EMAIL_ADDRESS"));
		}
		
		// send email
		this.sendEmail(emailAddrs, this.makeSubject(faultMsg), this.makeBody(faultMsg));
	}
}
