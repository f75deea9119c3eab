/*
 * Wraps an Apache Commons DBCP BasicDataSource and hands out pooled JDBC connections from it. The
 * Properties and Dictionary constructors look up the driver, URL, user, password and pool name
 * under several key spellings. Every constructor chain ends in one of two constructors that build
 * the data source: one reads pool limits from Properties, the other takes them as arguments. When
 * a LogFile property is set, a background thread logs pool statistics every LogMonitorInterval
 * seconds until close stops it. close releases the pool, stops that thread and nulls the fields,
 * so the instance cannot hand out connections afterwards.
 */
package com.zenrador.database.common;

import com.vellanix.dictionary.Dictionary;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;

import org.apache.commons.dbcp.BasicDataSource;

public class CommonConnectionFactory {
	/**
	 * The pool this instance owns; it is null after close.
	 */
	private BasicDataSource bds;
	public Logger logger;
	/**
	 * Interval between statistics log lines, in milliseconds; 0 means no logging thread was
	 * started, and close resets it to 0.
	 */
	public volatile long sleep = 0;
	/**
	 * Lets startThreadMonitorRefreshCache do its work at most once; that method and close both
	 * clear it.
	 */
	private boolean mblMonitor = true;
	/**
	 * Loop flag for the statistics thread; close clears it.
	 */
	private boolean mblRefresh = true;
	
	/**
	 * Login timeout in seconds, used by the argument-based constructor and the Properties
	 * fallback; the property-driven setup uses 30 instead.
	 */
	private int DEFAULT_LOGIN_TIMEOUT = 15;
	private long DEFAULT_CONNECTION_WAIT_TIMEOUT = 10000;
	private int DEFAULT_NUMBER_PER_EVIECTION = 3;
	private boolean isOpen;
	private Thread threadRefeshAndTrace;
	/**
	 * Pool name as resolved by the constructor; the constructor argument replaces any name read in
	 * setConnectionPoolPreperties.
	 */
	private String mstrPoolName;
	
	// Periodically logs the pool statistics while the pool is open
	private Runnable runnableRefreshTrace = new Runnable() {
	      
		public void run() {
			// Runs until close clears mblRefresh. An interrupt, from close or from a new interval,
			// ends this thread.
			while (mblRefresh) {
				try {
					Thread.sleep(sleep);
				}
				catch (Exception e) 
				{ 
					if( logger != null ) 
					logger.fatal("Time Refresh:"+new Date()+"("+e.getMessage());
					return;
				}
				// Logging happens after the wait, so the first line appears one full interval
				// after start, e.g. 60 s for the default "60".
				statistic();
			}
		}
	};
	
	public CommonConnectionFactory(Dictionary dictionary) throws Exception {
		this(dictionary,"");
	}
	public CommonConnectionFactory(Properties props) throws Exception {
		this(props,"","");
	}
	public CommonConnectionFactory(Properties props,String poolName) throws Exception {
		this(props,"",poolName);
	}
	
	public CommonConnectionFactory(Properties props, String cn, String poolName ) throws Exception {
		// Each value comes from the first key present, read outermost-first, e.g. JDBC_Driver2
		// before JDBC_Driver before jdbc_driver. Only the driver has a default, so a missing URL,
		// user or password arrives as null. Pool-name keys that use cn are prefixed with cn+".",
		// so an empty cn looks up ".JDBC_Driver_PoolName", and an absent jdbc_driver2 builds the
		// key "null_poolname".
		this(props.getProperty("JDBC_Driver2", props.getProperty("JDBC_Driver", props.getProperty("JDBC_DRIVER2",props.getProperty("JDBC_DRIVER",props.getProperty("jdbc_driver2",props.getProperty("jdbc_driver","oracle.jdbc.driver.OracleDriver")))))),
			props.getProperty("JDBC_URL2", props.getProperty("JDBC_URL", props.getProperty("JDBC_url2",props.getProperty("JDBC_url",props.getProperty("jdbc_url2",props.getProperty("jdbc_url"))))))
				,props.getProperty("JDBC_user2", props.getProperty("JDBC_user", props.getProperty("JDBC_User2",props.getProperty("JDBC_User",props.getProperty("jdbc_user2",props.getProperty("jdbc_user"))))))
					,props.getProperty("JDBC_password2", props.getProperty("JDBC_password", props.getProperty("JDBC_PASSWORD2",props.getProperty("JDBC_PASSWORD",props.getProperty("jdbc_password2",props.getProperty("jdbc_password"))))))
					,props.getProperty("JDBC_Driver2_PoolName", props.getProperty(cn+".JDBC_Driver_PoolName", props.getProperty("JDBC_DRIVER2_POOLNAME",props.getProperty(cn+".JDBC_DRIVER_POOLNAME", props.getProperty(props.getProperty("jdbc_driver2")+"_poolname",props.getProperty(cn+"."+props.getProperty("jdbc_driver")+"_poolname",poolName))))))
					,props);
		
	}
	
