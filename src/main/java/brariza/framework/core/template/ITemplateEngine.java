package brariza.framework.core.template;

import java.util.Map;

/**
 * 템플릿을 해석하여 문자열을 만든다.
 */
public interface ITemplateEngine {

	/**
	 * classpath의 템플릿을 encoding으로 읽고, map의 항목을 변수로 하여 해석한 결과를 반환한다.
	 */
	public String translateToString(String templateName, String encoding, Map map);
}
