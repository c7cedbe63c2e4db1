/*
 * Unit tests for the queue listener that turns JMS messages into FaultMessage handler calls. A
 * recording handler logs its name, the sequence number and the timestamp into calls on each call,
 * and can be told to throw. This lets the tests check both the order of delivery and that one
 * failing handler does not stop the rest.
 */
package brariza.framework.admin.fault.internal;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.activemq.command.ActiveMQObjectMessage;
import org.apache.activemq.command.ActiveMQTextMessage;
import org.junit.Test;

import brariza.framework.core.monitor.FaultMessage;

public class FaultAlertQueueListenerTest {

	private final List<String> calls = new ArrayList<>();

	private FaultMessageHandler handler(final String name, final boolean fail) {
		return new FaultMessageHandler() {
			public void handleFaultMessage(FaultMessage faultMsg) {
				calls.add(name + ":" + faultMsg.getMessageSeqNo() + ":" + faultMsg.getTimestamp());
				if (fail) {
					throw new IllegalStateException("handler failed");
				}
			}
			public void init() {}
			public void destroy() {}
		};
	}

	@Test
	public void stampsTheMessageAndHandsItToEachHandlerInOrderPastAFailingOne() throws Exception {
		FaultAlertQueueListener listener = new FaultAlertQueueListener();
		listener.setHandlers(Arrays.asList(handler("first", true), handler("second", false)));
		FaultMessage fault = new FaultMessage();
		ActiveMQObjectMessage msg = new ActiveMQObjectMessage();
		msg.setObject(fault);
		// The fault starts with neither value set, so the listener is expected to copy the JMS id
		// and timestamp into it.
		msg.setJMSMessageID("ID:fault-1");
		msg.setJMSTimestamp(1234L);

		listener.onMessage(msg);

		// second still runs although first threw.
		assertEquals(Arrays.asList("first:ID:fault-1:1234", "second:ID:fault-1:1234"), calls);
	}

	@Test
	public void dropsAMessageThatIsNotAFaultMessage() throws Exception {
		FaultAlertQueueListener listener = new FaultAlertQueueListener();
		listener.setHandlers(Arrays.asList(handler("only", false)));
		ActiveMQTextMessage text = new ActiveMQTextMessage();
		text.setText("not a fault");
		ActiveMQObjectMessage other = new ActiveMQObjectMessage();
		// An ObjectMessage whose payload is a String must be dropped just like a text message, so
		// the listener has to check the payload type and not only the message type.
		other.setObject("not a fault either");

		listener.onMessage(text);
		listener.onMessage(other);

		assertEquals(0, calls.size());
	}
}
