package brariza.framework.integration.db;

import java.util.List;

import javax.sql.DataSource;

/**
 * SQL Map의 statement id로 SQL을 수행한다. 실패하면 unchecked 예외를 던진다.
 */
public interface ISqlManager {

	public Object insert(String id, Object param);

	public List queryForList(String id, Object param);

	public DataSource getDataSource();
}