	public CommonConnectionFactory(Dictionary dictionary, String poolName) throws Exception {
		// Same priority order as the Properties constructor, but the pool-name keys take no
		// prefix. The result goes down the argument-based chain with the default max active, so no
		// property-driven limits or statistics thread apply.
		this(dictionary.getProperty("JDBC_Driver2", dictionary.getProperty("JDBC_Driver", dictionary.getProperty("JDBC_DRIVER2",dictionary.getProperty("JDBC_DRIVER",dictionary.getProperty("jdbc_driver2",dictionary.getProperty("jdbc_driver","oracle.jdbc.driver.OracleDriver")))))),
			dictionary.getProperty("JDBC_URL2", dictionary.getProperty("JDBC_URL", dictionary.getProperty("JDBC_url2",dictionary.getProperty("JDBC_url",dictionary.getProperty("jdbc_url2",dictionary.getProperty("jdbc_url"))))))
				,dictionary.getProperty("JDBC_user2", dictionary.getProperty("JDBC_user", dictionary.getProperty("JDBC_User2",dictionary.getProperty("JDBC_User",dictionary.getProperty("jdbc_user2",dictionary.getProperty("jdbc_user"))))))
					,dictionary.getProperty("JDBC_password2", dictionary.getProperty("JDBC_password", dictionary.getProperty("JDBC_PASSWORD2",dictionary.getProperty("JDBC_PASSWORD",dictionary.getProperty("jdbc_password2",dictionary.getProperty("jdbc_password"))))))
					,dictionary.getProperty("JDBC_Driver2_PoolName", dictionary.getProperty("JDBC_Driver_PoolName", dictionary.getProperty("JDBC_DRIVER2_POOLNAME",dictionary.getProperty("JDBC_DRIVER_POOLNAME", dictionary.getProperty("jdbc_driver2_poolname",dictionary.getProperty("jdbc_driver_poolname",poolName))))))
					,GenericObjectPool.DEFAULT_MAX_ACTIVE);
		
	}
	
	private static String getPoolNameDefault(){
		// The long and the double are concatenated as text, e.g. 5000 ms and random 0.25 give
		// "DEFAULT.5000250.0.".
		return "DEFAULT."+System.currentTimeMillis()+Math.random()*1000+".";
	}
		
	/**
	 * Sets only the connection details; the calling constructor applies the pool limits.
	 */
	private BasicDataSource createCommonPoolDataSource(String jdbcDriver, String jdbcUrlText,String user, String password) throws Exception {
		BasicDataSource bds = new BasicDataSource(); 
		bds.setDriverClassName(jdbcDriver);
		bds.setUrl(jdbcUrlText);
		bds.setUsername(user);
		bds.setPassword(password);
		return bds;
	}
	
	public CommonConnectionFactory(String jdbcDriver, String jdbcUrlText,String user, String password,Properties props) throws Exception {
		this(jdbcDriver,jdbcUrlText,user,password,getPoolNameDefault(),props);	
	}

