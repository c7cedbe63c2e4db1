/*
 * Loads one properties resource, named by location, through the context class loader when init
 * runs, and afterwards answers key lookups from the loaded Properties.
 */
package brariza.framework.core.parameter.internal;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import brariza.framework.core.parameter.IConfigurationManager;
import brariza.framework.core.prototype.AbsFwkService;

/**
 * classpath의 properties 파일(location)에서 설정값을 읽는 IConfigurationManager 구현클래스.
 */
public class PropertiesConfigurationManager extends AbsFwkService implements IConfigurationManager {

	private String location;

	private Properties properties = new Properties();

	public void init() {
		InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(this.location);
		// A missing resource fails init at once instead of leaving an empty configuration in which
		// every key would read as null.
		if( in == null ) {
			throw new IllegalStateException("Configuration not found on classpath: " + this.location);
		}
		// The inner finally closes the stream even when load fails; an IOException from loading or
		// closing becomes an unchecked IllegalStateException that names the location.
		try {
			try {
				this.properties.load(in);
			}
			finally {
				in.close();
			}
		}
		catch(IOException e) {
			throw new IllegalStateException("Can not read configuration " + this.location, e);
		}
	}

	public void destroy() {
	}

	/**
	 * Returns null for an absent key, and for every key if init never ran.
	 */
	public String getConfig(String key) {
		return this.properties.getProperty(key);
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}
}
