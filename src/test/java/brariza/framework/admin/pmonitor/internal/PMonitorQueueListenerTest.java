/*
 * Checks that the queue listener unwraps a PMonitorMessage from a JMS object message and drops
 * entries whose count is zero. It then passes the message to each handler in list order and keeps
 * going after a handler throws. Each handler appends its name and the remaining ids to calls,
 * which the test compares at the end.
 */
package brariza.framework.admin.pmonitor.internal;

import static brariza.framework.Fixtures.entry;
import static brariza.framework.Fixtures.message;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.apache.activemq.command.ActiveMQObjectMessage;
import org.junit.Test;

import brariza.framework.core.monitor.PMonitorMessage;
import brariza.framework.core.monitor.PStatsReportEntry;

public class PMonitorQueueListenerTest {

	@Test
	public void dropsZeroCountEntriesThenHandsTheMessageToEachHandlerInOrderPastAFailingOne() throws Exception {
		final List<String> calls = new ArrayList<>();
		class Recorder extends PMonitorMessageHandler {
			private final String name;
			Recorder(String name) { this.name = name; }
			public void handlePMonitorMessage(PMonitorMessage m) {
				// TreeSet sorts the ids, so the recorded string does not depend on the map's
				// iteration order.
				calls.add(name + ":" + new TreeSet<Object>(m.getTxReportMap().keySet()) + new TreeSet<Object>(m.getSqlReportMap().keySet()));
				// Only the first handler throws, so a record from the second handler proves the
				// listener carried on past the failure.
				if (name.equals("first")) {
					throw new IllegalStateException("handler failed");
				}
			}
			public void init() {}
			public void destroy() {}
		}
		PMonitorQueueListener listener = new PMonitorQueueListener();
		listener.setHandlers(Arrays.asList(new Recorder("first"), new Recorder("second")));
		// TX0 and SQ0 have count 0, with max at Long.MIN_VALUE and min at Long.MAX_VALUE. One
		// follows a real entry and one precedes it, so removal is checked in both positions.
		PMonitorMessage pmon = message("20261217101500", "20261217101600",
				new PStatsReportEntry[] { entry("TX1", 2, 10, 6, 4), entry("TX0", 0, 0, Long.MIN_VALUE, Long.MAX_VALUE) },
				new PStatsReportEntry[] { entry("SQ0", 0, 0, Long.MIN_VALUE, Long.MAX_VALUE), entry("SQ1", 1, 3, 3, 3) });
		ActiveMQObjectMessage msg = new ActiveMQObjectMessage();
		msg.setObject(pmon);

		listener.onMessage(msg);

		assertEquals(Arrays.asList("first:[TX1][SQ1]", "second:[TX1][SQ1]"), calls);
	}
}
