/*
 * Checks that the database writer stores a fault's four fields as one SKF_FAULT_LOG row, using a
 * fresh in-memory database for each run.
 */
package brariza.framework.admin.fault.internal;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import brariza.framework.Fixtures;
import brariza.framework.core.monitor.FaultMessage;
import brariza.framework.integration.db.internal.SqlManager;

public class FaultMessageDBWriterTest {

	@Test
	public void storesTheFaultMessageInTheFaultLog() throws Exception {
		SqlManager sql = Fixtures.sqlManager();
		FaultMessageDBWriter writer = new FaultMessageDBWriter();
		writer.setSqlManager(sql);
		FaultMessage fault = new FaultMessage();
		fault.setMessageSeqNo("ID:fault-1");
		fault.setTimestamp(1234L);
		fault.setFaultSourceObject("OrderService");
		fault.setFaultSourceAction("placeOrder");

		writer.handleFaultMessage(fault);

		// The fixture joins a row's columns with commas, so the timestamp 1234 comes back as text
		// between the id and the source object.
		assertEquals(Arrays.asList("ID:fault-1,1234,OrderService,placeOrder"), Fixtures.query(sql,
				"SELECT MESSAGE_SEQ_NO, MESSAGE_TIMESTAMP, FAULT_SOURCE_OBJECT, FAULT_SOURCE_ACTION FROM SKF_FAULT_LOG"));
	}
}
