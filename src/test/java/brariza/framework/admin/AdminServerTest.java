/*
 * End-to-end test of the admin server. It starts the full context with data and mail redirected,
 * sends one fault message and one monitoring message to the JMS queues from a separate client, and
 * checks the database rows, the alert mail and the plog file each one produces. It then closes the
 * context and expects the broker to refuse new connections. Because the work after each send
 * happens asynchronously, waitFor polls the database until the expected rows appear.
 */
package brariza.framework.admin;

import static brariza.framework.Fixtures.entry;
import static brariza.framework.Fixtures.message;
import static brariza.framework.Fixtures.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.InitialContext;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.ConfigurableApplicationContext;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetup;

import brariza.framework.Fixtures;
import brariza.framework.core.monitor.FaultMessage;
import brariza.framework.core.monitor.PMonitorMessage;
import brariza.framework.core.monitor.PStatsReportEntry;
import brariza.framework.integration.db.internal.SqlManager;

public class AdminServerTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Local SMTP server on port 3125; the test sets mail.smtp.port to that port so the server's
	 * alert mail lands here.
	 */
	@Rule
	public GreenMailRule smtp = new GreenMailRule(new ServerSetup(3125, null, ServerSetup.PROTOCOL_SMTP));

	/**
	 * Clears both system properties so later tests in the same JVM do not inherit them.
	 */
	@After
	public void clearSettings() {
		System.clearProperty("data.dir");
		System.clearProperty("mail.smtp.port");
	}

	/**
	 * Retries up to 100 times, 100 ms apart (about 10 s in all), and returns the last rows either
	 * way, so a failed assertion shows what was actually there.
	 */
	private List<String> waitFor(SqlManager sql, String query, List<String> expected) throws Exception {
		List<String> rows = query(sql, query);
		for (int i = 0; i < 100 && !rows.equals(expected); i++) {
			Thread.sleep(100L);
			rows = query(sql, query);
		}
		return rows;
	}

	@Test
	public void handlesMessagesSentFromOutsideAndClosesItsConnectionsOnStop() throws Exception {
		// These must be set before start, which builds the whole context in one call.
		System.setProperty("data.dir", dir.getRoot().getPath());
		System.setProperty("mail.smtp.port", "3125");
		ConfigurableApplicationContext context = AdminServer.start();
		SqlManager sql = context.getBean("skfSql", SqlManager.class);
		// Registers ops@localhost as the recipient for faults from OrderService, so the alert mail
		// has somewhere to go.
		Fixtures.update(sql, "INSERT INTO SKF_FAULT_NOTIFY_EMAIL VALUES ('OrderService','ops@localhost')");

		FaultMessage fault = new FaultMessage();
		fault.setFaultSourceObject("OrderService");
		fault.setFaultSourceAction("placeOrder");
		// TX0 has a zero count and the empty-entry extremes; only TX1 and SQ1 are expected in the
		// stats tables, so the empty entry has to be skipped.
		PMonitorMessage pmon = message("20261217101500", "20261217101600",
				new PStatsReportEntry[] { entry("TX1", 2, 8000, 6000, 2000), entry("TX0", 0, 0, Long.MIN_VALUE, Long.MAX_VALUE) },
				new PStatsReportEntry[] { entry("SQ1", 1, 3, 3, 3) });
		// The period totals are set by hand; SKF_PMONITOR_TOP is expected to show 2 and 8000 from
		// them, with the unset SQL totals as 0.
		pmon.setTxCount(2);
		pmon.setTxTimeSumMillis(8000);
		// JNDI resolves the queue names, while the sender connects straight to the broker's TCP
		// port.
		InitialContext jndi = new InitialContext();
		QueueConnection sender = new ActiveMQConnectionFactory("tcp://localhost:61616").createQueueConnection();
		QueueSession session = sender.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
		session.createSender((Queue) jndi.lookup("FAULT_ALERT_QUEUE")).send(session.createObjectMessage(fault));
		session.createSender((Queue) jndi.lookup("PMONITOR_QUEUE")).send(session.createObjectMessage(pmon));
		sender.close();

		// MESSAGE_SEQ_NO is expected to hold the JMS message id, which ActiveMQ starts with "ID:".
		assertEquals(Arrays.asList("1"), waitFor(sql, "SELECT COUNT(*) FROM SKF_FAULT_LOG", Arrays.asList("1")));
		assertTrue(query(sql, "SELECT MESSAGE_SEQ_NO, FAULT_SOURCE_OBJECT, FAULT_SOURCE_ACTION FROM SKF_FAULT_LOG").get(0)
				.matches("ID:.+,OrderService,placeOrder"));
		assertTrue(smtp.waitForIncomingEmail(10000L, 1));
		assertEquals("[SKF FAULT_ALERT] OrderService,placeOrder", smtp.getReceivedMessages()[0].getSubject());
		// Each stats row holds the id, the minute (start time cut to yyyyMMddHHmm), the instance,
		// then count, total, max and min.
		List<String> sqlStats = Arrays.asList("SQ1,202612171015,was1,1,3,3,3");
		assertEquals(sqlStats, waitFor(sql, "SELECT * FROM SKF_PMONITOR_SQL_STATS", sqlStats));
		assertEquals(Arrays.asList("TX1,202612171015,was1,2,8000,6000,2000"), query(sql, "SELECT * FROM SKF_PMONITOR_TX_STATS"));
		assertEquals(Arrays.asList("202612171015,was1,2,8000,0,0"), query(sql, "SELECT * FROM SKF_PMONITOR_TOP"));
		assertEquals(1, query(sql, "SELECT * FROM SKF_PMONITOR_JVM_LOG").size());
		// Only TX1 is expected to be recorded as an issue, and no SQL is.
		assertEquals(Arrays.asList("TX1"), query(sql, "SELECT TRANSACTION_ID FROM SKF_PMONITOR_TX_ISSUE"));
		assertEquals(0, query(sql, "SELECT SQL_ID FROM SKF_PMONITOR_SQL_ISSUE").size());
		// The plog file lies under data.dir/plog/<today>, dated by the wall clock rather than by
		// the message period; its fields are id, minute, total, count, max and min.
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		assertEquals(Arrays.asList("TX1,202612171015,8000,2,6000,2000"),
				Files.readAllLines(new File(dir.getRoot(), "plog/" + today + "/was1_tx.log").toPath()));

		// Closing the context must stop the broker, so a fresh connection to port 61616 is
		// expected to throw.
		context.close();
		try {
			new ActiveMQConnectionFactory("tcp://localhost:61616").createConnection().start();
			fail("the broker still accepts connections after the program stopped");
		}
		catch (JMSException expected) {
		}
	}
}