	public CommonConnectionFactory(String jdbcDriver, String jdbcUrlText,String user, String password, int maxActive) throws Exception {
		this(jdbcDriver,jdbcUrlText,user,password,getPoolNameDefault(),maxActive);
	}
	public CommonConnectionFactory(String jdbcDriver, String jdbcUrlText,String user, String password, String poolName, int maxActive) throws Exception {
		// This chain ends in the ten-argument constructor with an empty validationQuery.
		this(jdbcDriver,jdbcUrlText,user,password,maxActive, GenericObjectPool.DEFAULT_MAX_IDLE, (int)GenericObjectPool.DEFAULT_MAX_WAIT, poolName);
	}
	public CommonConnectionFactory(String jdbcDriver, String jdbcUrlText,String user, String password, int maxActive, String poolName, String validationQuery) throws Exception {
		this(jdbcDriver,jdbcUrlText,user,password,maxActive, GenericObjectPool.DEFAULT_MAX_IDLE, (int)GenericObjectPool.DEFAULT_MAX_WAIT, poolName, validationQuery);
	}
	public CommonConnectionFactory(String jdbcDriver, String jdbcUrlText,String user, String password,int maxActive, int maxIdle, int maxWait) throws Exception {
		this(jdbcDriver,jdbcUrlText,user,password,maxActive, maxIdle, maxWait, getPoolNameDefault());
	}
	public CommonConnectionFactory(String jdbcDriver, String jdbcUrlText,String user, String password,int maxActive, int maxIdle, int maxWait, String poolName) throws Exception {
		this(jdbcDriver,jdbcUrlText,user,password,maxActive, maxIdle, maxWait, poolName, "", "SELECT Getdate()");
	}
	public CommonConnectionFactory(String jdbcDriver, String jdbcUrlText,String user, String password,int maxActive, int maxIdle, int maxWait, String poolName,String validationQuery) throws Exception {
		this(jdbcDriver,jdbcUrlText,user,password,maxActive, maxIdle, maxWait, poolName, validationQuery, "");
	}
	public CommonConnectionFactory(String jdbcDriver, String jdbcUrlText,String user, String password,String poolName,Properties props) throws Exception {
		this.bds = this.createCommonPoolDataSource(jdbcDriver, jdbcUrlText, user, password); 
		// Any exception from the property-driven setup falls back to the fixed defaults below,
		// leaving the pool usable with DBCP's stock limits.
		try {
			this.setConnectionPoolPreperties(props);
		}catch(Exception e ) {
			bds.setMaxActive(GenericObjectPool.DEFAULT_MAX_ACTIVE);
			bds.setMinIdle(0);
			bds.setMaxIdle(GenericObjectPool.DEFAULT_MAX_IDLE);
			bds.setMaxWait(GenericObjectPool.DEFAULT_MAX_WAIT);
			bds.setMinEvictableIdleTimeMillis(300*1000L);
			bds.setTimeBetweenEvictionRunsMillis(60*1000L);
			bds.setNumTestsPerEvictionRun(DEFAULT_NUMBER_PER_EVIECTION);
			// This later call replaces the 60 s set above, so no evictor runs in the fallback.
			bds.setTimeBetweenEvictionRunsMillis(-1);
			bds.setValidationQuery("");
			bds.setDefaultAutoCommit(true);
			bds.setAccessToUnderlyingConnectionAllowed(false);
			DriverManager.setLoginTimeout(DEFAULT_LOGIN_TIMEOUT);
		}
		// Set after setConnectionPoolPreperties, so the argument replaces any name that method
		// derived from props.
		this.mstrPoolName=poolName;
		// A second call after setConnectionPoolPreperties interrupts the thread it started and
		// starts a fresh one at the same interval. A null props throws here, even though the catch
		// above absorbed the same failure.
		if("".equals(props.getProperty("LogFile",""))==false)
			this.setLogMonitorInterval(props.getProperty("LogMonitorInterval",props.getProperty("LogMonitor","60")));
		isOpen=true;
	}
	public CommonConnectionFactory(String jdbcDriver, String jdbcUrlText,String user, String password,int maxActive, int maxIdle, int maxWait, String poolName,String validationQuery, String userDefault) throws Exception {
		this.bds = this.createCommonPoolDataSource(jdbcDriver, jdbcUrlText, user, password); 
		bds.setMaxActive(maxActive);
		bds.setMinIdle(0);
		bds.setMaxIdle(maxIdle);
		bds.setMaxWait(maxWait);
		bds.setMinEvictableIdleTimeMillis(300*1000L);
		bds.setNumTestsPerEvictionRun(DEFAULT_NUMBER_PER_EVIECTION);
		// -1 turns off the idle evictor, so MinEvictableIdleTimeMillis and NumTestsPerEvictionRun
		// have no effect on this path.
		bds.setTimeBetweenEvictionRunsMillis(-1);
		// DriverManager's login timeout is JVM-wide, so this affects every DriverManager
		// connection in the process.
		DriverManager.setLoginTimeout(DEFAULT_LOGIN_TIMEOUT);
		bds.setValidationQuery(validationQuery);
		bds.setDefaultAutoCommit(true);
		bds.setAccessToUnderlyingConnectionAllowed(false);
		// No logger or statistics thread is set up on this path; call setLogger and
		// setLogMonitorInterval for them.
		this.mstrPoolName=poolName;
	}
	/**
	 * The loop flag is cleared before closing, so the statistics thread stops after its current
	 * pass. Exceptions from closing are swallowed; on a second call bds is null, and the resulting
	 * NullPointerException is absorbed by the same catch.
	 */
	public void close() throws SQLException {
		isOpen =false;
		mblRefresh=false;
		mblMonitor = false;
		try {
			bds.close();
		}catch (Exception e) {
		}
		finally {
			mblRefresh=false;
			mblMonitor = false;
			if(threadRefeshAndTrace!=null)
				threadRefeshAndTrace.interrupt();
			threadRefeshAndTrace = null;
			bds=null;
		}
		// Resets the JVM-wide DriverManager log stream that startThreadMonitorRefreshCache sets,
		// for every user of DriverManager.
		DriverManager.setLogStream(null);
		mstrPoolName=null;
		sleep = 0;
		logger=null;
	}

