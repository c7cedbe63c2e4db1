/*
 * Hands every caller the same commons-logging Log, named brariza.framework, which is created once
 * when the class loads.
 */
package brariza.framework.core.log;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 프레임워크 로그를 제공한다.
 */
public class LogManager {

	private static final Log FWK_LOG = LogFactory.getLog("brariza.framework");

	/** 프레임워크 로그를 반환한다. */
	public static Log getFwkLog() {
		return FWK_LOG;
	}
}
