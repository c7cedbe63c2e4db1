package brariza.framework.admin.fault.internal;

import brariza.framework.core.monitor.FaultMessage;
import brariza.framework.core.prototype.AbsFwkService;

/**
 * FaultMessage을 수신 받아 처리하는 FaultMessage 핸들러의 추상화 클래스 .
 * 
 * @see brariza.framework.admin.fault.internal.FaultAlertQueueListener
 * 
 * @see brariza.framework.admin.fault.internal.FaultMessageDBWriter
 *  
 * @see brariza.framework.admin.fault.internal.FaultMessageEmailSender
 */
public abstract class FaultMessageHandler extends AbsFwkService {

	private String description;
	
	public abstract void handleFaultMessage(FaultMessage faultMsg);

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
