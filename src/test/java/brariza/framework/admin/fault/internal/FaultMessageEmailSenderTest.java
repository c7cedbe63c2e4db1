/*
 * Wires the email sender to a real template engine, an SMTP sender aimed at a local test server
 * and an in-memory database of recipients, then checks one alert. Recipients are looked up by the
 * fault's source object. OrderService gets its two addresses, BillingService's address is never
 * used, and a source with no rows sends nothing.
 */
package brariza.framework.admin.fault.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import brariza.framework.Fixtures;
import brariza.framework.core.monitor.FaultMessage;
import brariza.framework.core.template.internal.VelocityTemplateEngine;
import brariza.framework.integration.db.internal.SqlManager;
import brariza.framework.integration.mail.internal.SmtpMailSender;

public class FaultMessageEmailSenderTest {

	@Rule
	public GreenMailRule smtp = new GreenMailRule(new ServerSetup(3125, null, ServerSetup.PROTOCOL_SMTP));

	private FaultMessage fault(String sourceObject) {
		FaultMessage fault = new FaultMessage();
		fault.setMessageSeqNo("ID:fault-7");
		fault.setTimestamp(1234L);
		fault.setFaultSourceObject(sourceObject);
		fault.setFaultSourceAction("placeOrder");
		return fault;
	}

	@Test
	public void mailsTheRenderedAlertToEachRecipientOfTheFaultAndToNoOneElse() throws Exception {
		SqlManager sql = Fixtures.sqlManager();
		// Two rows share OrderService and one belongs to another service, showing that the lookup
		// filters by source object.
		Fixtures.update(sql, "INSERT INTO SKF_FAULT_NOTIFY_EMAIL VALUES ('OrderService','a@localhost'), ('OrderService','b@localhost'),"
				+ " ('BillingService','c@localhost')");
		VelocityTemplateEngine templates = new VelocityTemplateEngine();
		templates.init();
		SmtpMailSender mail = new SmtpMailSender();
		mail.setHost("localhost");
		mail.setPort(3125);
		mail.init();
		FaultMessageEmailSender sender = new FaultMessageEmailSender();
		sender.setSqlManager(sql);
		sender.setTemplateEngine(templates);
		sender.setMailSender(mail);
		sender.setSenderEmailAddress("admin@localhost");
		sender.setSubjectPrefix("[SKF FAULT_ALERT]");
		sender.setEncoding("UTF-8");
		sender.setTemplateFilename("brariza/framework/admin/fault/templates/fault_alert_body.vm");

		sender.handleFaultMessage(fault("OrderService"));
		// No recipient rows exist for this source; the count check below shows that no mail goes
		// out, and the call must not throw.
		sender.handleFaultMessage(fault("NobodysService"));

		MimeMessage[] received = smtp.getReceivedMessages();
		assertEquals(2, received.length); // one message, delivered to each of its two recipients
		for (MimeMessage m : received) {
			// Both addresses sit on the one message rather than on separate mails, so each
			// delivered copy lists both.
			assertEquals("[a@localhost, b@localhost]", Arrays.toString(m.getAllRecipients()));
			assertEquals("admin@localhost", m.getFrom()[0].toString());
			// The subject is the prefix, a space, then the source object and action joined by a
			// comma.
			assertEquals("[SKF FAULT_ALERT] OrderService,placeOrder", m.getSubject());
			assertTrue(m.getContentType().startsWith("text/html"));
			String body = GreenMailUtil.getBody(m);
			// The rendered body must carry every fault field, including the numeric timestamp as
			// plain digits.
			for (String field : Arrays.asList("ID:fault-7", "1234", "OrderService", "placeOrder")) {
				assertTrue(body, body.contains(field));
			}
		}
	}
}
