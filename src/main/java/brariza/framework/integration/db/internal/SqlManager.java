/*
 * Wraps an iBATIS SqlMapClient that init builds from a classpath SQL map configuration, with the
 * given properties filling its ${...} placeholders. insert and queryForList pass a statement id
 * and parameter straight to the client and turn SQLException into an IllegalStateException that
 * carries the id. destroy asks the client's data source to close its pooled connections when that
 * source is iBATIS's SimpleDataSource.
 */
package brariza.framework.integration.db.internal;

import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import com.ibatis.common.jdbc.SimpleDataSource;
import com.ibatis.common.resources.Resources;
import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.client.SqlMapClientBuilder;

import brariza.framework.core.prototype.AbsFwkService;
import brariza.framework.integration.db.ISqlManager;

/**
 * iBATIS SqlMapClient로 SQL을 수행하는 ISqlManager 구현클래스.<p>
 * configLocation은 classpath의 SQL Map 설정파일이며, properties는 설정파일의 ${...} 값이 된다.
 */
public class SqlManager extends AbsFwkService implements ISqlManager {

	private String configLocation;
	private Properties properties;

	private SqlMapClient sqlMapClient;

	public void init() {
		try {
			Reader reader = Resources.getResourceAsReader(this.configLocation);
			try {
				// The finally closes the reader whether or not the build succeeds; an IOException
				// from opening or closing becomes an unchecked error that names configLocation.
				this.sqlMapClient = SqlMapClientBuilder.buildSqlMapClient(reader, this.properties);
			}
			finally {
				reader.close();
			}
		}
		catch(IOException e) {
			throw new IllegalStateException("Can not read SQL map config " + this.configLocation, e);
		}
	}

	public void destroy() {
		// Only the iBATIS pool is force-closed here; any other kind of data source is left as it
		// is.
		if( this.getDataSource() instanceof SimpleDataSource ) {
			((SimpleDataSource)this.getDataSource()).forceCloseAll();
		}
	}

	public Object insert(String id, Object param) {
		try {
			return this.sqlMapClient.insert(id, param);
		}
		catch(SQLException e) {
			throw new IllegalStateException("Fail to run " + id, e);
		}
	}

	public List queryForList(String id, Object param) {
		try {
			return this.sqlMapClient.queryForList(id, param);
		}
		catch(SQLException e) {
			throw new IllegalStateException("Fail to run " + id, e);
		}
	}

	/**
	 * Reads the data source from the client on each call, so init must have run before this or
	 * destroy is used.
	 */
	public DataSource getDataSource() {
		return this.sqlMapClient.getDataSource();
	}

	public String getConfigLocation() {
		return configLocation;
	}

	public void setConfigLocation(String configLocation) {
		this.configLocation = configLocation;
	}

	public Properties getProperties() {
		return properties;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}
}
