/*
 * Stand-in for the Oracle JDBC driver's oracle.jdbc.pool.OracleConnectionCacheManager: the one
 * manager of the implicit connection caches (OracleImplicitConnectionCache) by cache name.
 */
package oracle.jdbc.pool;

import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;

import javax.sql.DataSource;

public class OracleConnectionCacheManager {
	/** refreshCache: replace the available connections that are no longer valid */
	public static final int REFRESH_INVALID_CONNECTIONS = 4096;
	/** refreshCache: replace every available connection */
	public static final int REFRESH_ALL_CONNECTIONS = 8192;

	private static OracleConnectionCacheManager mInstance;
	private Hashtable htCache = new Hashtable();
	private int miCacheSequence = 0;

	private OracleConnectionCacheManager() {
	}

	public static synchronized OracleConnectionCacheManager getConnectionCacheManagerInstance() throws SQLException {
		if (mInstance == null)
			mInstance = new OracleConnectionCacheManager();
		return mInstance;
	}

	/**
	 * Creates the cache of the data source's cache name (a name is made and set on the data source
	 * where it has none) with these cache properties and returns its name.
	 */
	public synchronized String createCache(DataSource ds, Properties prtCache) throws SQLException {
		if (!(ds instanceof OracleDataSource))
			throw new SQLException("Invalid DataSource: " + ds);
		OracleDataSource ods = (OracleDataSource) ds;
		String strName = ods.getConnectionCacheName();
		if (strName == null) {
			strName = "ImplicitCache" + (miCacheSequence++);
			ods.setConnectionCacheName(strName);
		}
		if (htCache.containsKey(strName))
			throw new SQLException("Connection Cache with this Cache Name already exists: " + strName);
		htCache.put(strName, new OracleImplicitConnectionCache(strName, ods, prtCache));
		return strName;
	}

	synchronized OracleImplicitConnectionCache findCache(String strName) {
		return (OracleImplicitConnectionCache) htCache.get(strName);
	}

	private OracleImplicitConnectionCache getCache(String strName) throws SQLException {
		OracleImplicitConnectionCache cache = strName == null ? null : findCache(strName);
		if (cache == null)
			throw new SQLException("Invalid connection cache name: " + strName);
		return cache;
	}

	/** Closes every connection of the cache and forgets it */
	synchronized void closeCache(String strName) throws SQLException {
		OracleImplicitConnectionCache cache = (OracleImplicitConnectionCache) htCache.remove(strName);
		if (cache != null)
			cache.close();
	}

	public Properties getCacheProperties(String strName) throws SQLException {
		return getCache(strName).getProperties();
	}

	public void refreshCache(String strName, int iMode) throws SQLException {
		getCache(strName).refresh(iMode);
	}

	public synchronized String[] getCacheNameList() throws SQLException {
		return (String[]) htCache.keySet().toArray(new String[0]);
	}

	public int getNumberOfActiveConnections(String strName) throws SQLException {
		return getCache(strName).getNumberOfActiveConnections();
	}

	public int getNumberOfAvailableConnections(String strName) throws SQLException {
		return getCache(strName).getNumberOfAvailableConnections();
	}
}
