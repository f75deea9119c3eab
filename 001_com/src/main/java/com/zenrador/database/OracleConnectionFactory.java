/*
 * Builds an Oracle data source whose connections come from a named cache registered with Oracle's
 * shared connection cache manager. The cache is configured either from a Properties or Dictionary
 * of named keys or from an explicit URL, credentials and pool sizes. Every constructor creates the
 * data source, enables caching, names the cache and registers it; the keyed constructors also
 * derive an optional idle limit and can start a daemon thread that periodically logs pool counts
 * and/or refreshes invalid connections. The getConnection variants hand out wrapped connections,
 * optionally matched on connection attributes, and close(Connection) either returns a connection
 * to the cache or discards it when idle connections exceed the limit. close() stops the monitor
 * thread and closes the data source; the ods, cache, sleep and flag fields are shared with that
 * thread, which rereads them on every cycle.
 */
package com.zenrador.database;

import com.zenrador.database.oracle.FptOracleConnectionWrapper;
import com.vellanix.dictionary.Dictionary;
import com.vellanix.util.AppException;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import oracle.jdbc.driver.OracleConnection;
import oracle.jdbc.pool.OracleConnectionCacheManager;
import oracle.jdbc.pool.OracleDataSource;

import org.apache.log4j.Logger;

/**
 * Configuration keys:
 * CacheName,FastConnectionFailover,ImplicitStatementCaching,ExplicitStatementCaching,MaxStatementsLimit
 * LoginTimeout,MinLimit,MaxLimit,MaxIdle
 * 
 * @deprecated DATASOURCE DISALLOW
 *
 */
@Deprecated
public class OracleConnectionFactory {
	/**
	 * Cache Connection Oracle
	 */
	public OracleConnectionCacheManager cache = null;
	/**
	 * Oracle data source
	 */
	public OracleDataSource ods = null;
	/**
	 * For logger write
	 */
	public Logger logger = Logger.getLogger(OracleConnectionFactory.class);
	/**
	 * Time value sleep
	 */
	public long sleep = 2 * 60 * 1000;
	/**
	 * mblMonitor turns on logging of active/available counts and mblRefresh turns on refreshing of
	 * invalid connections; both are set only by startThreadMonitorRefreshCache and read by the
	 * monitor loop on every cycle.
	 */
	private boolean mblMonitor = false, mblRefresh = false;
	/**
	 * Login timeout in seconds, used when no LoginTimeout value parses as an integer and by the
	 * constructors that take explicit pool sizes.
	 */
	private int LOGIN_TIMEOUT_DEFAULT = 10;
	/**
	 * Loop condition of the monitor thread; volatile because close() clears it from another
	 * thread.
	 */
	private volatile boolean isOpen = false;

	/**
	 * Holds the monitor thread; it stays null unless startThreadMonitorRefreshCache found a flag
	 * switched on.
	 */
	private Thread threadRefeshAndTrace = null;

	/**
	 * @deprecated DATASOURCE DISALLOW
	 * @param dic
	 * @throws Exception
	 */
	@SuppressWarnings("dep-ann")
	public OracleConnectionFactory(Dictionary dic) throws Exception {
		// A CacheName equal to the empty string gets a generated name; any other value is trimmed
		// and used.
		this(dic, "".equals(dic.getString("CacheName")) ? getCacheNameDefault() : dic.getString("CacheName").trim());

	}

	/**
	 * @deprecated DATASOURCE DISALLOW
	 * @param prt
	 * @throws Exception
	 */
	@SuppressWarnings("dep-ann")
	public OracleConnectionFactory(Properties prt) throws Exception {
		// A missing CacheName property gets a generated name; a present one is trimmed.
		this(prt, prt.getProperty("CacheName") == null ? getCacheNameDefault() : prt.getProperty("CacheName").trim());

	}

	/**
	 * Idle limit checked by close(Connection); any value of zero or below means no limit, and it
	 * stays -1 unless a valid MaxIdle is supplied.
	 */
	private int miPoolMaxIdle = -1;

