/*
 * Base for handlers that each consume a PMonitorMessage, holding an optional description beside
 * the abstract callback.
 */
package brariza.framework.admin.pmonitor.internal;

import brariza.framework.core.monitor.PMonitorMessage;
import brariza.framework.core.prototype.AbsFwkService;

public abstract class PMonitorMessageHandler extends AbsFwkService {

	private String description;

	/**
	 * Each subclass processes one performance message per call.
	 */
	public abstract void handlePMonitorMessage(PMonitorMessage pMonMsg);

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
