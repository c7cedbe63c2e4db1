/*
 * Builds a Velocity engine in init that loads templates only from the classpath, then renders a
 * named template into a string with a map's entries as variables.
 */
package brariza.framework.core.template.internal;

import java.io.StringWriter;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

import brariza.framework.core.prototype.AbsFwkService;
import brariza.framework.core.template.ITemplateEngine;

/**
 * classpath의 Velocity 템플릿을 해석하는 ITemplateEngine 구현클래스.
 */
public class VelocityTemplateEngine extends AbsFwkService implements ITemplateEngine {

	private VelocityEngine velocityEngine;

	public void init() {
		Properties props = new Properties();
		// Registers a single loader named class and binds it to Velocity's classpath loader, so
		// template names are classpath resource paths.
		props.setProperty("resource.loaders", "class");
		props.setProperty("resource.loader.class.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
		this.velocityEngine = new VelocityEngine(props);
		this.velocityEngine.init();
	}

	public void destroy() {
	}

	public String translateToString(String templateName, String encoding, Map map) {
		StringWriter out = new StringWriter();
		// init must have run first, since velocityEngine is only set there; each call looks up the
		// template and merges it into a new writer.
		this.velocityEngine.getTemplate(templateName, encoding).merge(new VelocityContext(map), out);
		return out.toString();
	}
}