	/**
	 * Warning: Property "MaxIdle" must greater than 0 and between MinLimit and MaxLimit.
	 * 
	 * @deprecated DATASOURCE DISALLOW
	 * @param prt
	 * @param cacheName
	 * @throws Exception
	 */
	@SuppressWarnings("dep-ann")
	public OracleConnectionFactory(Properties prt, String cacheName) throws Exception {
		logger.info("Starting create OracleDataSource for cache " + cacheName + "...");

		String strUrl = prt.getProperty("Url");
		String strUserName = prt.getProperty("UserName");
		String strPassword = prt.getProperty("Password");
		ods = createOracleDataSource(strUrl, strUserName, strPassword);
		logger.info("Finished create OracleDataSource.");

		// LoginTimeout is parsed as whole seconds; a missing or non-numeric value falls back to
		// 10.
		ods.setLoginTimeout(getInteger((String) prt.get("LoginTimeout"), this.LOGIN_TIMEOUT_DEFAULT));

		// Caching is turned on and the cache name is set before createCache runs, so getConnection
		// draws from that named cache.
		ods.setConnectionCachingEnabled(true);
		String fastConnectionFailover = prt.getProperty("FastConnectionFailover");
		// Accepts "true" or "Y" in any case; a missing value leaves failover off.
		if ("true".equalsIgnoreCase(fastConnectionFailover) || "Y".equalsIgnoreCase(fastConnectionFailover))
			ods.setFastConnectionFailoverEnabled(true);
		ods.setConnectionCacheName(cacheName);

		if ("true".equalsIgnoreCase(prt.getProperty("ImplicitStatementCaching"))
				|| "Y".equalsIgnoreCase(prt.getProperty("ImplicitStatementCaching"))) {
			ods.setImplicitCachingEnabled(true);
			// Writes MaxStatementsLimit back into the caller's Properties so createCache below
			// receives it: "25" stays "25", while a missing or non-numeric value becomes "10".
			prt.setProperty("MaxStatementsLimit", String.valueOf(getInteger(prt.getProperty("MaxStatementsLimit"), 10)));
			logger.info("Enable Implicit Statement Cache:" + cacheName);
		}

		if ("true".equalsIgnoreCase(prt.getProperty("ExplicitStatementCaching"))
				|| "Y".equalsIgnoreCase(prt.getProperty("ExplicitStatementCaching"))) {
			ods.setExplicitCachingEnabled(true);
			// When both caching modes are on, this second write keeps whatever value the implicit
			// branch already stored.
			prt.setProperty("MaxStatementsLimit", String.valueOf(getInteger(prt.getProperty("MaxStatementsLimit"), 10)));
			logger.info("Enable Explicit Statement Cache:" + cacheName);
		}

		ods.setLoginTimeout(getInteger(prt.getProperty("LoginTimeout"), this.LOGIN_TIMEOUT_DEFAULT));
		cache = OracleConnectionCacheManager.getConnectionCacheManagerInstance();

		logger.info("Starting create Cache connection for cache " + cacheName + "...");

		// The whole property set goes to createCache, so keys such as MinLimit, MaxLimit,
		// InitialLimit and the normalized MaxStatementsLimit configure the cache.
		cache.createCache(ods, prt);
		logger.info("Finished create Cache connection.");

		// MaxIdle is accepted only when strictly between MinLimit and MaxLimit. With MinLimit 2
		// and MaxLimit 20, MaxIdle 5 is kept, while MaxIdle 2 or 20 leaves the limit at -1. A
		// missing MaxLimit counts as Integer.MAX_VALUE.
		int intMaxIdle = getInteger(prt.getProperty("MaxIdle"), -1);
		int intMinLimit = getInteger(prt.getProperty("MinLimit"), 0);
		int intMaxLimit = getInteger(prt.getProperty("MaxLimit"), Integer.MAX_VALUE);

		if (intMaxIdle > intMinLimit && intMaxIdle < intMaxLimit) {
			logger.info("Set MaxIdle = " + intMaxIdle);
			this.miPoolMaxIdle = intMaxIdle;
		}

		// ThreadMonitorRefreshCache takes the "monitor:refresh" form such as "Y:N", and
		// IntervalMonitorRefreshCache is in seconds.
		startThreadMonitorRefreshCache(prt.getProperty("ThreadMonitorRefreshCache"), prt.getProperty("IntervalMonitorRefreshCache"));

	}

	/**
	 * To getPoolMaxIdle (If < 0 : Disable )
	 * 
	 * @return int - PoolMaxIdle
	 */
	public int getPoolMaxIdle() {
		return this.miPoolMaxIdle;
	}

