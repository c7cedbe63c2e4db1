package brariza.framework.core.prototype;

import org.apache.commons.logging.Log;

import brariza.framework.core.log.LogManager;

/**
 * 프레임워크 서비스의 추상화 클래스.<p>
 * 각 서비스는 Spring bean으로 등록되며, 프로퍼티가 설정된 후 init()이, 컨텍스트가 닫힐 때 destroy()가 호출된다.<br>
 * log를 설정하지 않으면 프레임워크 로그를 사용한다.
 */
public abstract class AbsFwkService {

	protected Log log = LogManager.getFwkLog();

	private String path;
	private String description;

	public abstract void init();

	public abstract void destroy();

	public Log getLog() {
		return log;
	}

	public void setLog(Log log) {
		this.log = log;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