	@Override
	public void finalize() throws Throwable{
		 this.close();
	 }
	 
	/**
	 * The caller must close the returned connection to give it back to the pool. After close, bds
	 * is null and this throws NullPointerException.
	 */
	public Connection getConnection() throws Exception {
		Connection connection = null;
		connection = bds.getConnection();
		return connection;
	}
	
	private void statistic(){
		// Fields follow the pattern
		// active/idle/maxIdle/maxActive|@minIdle~minEvictable/tests|betweenRuns~idle@maxWait#time,
		// e.g. "=>POOL:2/3/8/8|@0~180000/4|90000~3@-1#...".
		String str =  "=>POOL:" +bds.getNumActive()+"/"+bds.getNumIdle()+"/"+bds.getMaxIdle()+"/"+bds.getMaxActive()+"|@"+bds.getMinIdle()+"~"+bds.getMinEvictableIdleTimeMillis()+"/"+bds.getNumTestsPerEvictionRun()+"|"+bds.getTimeBetweenEvictionRunsMillis()+"~"+bds.getNumIdle()+"@"+bds.getMaxWait()+"#"+new Date();
		if(logger!=null)
		logger.info(str);
	}
	
	public void setLogMonitorInterval(String logMonitorInterval) {
		try{
			// Converts seconds to ms: "60" gives 60000. A non-numeric value throws before sleep
			// changes, and the catch leaves any running thread untouched. The product is computed
			// as an int, so values above 2147483 overflow.
			sleep = Integer.valueOf(logMonitorInterval)*1000;
			// Interrupting the old thread ends its loop, so only the new thread keeps logging.
			if(threadRefeshAndTrace!=null)
					threadRefeshAndTrace.interrupt();
			threadRefeshAndTrace = null;
			if(sleep>0) {
				threadRefeshAndTrace = new Thread(runnableRefreshTrace);
				threadRefeshAndTrace.start();
			}
		}catch(Exception e){
			
		}
	}
	
	/**
	 * The body runs at most once per instance and not after close, because mblMonitor is cleared
	 * before the work. It points DriverManager's log stream to standard output and sets JVM-wide
	 * system properties, both of which affect the whole process, then loads the driver class.
	 */
	public void startThreadMonitorRefreshCache(String jdbcDriver, String jdbcUrlText){
		if(jdbcDriver==null)
			return;
		if(jdbcUrlText==null)
			return;
		if(mblMonitor==false)
		return ;
		try {
			mblMonitor=false;
			java.io.PrintStream logStream = new java.io.PrintStream( System.out );
			
			DriverManager.setLogStream(logStream);
			
			System.setProperty("IISRefresh.NoFirstCallBack","true");
			System.setProperty("IISRefresh.NoCallBack","true");

			System.setProperty("ConnectionCache.InactiveTimeout","180");
			System.setProperty("ConnectionCache.LifeCycleTimeout","360");
			System.setProperty("ConnectionCache.InactiveTimeout.TraceLevel","All");
			System.setProperty("ConnectionCache.RetryNumber","10");
			System.setProperty("ConnectionCache.RetryInterval","10");
			
			if(jdbcDriver!=null)  {
				Class.forName(jdbcDriver);
			}
		}catch(Exception x){
			if(logger!=null)logger.fatal("#DriverManager setLogStream: "+x.getMessage()); x.printStackTrace();
		}
	
	}
	public void setLogger(Logger logger) {
		// With null, picks a named log4j logger. Logger.getLogger returns a logger rather than
		// null, so LoggerDev is the one kept.
		if(logger==null) {
			try {
				logger = Logger.getLogger("Logger");
				Logger loggerDev = Logger.getLogger("LoggerDev");
				logger = (loggerDev==null)?logger:loggerDev;
				this.logger = logger;
			}catch(Exception x){
			}
		}else{
			this.logger = logger;
		}
	}
	/**
	 * Returns defaultValue for null or non-numeric text, e.g. "abc" gives defaultValue.
	 */
	private int getInteger(String strValue, int defaultValue){
		try{
			return Integer.valueOf(strValue);
		}catch(Exception e){
			return defaultValue;
		}
	}
	/**
	 * Same rule as getInteger, for long millisecond values.
	 */
	private long getLongMilis(String strValue, long defaultValue){
		try{
			return Long.valueOf(strValue);
		}catch(Exception e){
			return defaultValue;
		}
	}
	public String getPoolName() throws SQLException {
		return mstrPoolName;
	}
	