	/**
	 * Warning: Property "MaxIdle" must greater than 0 and between MinLimit and MaxLimit.
	 * 
	 * @deprecated DATASOURCE DISALLOW
	 * @param dic
	 * @param CacheName
	 * @throws Exception
	 */
	@SuppressWarnings("dep-ann")
	public OracleConnectionFactory(Dictionary dic, String CacheName) throws Exception {
		// Same sequence as the Properties constructor, except that the Dictionary is converted
		// with toProperties only at createCache time.
		logger.info("Starting create OracleDataSource for cache " + CacheName + "...");

		String strUrl = dic.getString("Url");
		String strUserName = dic.getString("UserName");
		String strPassword = dic.getString("Password");
		ods = createOracleDataSource(strUrl, strUserName, strPassword);
		logger.info("Finished create OracleDataSource.");
		ods.setConnectionCachingEnabled(true);
		String fastConnectionFailover = dic.getString("FastConnectionFailover");
		if ("true".equalsIgnoreCase(fastConnectionFailover) || "Y".equalsIgnoreCase(fastConnectionFailover))
			ods.setFastConnectionFailoverEnabled(true);

		if ("true".equalsIgnoreCase(dic.getString("ImplicitStatementCaching"))
				|| "Y".equalsIgnoreCase(dic.getString("ImplicitStatementCaching"))) {
			ods.setImplicitCachingEnabled(true);
			// Stored into the dictionary before toProperties is called below, so the normalized
			// limit reaches createCache.
			dic.setString("MaxStatementsLimit", String.valueOf(getInteger(dic.getString("MaxStatementsLimit"), 10)));
			logger.info("Enable Implicit Statement Cache:" + CacheName);
		}

		if ("true".equalsIgnoreCase(dic.getString("ExplicitStatementCaching"))
				|| "Y".equalsIgnoreCase(dic.getString("ExplicitStatementCaching"))) {
			ods.setExplicitCachingEnabled(true);
			dic.setString("MaxStatementsLimit", String.valueOf(getInteger(dic.getString("MaxStatementsLimit"), 10)));
			logger.info("Enable Explicit Statement Cache:" + CacheName);
		}

		ods.setLoginTimeout(getInteger(dic.getString("LoginTimeout"), this.LOGIN_TIMEOUT_DEFAULT));

		ods.setConnectionCacheName(CacheName);
		cache = OracleConnectionCacheManager.getConnectionCacheManagerInstance();

		logger.info("Starting create Cache connection for cache " + CacheName + "...");
		// The conversion happens after all setString calls, so every earlier write is included.
		cache.createCache(ods, dic.toProperties());
		logger.info("Finished create Cache connection.");

		int intMaxIdle = getInteger(dic.getString("MaxIdle"), -1);
		int intMinLimit = getInteger(dic.getString("MinLimit"), 0);
		int intMaxLimit = getInteger(dic.getString("MaxLimit"), Integer.MAX_VALUE);

		if (intMaxIdle > intMinLimit && intMaxIdle < intMaxLimit) {
			logger.info("Set MaxIdle = " + intMaxIdle);
			this.miPoolMaxIdle = intMaxIdle;
		}

		startThreadMonitorRefreshCache(dic.getString("ThreadMonitorRefreshCache"), dic.getString("IntervalMonitorRefreshCache"));
	}

	/**
	 * @deprecated DATASOURCE DISALLOW
	 * @param strUrl
	 * @param strUserName
	 * @param strPassword
	 * @param CacheName
	 * @param cacheProperties
	 * @throws Exception
	 */
	@SuppressWarnings("dep-ann")
	public OracleConnectionFactory(String strUrl, String strUserName, String strPassword, String CacheName, Properties cacheProperties)
			throws Exception {
		// Same configuration steps as the keyed constructors, but the URL and credentials come as
		// arguments and only the cache settings come from cacheProperties, which is modified in
		// place.
		logger.info("Starting create OracleDataSource for cache " + CacheName + "...");

		ods = createOracleDataSource(strUrl, strUserName, strPassword);
		logger.info("Finished create OracleDataSource.");

		ods.setConnectionCachingEnabled(true);
		String fastConnectionFailover = cacheProperties.getProperty("FastConnectionFailover");
		if ("true".equalsIgnoreCase(fastConnectionFailover) || "Y".equalsIgnoreCase(fastConnectionFailover))
			ods.setFastConnectionFailoverEnabled(true);

		if ("true".equalsIgnoreCase(cacheProperties.getProperty("ImplicitStatementCaching"))
				|| "Y".equalsIgnoreCase(cacheProperties.getProperty("ImplicitStatementCaching"))) {
			ods.setImplicitCachingEnabled(true);
			cacheProperties.setProperty("MaxStatementsLimit",
					String.valueOf(getInteger(cacheProperties.getProperty("MaxStatementsLimit"), 10)));
			logger.info("Enable Implicit Statement Cache:" + CacheName);
		}

		if ("true".equalsIgnoreCase(cacheProperties.getProperty("ExplicitStatementCaching"))
				|| "Y".equalsIgnoreCase(cacheProperties.getProperty("ExplicitStatementCaching"))) {
			ods.setExplicitCachingEnabled(true);
			cacheProperties.setProperty("MaxStatementsLimit",
					String.valueOf(getInteger(cacheProperties.getProperty("MaxStatementsLimit"), 10)));
			logger.info("Enable Explicit Statement Cache:" + CacheName);
		}

		ods.setLoginTimeout(getInteger(cacheProperties.getProperty("LoginTimeout"), this.LOGIN_TIMEOUT_DEFAULT));

		ods.setConnectionCacheName(CacheName);
		logger.info("Starting create Cache connection for cache " + CacheName + "...");
		cache = OracleConnectionCacheManager.getConnectionCacheManagerInstance();
		cache.createCache(ods, cacheProperties);

		logger.info("Finished create Cache connection.");

		// Same MaxIdle window as the keyed constructors; the limits are read from cacheProperties
		// after createCache has used them.
		int intMaxIdle = getInteger(cacheProperties.getProperty("MaxIdle"), -1);
		int intMinLimit = getInteger(cacheProperties.getProperty("MinLimit"), 0);
		int intMaxLimit = getInteger(cacheProperties.getProperty("MaxLimit"), Integer.MAX_VALUE);

		if (intMaxIdle > intMinLimit && intMaxIdle < intMaxLimit) {
			logger.info("Set MaxIdle = " + intMaxIdle);
			this.miPoolMaxIdle = intMaxIdle;
		}

		startThreadMonitorRefreshCache(cacheProperties.getProperty("ThreadMonitorRefreshCache"),
				cacheProperties.getProperty("IntervalMonitorRefreshCache"));
	}

