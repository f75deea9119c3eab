/*
 * Builds an Oracle UCP pool data source from Dictionary settings in the constructor, then
 * registers it with the UCP pool manager under the given pool name. getConnection borrows from
 * that pool. Each numeric setting goes through getInteger, so a non-numeric value falls back to
 * its default rather than failing the whole pool.
 */
package com.zenrador.database.oracle;

import com.vellanix.dictionary.Dictionary;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.ucp.UniversalConnectionPoolAdapter;
import oracle.ucp.admin.UniversalConnectionPoolManager;
import oracle.ucp.admin.UniversalConnectionPoolManagerImpl;
import oracle.ucp.jdbc.PoolDataSource;
import oracle.ucp.jdbc.PoolDataSourceFactory;

import org.apache.log4j.Logger;

/**
 * A connection pool on Oracle's Universal Connection Pool, registered with the pool manager under
 * its pool name. Configuration keys, as for OracleConnectionFactory:
 * Url,UserName,Password,InitialLimit,MinLimit,MaxLimit,ConnectionWaitTimeout,InactivityTimeout,
 * AbandonedConnectionTimeout,PropertyCheckInterval,MaxStatementsLimit,ValidateConnection,LoginTimeout
 */
public class OracleUniversalConnectionFactory {
	public Logger logger = Logger.getLogger(OracleUniversalConnectionFactory.class);
	private UniversalConnectionPoolManager mmgrPool;
	private PoolDataSource mpds;
	private String mstrPoolName;

	public OracleUniversalConnectionFactory(Dictionary dic, String strPoolName) throws Exception {
		logger.info("Starting create universal connection pool " + strPoolName + "...");
		mstrPoolName = strPoolName;
		mpds = PoolDataSourceFactory.getPoolDataSource();
		mpds.setConnectionPoolName(strPoolName);
		// UCP makes physical connections through this class, which reads the URL, user and
		// password set next.
		mpds.setConnectionFactoryClassName("oracle.jdbc.pool.OracleDataSource");
		mpds.setURL(dic.getString("Url"));
		mpds.setUser(dic.getString("UserName"));
		mpds.setPassword(dic.getString("Password"));
		// Missing or non-numeric values keep the pool's defaults
		mpds.setMaxPoolSize(getInteger(dic.getString("MaxLimit"), Integer.MAX_VALUE));
		// Defaults here are 0 for minimum and initial size, a 3-second wait for a free connection
		// and 30 seconds between timeout checks; 0 turns off the inactivity and abandoned timeouts
		// and the statement cache.
		mpds.setMinPoolSize(getInteger(dic.getString("MinLimit"), 0));
		mpds.setInitialPoolSize(getInteger(dic.getString("InitialLimit"), 0));
		mpds.setConnectionWaitTimeout(getInteger(dic.getString("ConnectionWaitTimeout"), 3));
		mpds.setInactiveConnectionTimeout(getInteger(dic.getString("InactivityTimeout"), 0));
		mpds.setAbandonedConnectionTimeout(getInteger(dic.getString("AbandonedConnectionTimeout"), 0));
		mpds.setTimeoutCheckInterval(getInteger(dic.getString("PropertyCheckInterval"), 30));
		mpds.setMaxStatements(getInteger(dic.getString("MaxStatementsLimit"), 0));
		// Validation on borrow is on only for "true" or "Y" in any case; any other value turns it
		// off.
		mpds.setValidateConnectionOnBorrow("true".equalsIgnoreCase(dic.getString("ValidateConnection"))
				|| "Y".equalsIgnoreCase(dic.getString("ValidateConnection")));
		mpds.setLoginTimeout(getInteger(dic.getString("LoginTimeout"), 0));
		mmgrPool = UniversalConnectionPoolManagerImpl.getUniversalConnectionPoolManager();
		// The cast relies on the UCP data source also being a pool adapter.
		mmgrPool.createConnectionPool((UniversalConnectionPoolAdapter) mpds);
		logger.info("Finished create universal connection pool " + strPoolName + ".");
	}

	public Connection getConnection() throws SQLException {
		return mpds.getConnection();
	}

	public UniversalConnectionPoolManager getConnectionPoolManager() {
		return mmgrPool;
	}

	public String getPoolName() {
		return mstrPoolName;
	}

	public PoolDataSource getPoolDataSource() {
		return mpds;
	}

	private int getInteger(String strValue, int iDefault) {
		try {
			// Surrounding spaces are trimmed, so " 10 " gives 10, while "10.5" or "abc" gives the
			// default.
			return Integer.parseInt(strValue.trim());
		} catch (NumberFormatException ex) {
			return iDefault;
		}
	}
}
