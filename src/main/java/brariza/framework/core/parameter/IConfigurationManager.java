package brariza.framework.core.parameter;

/**
 * 프레임워크 설정값을 제공한다.
 */
public interface IConfigurationManager {

	/** key에 해당하는 설정값을 반환한다. 없으면 null. */
	public String getConfig(String key);
}