	/**
	 * @deprecated DATASOURCE DISALLOW
	 * @param strUrl
	 * @param strUserName
	 * @param strPassword
	 * @param iMaxConnection
	 * @param startThread
	 * @param interval
	 * @throws Exception
	 */
	@SuppressWarnings("dep-ann")
	public OracleConnectionFactory(String strUrl, String strUserName, String strPassword, int iMaxConnection, String startThread,
			String interval) throws Exception {
		// The delegate never reads MaxIdle, so this factory keeps an idle limit of -1, and the
		// monitor thread is started only after the cache exists.
		this(strUrl, strUserName, strPassword, iMaxConnection);
		startThreadMonitorRefreshCache(startThread, interval);
	}

	/**
	 * @deprecated DATASOURCE DISALLOW
	 * @param strUrl
	 * @param strUserName
	 * @param strPassword
	 * @param iMaxConnection
	 * @throws Exception
	 */
	@SuppressWarnings("dep-ann")
	public OracleConnectionFactory(String strUrl, String strUserName, String strPassword, int iMaxConnection) throws Exception {
		// Uses a freshly generated cache name, so each such factory registers a separate cache.
		this(getCacheNameDefault(), strUrl, strUserName, strPassword, iMaxConnection);
	}

	/**
	 * Create a ConnectionFactory
	 * 
	 * @deprecated DATASOURCE DISALLOW
	 * @param CacheName
	 * @param strUrl
	 * @param strUserName
	 * @param strPassword
	 * @param iMaxConnection
	 * @throws Exception
	 */
	@SuppressWarnings("dep-ann")
	public OracleConnectionFactory(String CacheName, String strUrl, String strUserName, String strPassword, int iMaxConnection)
			throws Exception {
		logger.info("Starting create OracleDataSource for cache " + CacheName + "...");
		ods = createOracleDataSource(strUrl, strUserName, strPassword);
		// Uses the fixed 10-second login timeout because these constructors take no timeout
		// setting.
		ods.setLoginTimeout(this.LOGIN_TIMEOUT_DEFAULT);
		logger.info("Finished create OracleDataSource.");
		logger.info("Starting create Cache connection for cache " + CacheName + "...");
		// Minimum and initial counts are 0 and only the maximum is configured.
		cache = createCacheConnection(CacheName, 0, iMaxConnection, 0);
		logger.info("Finished create Cache connection.");
	}

	/**
	 * Create a ConnectionFactory
	 * 
	 * @deprecated DATASOURCE DISALLOW
	 * @param strUrl
	 * @param strUserName
	 * @param strPassword
	 * @param iMaxConnection
	 * @param iMinConnection
	 * @param iInitConnection
	 * @param startThread
	 * @param interval
	 * @throws Exception
	 */
	@SuppressWarnings("dep-ann")
	public OracleConnectionFactory(String strUrl, String strUserName, String strPassword, int iMaxConnection, int iMinConnection,
			int iInitConnection, String startThread, String interval) throws Exception {
		this(strUrl, strUserName, strPassword, iMaxConnection, iMinConnection, iInitConnection);
		startThreadMonitorRefreshCache(startThread, interval);
	}

	/**
	 * Create a ConnectionFactory with default cacheName
	 * 
	 * @deprecated DATASOURCE DISALLOW
	 * @param strUrl
	 * @param strUserName
	 * @param strPassword
	 * @param iMaxConnection
	 * @param iMinConnection
	 * @param iInitConnection
	 * @throws Exception
	 */
	@SuppressWarnings("dep-ann")
	public OracleConnectionFactory(String strUrl, String strUserName, String strPassword, int iMaxConnection, int iMinConnection,
			int iInitConnection) throws Exception {
		// A generated cache name is used because this signature takes none.
		String CacheName = getCacheNameDefault();
		logger.info("Starting create OracleDataSource for cache " + CacheName + "...");
		ods = createOracleDataSource(strUrl, strUserName, strPassword);
		ods.setLoginTimeout(this.LOGIN_TIMEOUT_DEFAULT);
		logger.info("Finished create OracleDataSource.");
		logger.info("Starting create Cache connection for cache " + CacheName + "...");
		cache = createCacheConnection(CacheName, iMinConnection, iMaxConnection, iInitConnection);
		logger.info("Finished create Cache connection.");
	}