	public BasicDataSource getBasicDataSource() throws SQLException {
		return bds;
	}
	
	private void setConnectionPoolPreperties(Properties props) throws SQLException {
		/* Properties include :
			 * LogFile , LogMonitor
		 	 * MaxActive, MinEvictableIdleTimeMillis
		 	 * TimeBetweenEvictionRunsMillis , NumTestsPerEvictionRun
		 	 * MaxIdle , MaxWait , MinIdle
		 * */
		setLogger(null);
		// The last fallback is a value, not a key: with no name keys set, the name becomes
		// jdbc_driver's value plus "_poolname", or "null_poolname". The constructor later
		// overwrites this name.
		this.mstrPoolName=props.getProperty("JDBC_Driver2_PoolName", props.getProperty( "JDBC_Driver_PoolName", props.getProperty("JDBC_DRIVER2_POOLNAME",props.getProperty( "JDBC_DRIVER_POOLNAME", props.getProperty(props.getProperty("jdbc_driver2")+"_poolname",props.getProperty("jdbc_driver")+"_poolname")))));
		bds.setMinIdle(getInteger(props.getProperty("MinIdle","0"),0));
		bds.setMaxActive(getInteger(props.getProperty("MaxActive",String.valueOf(GenericObjectPool.DEFAULT_MAX_ACTIVE)),GenericObjectPool.DEFAULT_MAX_ACTIVE));
		bds.setMaxIdle(getInteger(props.getProperty("MaxIdle",String.valueOf(GenericObjectPool.DEFAULT_MAX_IDLE)),GenericObjectPool.DEFAULT_MAX_IDLE));
		bds.setMaxWait(getInteger(props.getProperty("MaxWait",String.valueOf(GenericObjectPool.DEFAULT_MAX_WAIT)),(int)GenericObjectPool.DEFAULT_MAX_WAIT));
		// Each setting accepts two key spellings, e.g. MinEvictableIdleTimeMillis before
		// MinEvictableIdleTime. Unparsable values fall back to 180000 ms, 4 tests and 90000 ms.
		bds.setMinEvictableIdleTimeMillis(getLongMilis(props.getProperty("MinEvictableIdleTimeMillis",props.getProperty("MinEvictableIdleTime","180000")),180000L));
		bds.setNumTestsPerEvictionRun(getInteger(props.getProperty("NumTestsPerEvictionRun",props.getProperty("TestPerEvictionRun","4")),4));
		bds.setTimeBetweenEvictionRunsMillis(getLongMilis(props.getProperty("TimeBetweenEvictionRunsMillis",props.getProperty("TimeBetweenEvictionRuns","90000")),90000L));
		// 30 seconds here, against 15 on the fallback path; this timeout is JVM-wide.
		DriverManager.setLoginTimeout(30);
		bds.setValidationQuery("");
		bds.setDefaultAutoCommit(true);
		bds.setAccessToUnderlyingConnectionAllowed(false);
		
		//setting logger and others
		setLogger(logger);
		// The interval is read only when LogFile is non-empty; LogMonitorInterval is checked
		// before LogMonitor, with a default of 60 seconds.
		if("".equals(props.getProperty("LogFile",""))==false)
			this.setLogMonitorInterval(props.getProperty("LogMonitorInterval",props.getProperty("LogMonitor","60")));
		isOpen=true;
	}
}
