/*
 * Serializable carrier for one fault report: a sequence number, a timestamp, and the object and
 * action where the fault arose, each set and read through plain accessors. toMap copies these four
 * fields into a fresh map keyed by property name, so the report can be passed to code that takes
 * key-value data.
 */
package brariza.framework.core.monitor;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 애플리케이션, 프레임워크에서 발생한 오류(Fault)를 알리는 메시지.<p>
 * 애플리케이션 서버가 JMS ObjectMessage로 Fault Alert Queue에 보낸다.
 */
public class FaultMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private String messageSeqNo;
	private long timestamp;
	private String faultSourceObject;
	private String faultSourceAction;

	public String getMessageSeqNo() {
		return messageSeqNo;
	}

	public void setMessageSeqNo(String messageSeqNo) {
		this.messageSeqNo = messageSeqNo;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getFaultSourceObject() {
		return faultSourceObject;
	}

	public void setFaultSourceObject(String faultSourceObject) {
		this.faultSourceObject = faultSourceObject;
	}

	public String getFaultSourceAction() {
		return faultSourceAction;
	}

	public void setFaultSourceAction(String faultSourceAction) {
		this.faultSourceAction = faultSourceAction;
	}

	/** 메시지의 각 항목을 프로퍼티 이름을 키로 하는 Map으로 반환한다. */
	public Map toMap() {
		Map map = new HashMap();
		map.put("messageSeqNo", this.messageSeqNo);
		// The long timestamp is boxed so the map holds an object; an unset timestamp appears as 0,
		// and unset strings appear as null values under their keys.
		map.put("timestamp", Long.valueOf(this.timestamp));
		map.put("faultSourceObject", this.faultSourceObject);
		map.put("faultSourceAction", this.faultSourceAction);
		return map;
	}
}