	/**
	 * Create a ConnectionFactory
	 * 
	 * @deprecated DATASOURCE DISALLOW
	 * @param strUrl
	 * @param strUserName
	 * @param strPassword
	 * @param iMaxConnection
	 * @param iMinConnection
	 * @param iInitConnection
	 * @param strCacheName
	 * @param startThread
	 * @param interval
	 * @throws Exception
	 */
	@SuppressWarnings("dep-ann")
	public OracleConnectionFactory(String strUrl, String strUserName, String strPassword, int iMaxConnection, int iMinConnection,
			int iInitConnection, String strCacheName, String startThread, String interval) throws Exception {
		this(strUrl, strUserName, strPassword, iMaxConnection, iMinConnection, iInitConnection, strCacheName);
		startThreadMonitorRefreshCache(startThread, interval);
	}

	/**
	 * Create a ConnectionFactory
	 * 
	 * @deprecated DATASOURCE DISALLOW
	 * @param strUrl
	 * @param strUserName
	 * @param strPassword
	 * @param iMaxConnection
	 * @param iMinConnection
	 * @param iInitConnection
	 * @param strCacheName
	 * @throws Exception
	 */
	@SuppressWarnings("dep-ann")
	public OracleConnectionFactory(String strUrl, String strUserName, String strPassword, int iMaxConnection, int iMinConnection,
			int iInitConnection, String strCacheName) throws Exception {
		logger.info("Starting create OracleDataSource for cache " + strCacheName + "...");
		ods = createOracleDataSource(strUrl, strUserName, strPassword);
		ods.setLoginTimeout(this.LOGIN_TIMEOUT_DEFAULT);
		logger.info("Finished create OracleDataSource.");
		logger.info("Starting create Cache connection for cache " + strCacheName + "...");
		// Caching is configured through createCacheConnection with the three given limits.
		cache = createCacheConnection(strCacheName, iMinConnection, iMaxConnection, iInitConnection);
		logger.info("Finished create Cache connection.");

	}

	/**
	 * To set PoolMaxIdle (If < 0 : Disable )
	 * 
	 * @param intPoolMaxIdle
	 *            - int
	 * @throws SQLException
	 * @throws AppException
	 */
	public void setPoolMaxIdle(int intPoolMaxIdle) throws SQLException, AppException {
		// Negative values are rejected before the cache is queried.
		if (intPoolMaxIdle < 0) {
			throw new AppException("FSS-10021", "MaxIdle " + intPoolMaxIdle + " must greater than 0 and between MinLimit, MaxLimit.",
					String.valueOf(intPoolMaxIdle));
		}

		// Limits are read back from the cache manager under this data source's cache name. If
		// MinLimit is absent it counts as 0, so a request of 0 fails because 0 is not greater than
		// 0, while 1 succeeds when MaxLimit is above 1.
		Properties cacheProperties = cache.getCacheProperties(ods.getConnectionCacheName());
		int intMaxIdle = intPoolMaxIdle;
		int intMinLimit = getInteger(cacheProperties.getProperty("MinLimit"), 0);
		int intMaxLimit = getInteger(cacheProperties.getProperty("MaxLimit"), Integer.MAX_VALUE);

		if (intMaxIdle > intMinLimit && intMaxIdle < intMaxLimit) {
			logger.info("Set MaxIdle = " + intMaxIdle);
			this.miPoolMaxIdle = intMaxIdle;
		} else {
			throw new AppException("FSS-10021", "MaxIdle " + intPoolMaxIdle + " must greater than 0 and between MinLimit=" + intMinLimit
					+ ", MaxLimit=" + intMaxLimit, String.valueOf(intPoolMaxIdle));
		}
	}

	/**
	 * Sets only the URL, user and password; callers apply caching, timeouts and the cache name
	 * afterward.
	 */
	private OracleDataSource createOracleDataSource(String strUrl, String strUserName, String strPassword) throws Exception {
		OracleDataSource odsp = new OracleDataSource();
		odsp.setURL(strUrl);
		odsp.setUser(strUserName);
		odsp.setPassword(strPassword);
		return odsp;
	}

	/**
	 * Assigns the cache field as well as returning the manager; the callers' own assignment stores
	 * the same instance.
	 */
	private OracleConnectionCacheManager createCacheConnection(String CacheName, int iMinConnection, int iMaxConnection,
			int iInitConnection) throws SQLException {
		// Enabling caching and naming the cache must precede createCache, which registers the
		// cache under the name held by ods.
		ods.setConnectionCachingEnabled(true);
		ods.setConnectionCacheName(CacheName);
		cache = OracleConnectionCacheManager.getConnectionCacheManagerInstance();
		cache.createCache(ods, OracleConnectionFactory.InitCacheProperties(iMinConnection, iMaxConnection, iInitConnection));
		return cache;
	}

	/**
	 * Turns the three counts into the MinLimit, MaxLimit and InitialLimit keys; for example (0,
	 * 10, 0) yields MinLimit=0, MaxLimit=10, InitialLimit=0.
	 */
	private static Properties InitCacheProperties(int iMinConnection, int iMaxConnection, int iInitConnection) {
		Properties cacheProperties = new Properties();
		cacheProperties.setProperty("MinLimit", String.valueOf(iMinConnection));
		cacheProperties.setProperty("MaxLimit", String.valueOf(iMaxConnection));
		cacheProperties.setProperty("InitialLimit", String.valueOf(iInitConnection));
		return cacheProperties;
	}

	/**
	 * refresh all invalid connection in cache
	 * 
	 * @param Cache
	 * @throws Exception
	 */
	public void refreshInvalidConnectionInCache(String Cache) throws Exception {
		logger.warn("Refreshing invalid connection in cache...");
		// The cache is chosen by the argument, so it may be a cache other than this factory's own.
		cache.refreshCache(Cache, OracleConnectionCacheManager.REFRESH_INVALID_CONNECTIONS);
		logger.warn("Finished refresh invalid connection in cache.");
	}

	/**
	 * refresh all connection in cache
	 * 
	 * @param Cache
	 * @throws Exception
	 */
	public void refreshAllConnectionInCache(String Cache) throws Exception {
		logger.warn("Refreshing all connection in cache...");
		cache.refreshCache(Cache, OracleConnectionCacheManager.REFRESH_ALL_CONNECTIONS);
		logger.warn("Finished refresh all connection in cache.");
	}

	/**
	 * refresh all invalid connection in all cache
	 * 
	 * @throws Exception
	 */
	public void refreshInvalidConnectionAllCache() throws Exception {
		logger.warn("Refreshing invalid connection all cache...");
		// The manager instance is shared, so this loop also refreshes caches created by other
		// factories.
		for (String Cache : cache.getCacheNameList()) {
			logger.warn("Refreshing invalid connection in cache " + Cache + "...");
			cache.refreshCache(Cache, OracleConnectionCacheManager.REFRESH_INVALID_CONNECTIONS);
		}
		logger.warn("Finished refresh invalid connection all cache.");
	}

	/**
	 * refresh all connection in all cache
	 * 
	 * @throws Exception
	 */
	public void refreshAllConnectionAllCache() throws Exception {
		logger.warn("Refreshing all connection all cache...");
		// Like the loop above, this rebuilds every connection in every cache the shared manager
		// knows, not just this factory's cache.
		for (String Cache : cache.getCacheNameList()) {
			logger.warn("Refreshing all connection in cache " + Cache + "...");
			cache.refreshCache(Cache, OracleConnectionCacheManager.REFRESH_ALL_CONNECTIONS);
		}
		logger.warn("Finished refresh all connection all cache.");
	}

	/**
	 * close connection factory
	 * 
	 * @throws SQLException
	 */
	public void close() throws SQLException {
		// Clearing isOpen and interrupting the sleep end the monitor loop. The join below waits
		// only one second, and a thread still alive after that is stopped forcibly.
		isOpen = false;
		try {
			// Any failure while closing the data source is ignored so the thread shutdown below
			// still runs.
			ods.close();
		} catch (Exception e) {
		}
		ods = null;
		try {
			// When no monitor thread was started the field is null, and the resulting exception
			// ends in the empty catch; finally always clears the field.
			threadRefeshAndTrace.interrupt();
			threadRefeshAndTrace.join(1 * 1000);
			if (threadRefeshAndTrace.isAlive()) {
				threadRefeshAndTrace.stop();
			}
		} catch (Exception e) {
		} finally {
			threadRefeshAndTrace = null;
		}
	}

	/**
	 *
	 * @throws Throwable
	 */
	@Override
	public void finalize() throws Throwable {
		// Releases the data source and monitor thread if close() was not called before garbage
		// collection.
		close();
		super.finalize();
	}

	/**
	 * return connection
	 * 
	 * @return connection
	 * @throws Exception
	 */
	public FptOracleConnectionWrapper getConnection() throws Exception {
		// A null result is turned into error FSS-10022, which reports the cache as exhausted.
		Connection con = ods.getConnection();
		if (con == null)
			throw new AppException("FSS-10022", "Cache exceed MaxLimit connections");
		OracleConnection oc = (OracleConnection) con;
		// Stores this factory on the connection as client data under the key "FACTORY" before
		// wrapping it.
		oc.setClientData("FACTORY", this);
		FptOracleConnectionWrapper ocw = new FptOracleConnectionWrapper(oc);
		return ocw;
	}

	/**
	 * return connection
	 * 
	 * @param key
	 * @return connection
	 * @throws Exception
	 */
	public FptOracleConnectionWrapper getConnection(String key) throws Exception {
		// The connection is requested by the attribute key. If the returned connection has no key
		// attribute yet, the attribute is applied so that later requests with the same key can
		// match it.
		Properties pc = new Properties();
		pc.setProperty("key", key);
		OracleConnection oc = (OracleConnection) ods.getConnection(pc);
		if (oc == null)
			throw new AppException("FSS-10022", "Cache exceed MaxLimit connections");

		Properties poc = oc.getConnectionAttributes();
		if (poc == null || poc.get("key") == null)
			oc.applyConnectionAttributes(pc);
		FptOracleConnectionWrapper focw = new FptOracleConnectionWrapper(oc);
		return focw;
	}

	/**
	 * return connection
	 * 
	 * @param pc
	 * @return connection
	 * @throws Exception
	 */
	public FptOracleConnectionWrapper getConnection(Properties pc) throws Exception {
		// The caller's Properties both select the connection and are applied to it when its
		// current attributes do not already contain them.
		OracleConnection oc = (OracleConnection) ods.getConnection(pc);
		if (oc == null)
			throw new AppException("FSS-10022", "Cache exceed MaxLimit connections");
		Properties poc = oc.getConnectionAttributes();
		// With pc {key=A} and attributes {key=A, x=1} compareMap returns true, so nothing is
		// applied; with no attributes it returns false and pc is applied.
		if (!compareMap(pc, poc))
			oc.applyConnectionAttributes(pc);
		FptOracleConnectionWrapper focw = new FptOracleConnectionWrapper(oc);
		return focw;
	}

	/**
	 * so sanh 2 parameteters
	 * 
	 * @param mapSrc
	 * @param mapDest
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	public static boolean compareMap(Map mapSrc, Map mapDest) {
		// The destination is checked first, so two empty maps give false, which leads the caller
		// to apply attributes.
		if (mapDest == null || mapDest.size() == 0)
			return false;
		if (mapSrc == null || mapSrc.size() == 0)
			return true;
		// Returns true only if every source entry has an equal value in the destination; extra
		// destination keys do not matter.
		Iterator iterator = mapSrc.entrySet().iterator();
		/**
		 * duyet lan luot cac phan tu key-value trong map compare
		 */
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			String strKey = (String) entry.getKey();
			Object objValue = entry.getValue();
			// A non-null source value must equal the destination value, and a destination missing
			// the key gives null, which fails the comparison.
			if (objValue != null) {
				Object obj = mapDest.get(strKey);
				/** Neu ton tai value cua compare map khac null thi so sanh */
				if (!objValue.equals(obj))
					return false;
			} else {
				/** Neu value cua compare map = null thi xet trong curr map phai ton tai va = null */
				Object obj = mapDest.get(strKey);
				// A null source value matches only when the destination holds the key with a null
				// value.
				if (obj != null || mapDest.containsKey(strKey) == false)
					return false;
			}
		}
		return true;
	}

	public OracleConnectionCacheManager getCacheManager() {
		return this.cache;
	}

	/**
	 * Each cycle reads ods and cache, logs and/or refreshes, then sleeps for the sleep interval in
	 * finally. Interrupts are swallowed, so the loop ends only when isOpen is false at the next
	 * check.
	 */
	private Runnable runnableRefreshTrace = new Runnable() {

		@Override
		public void run() {
			while (isOpen) {
				try {
					// The continue still runs the finally block, so a cycle with null fields waits
					// sleep/10 plus sleep, which is 132 seconds at the 2-minute default.
					if (cache == null || ods == null) {
						logger.warn("Cache haven't element, no connection");
						try {
							Thread.sleep(sleep / 10);
						} catch (InterruptedException e) {
						}
						continue;
					}
					// The cache name is read from ods on each cycle, not fixed when the thread
					// starts.
					String CacheName = ods.getConnectionCacheName();
					if (mblMonitor) {
						// get statistic cache
						logger.info("Number of active/available connection in cache " + CacheName + ":"
								+ cache.getNumberOfActiveConnections(CacheName) + "/"
								+ cache.getNumberOfAvailableConnections(CacheName));
					}
					if (mblRefresh) {
						// refresh all invalid connection in cache
						logger.info("Refresh invalid connection in cache " + CacheName);
						cache.refreshCache(CacheName, OracleConnectionCacheManager.REFRESH_INVALID_CONNECTIONS);
					}
				} catch (Exception ex) {
					// Errors are logged and the loop carries on, so one failed refresh does not
					// stop monitoring.
					logger.error("Error occur:" + ex.getMessage());
					ex.printStackTrace();
				} finally {
					try {
						Thread.sleep(sleep);
					} catch (InterruptedException e) {
					}
				}
			}
		}
	};

	/**
	 * 
	 * @param interval
	 */
	public void setLogMonitorInterval(String interval) {
		// Because the seconds are multiplied as an int, "3000000" becomes -1294967296 ms and falls
		// into the reset to 2 minutes.
		try {
			// The interval is given in seconds. For example, "30" becomes 30000 ms. Input that is
			// null, not numeric or not positive resets it to 2 minutes.
			this.sleep = Integer.parseInt(interval) * 1000;
			if (this.sleep <= 0)
				this.sleep = 2 * 60 * 1000;
		} catch (NumberFormatException ex) {
			this.sleep = 2 * 60 * 1000;
		}
	}

	/**
	 * The interval is applied even when no thread starts, and a running thread picks up the new
	 * sleep value after its current wait.
	 */
	public void startThreadMonitorRefreshCache(String start, String interval) {
		setLogMonitorInterval(interval);

		// format "monitor:refresh", e.g. "Y:N"
		if (start != null && start.trim() != "") {
			// Only an exact "Y" switches a part on. A single "Y" sets only monitoring and leaves
			// mblRefresh as it was, and a null start leaves both flags unchanged.
			String[] MonitorRefresh = start.split(":");
			mblMonitor = "Y".equals(MonitorRefresh[0]);
			if (MonitorRefresh.length >= 2)
				mblRefresh = "Y".equals(MonitorRefresh[1]);
		}

		// An already running thread is kept and sees the new flags on its next cycle; a new thread
		// is created only if none is alive.
		if (mblMonitor || mblRefresh) {
			if (threadRefeshAndTrace == null || !threadRefeshAndTrace.isAlive()) {
				// isOpen is set before start so the new loop does not exit on its first check.
				isOpen = true;
				logger.info("Starting thread check cache status...");
				threadRefeshAndTrace = new Thread(runnableRefreshTrace);
				// As a daemon the monitor thread does not keep the JVM running.
				threadRefeshAndTrace.setDaemon(true);
				threadRefeshAndTrace.setName("OracleConnectionFactory:Thread refesh and trace");
				threadRefeshAndTrace.start();
			}
		}
	}

	/**
	 * @param log
	 */
	public void setLogger(Logger log) {
		// The monitor thread reads this field on every log call, so a new logger also applies to
		// it.
		this.logger = log;
	}

	/**
	 *
	 * @param implicitCaching
	 * @throws SQLException
	 */
	public void setImplicitCachingEnabled(boolean implicitCaching) throws SQLException {
		// Acts on the shared data source, so it affects connections drawn after the call.
		ods.setImplicitCachingEnabled(implicitCaching);
	}

	/**
	 * Integer.parseInt throws NumberFormatException for null, so null, blank, " 5" (with a space)
	 * and "abc" all return the default.
	 */
	private int getInteger(String strValue, int defaultValue) {
		try {
			return Integer.parseInt(strValue);
		} catch (NumberFormatException ex) {
			return defaultValue;
		}
	}

	/**
	 * Combines the 14-digit timestamp with a random int that may be negative, giving a name such
	 * as CACHE followed by the digits, an underscore and the number; the suffix separates
	 * factories created in the same second.
	 */
	private static String getCacheNameDefault() {
		{
			SimpleDateFormat dtf = new SimpleDateFormat("yyyyMMddHHmmss");
			String strDate = dtf.format(new Date());
			Random random = new Random();
			return "CACHE" + strDate + "_" + random.nextInt();
		}
	}

	/**
	 * Returns the name under which this factory's cache is registered with the shared manager.
	 */
	public String getCacheName() throws SQLException {
		return ods.getConnectionCacheName();
	}

	/**
	 * close connection
	 * 
	 * @param con
	 */
	public void close(Connection con) {
		if (con != null) {
			try {
				// With an idle limit of 5, six available connections cause this connection to be
				// discarded, while five or fewer lets it return to the cache; a limit of zero or
				// below always returns it.
				if (this.miPoolMaxIdle > 0 && cache.getNumberOfAvailableConnections(ods.getConnectionCacheName()) > this.miPoolMaxIdle) {
					// too many idle connections: close physically instead of returning to the cache
					((oracle.jdbc.OracleConnection) con).close(oracle.jdbc.OracleConnection.INVALID_CONNECTION);
				} else {
					con.close();
				}
			} catch (Exception ex) {
				// If the idle check or the close fails, a plain close is tried and any failure
				// there is ignored.
				ex.printStackTrace();
				try {
					con.close();
				} catch (SQLException sqlex) {
				}
			}
		}
	}
}
