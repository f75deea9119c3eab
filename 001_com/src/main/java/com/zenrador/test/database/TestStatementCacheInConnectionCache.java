/*
 * Measures Oracle statement caching inside a connection cache named "DEPQ-TEST" that
 * OracleConnectionFactory builds from buildCacheProperties. main opens and closes 100 connections,
 * then times 10,000 executions of one prepared statement, first on a connection fetched with the
 * key "AP_PARAM" and then on one fetched without a key. main_1 steps through borrowing and
 * returning keyed, unkeyed and Properties-keyed connections and traces the counts after each step.
 * traceCache reads counts only for "DEPQ-TEST", so it matches factories built with that name.
 */
package com.zenrador.test.database;

import com.zenrador.database.OracleConnectionFactory;
import com.zenrador.database.oracle.FptOracleConnectionWrapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;

import oracle.jdbc.OracleConnectionWrapper;
import oracle.jdbc.pool.OracleConnectionCacheManager;

public class TestStatementCacheInConnectionCache {

	public static void main(String[] args) {
		try{
			OracleConnectionFactory ocf = new OracleConnectionFactory(buildCacheProperties(), "DEPQ-TEST");
			OracleConnectionCacheManager cache=ocf.getCacheManager();
			// The array is sized to match MaxLimit 1001, but only the first 100 slots are filled
			// here.
			Connection[] cons=new Connection[1001];
			// Holding 100 connections before closing any means 100 must be open at the same time,
			// far above MinLimit 3 and within MaxLimit 1001.
			for (int i=0; i<100; i++){
				cons[i]=ocf.getConnection();
			}
			for (int i=0; i<100; i++){
				cons[i].close();
			}
			traceCache("Statement cache:", cache);
			// The "Cache key" time covers both keyed checkouts, the close and the prints as well
			// as the 10,000 executions.
			long start=System.currentTimeMillis();
			Connection con1=ocf.getConnection("AP_PARAM");
			System.out.println("1:"+((OracleConnectionWrapper)con1).getStatementCacheSize()+",cache="+((OracleConnectionWrapper)con1).getImplicitCachingEnabled());
				// con1 is queried again after close, so the next print reports the closed handle's
				// state, not that of a live connection.
				con1.close();
			System.out.println("2:"+((OracleConnectionWrapper)con1).getStatementCacheSize()+",cache="+((OracleConnectionWrapper)con1).getImplicitCachingEnabled());
			con1=ocf.getConnection("AP_PARAM");
			System.out.println("3:"+((OracleConnectionWrapper)con1).getStatementCacheSize()+",cache="+((OracleConnectionWrapper)con1).getImplicitCachingEnabled());
			PreparedStatement p=con1.prepareStatement("select * from ap_param");
			// The same PreparedStatement object is executed each time, so the loop measures
			// execution alone, without preparing it again.
			for (int i=0; i<10000;i++){
				cons[50]=con1;
				p.execute();
			}
			System.out.println("Cache key:"+(System.currentTimeMillis()-start)+"ms");
			traceCache("Statement cache:", cache);
			int[] intArray=new int[100000];
			long startNoKey=System.currentTimeMillis();
			FptOracleConnectionWrapper con2=ocf.getConnection();
			Object o=con2.unwrap();
			System.out.println("4:"+con2.getStatementCacheSize()+o);
			o=con2.getOracleConnection();
			System.out.println("4:"+con2.getStatementCacheSize()+o);
			// The "no key" timing runs a statement of con2.
			p=con2.prepareStatement("select * from ap_param");
			for (int i=0; i<10000;i++){
				p.execute();
			}
			System.out.println("Cache no key:"+(System.currentTimeMillis()-startNoKey)+"ms");
			traceCache("Statement cache no key:", cache);
		} catch (Exception ex){
			ex.printStackTrace();
		}
		// The exit status is 1 after both success and failure.
		System.exit(1);
	}

	/**
	 * Builds a new Properties object on each call holding the URL, credentials, pool limits and
	 * statement caching switches, all as strings that OracleConnectionFactory reads.
	 */
	public static Properties buildCacheProperties() {
		//--------------------------------------- Local Connection cache parameters----------------------------
		Properties ccAtributes = new Properties();
		
		//----------------------------------Add CachingInitialize and auto refresh cache---------------------------------------
		
		ccAtributes.setProperty("Url", "jdbc:oracle:thin:@db-host.example:1521:fpts");
		ccAtributes.setProperty("UserName", "gateway");
		ccAtributes.setProperty("Password", "PASSWORD");
		
		//---Connection Cache parameters---
		ccAtributes.setProperty("MinLimit", "3");
		// MaxLimit and MaxIdle of 1001 match the size of the connection array in main.
		ccAtributes.setProperty("MaxLimit", "1001");
		ccAtributes.setProperty("MaxIdle", "1001");
		// InitialLimit 0 means no connections are opened up front, and the pool grows only as
		// connections are requested.
		ccAtributes.setProperty("InitialLimit", "0");
		ccAtributes.setProperty("InactivityTimeout", "30");
		ccAtributes.setProperty("ConnectionWaitTimeout", "1");
		ccAtributes.setProperty("ValidateConnection", "true");
		ccAtributes.setProperty("PropertyCheckInterval", "600");
		ccAtributes.setProperty("ThreadMonitorRefreshCache", "Y:Y");  // caching monitor and auto refresh cache
		ccAtributes.setProperty("IntervalMonitorRefreshCache", "120");
		
		//PStmt Parameters
		ccAtributes.setProperty("ImplicitStatementCaching", "Y"); //Enable statement cache
		ccAtributes.setProperty("ExplicitStatementCaching", "Y"); //Enable statement cache
		// Each connection keeps up to 50 cached statements.
		ccAtributes.setProperty("MaxStatementsLimit", "50");// statement cache size
		
		return ccAtributes;
	}
	
	public static void main_1(String[] args){
		try{
			OracleConnectionFactory ocf = new OracleConnectionFactory(buildCacheProperties(), "DEPQ-TEST");
			
			String KEY_AP_PARAM ="AP_PARAM";
			
			OracleConnectionCacheManager cache=ocf.getCacheManager();
			traceCache("INIT", cache);
			
			//get, use and close 1 connection AP_PARAM
			Connection con=ocf.getConnection(KEY_AP_PARAM);
			PreparedStatement pstmt= con.prepareStatement("select * from ap_param");
			pstmt.executeQuery(); pstmt.close(); con.close();traceCache("ONE CLOSE:", cache);
			
			con=ocf.getConnection();traceCache("getConnection:", cache);
			//try get AP_PARAM
			con=ocf.getConnection(KEY_AP_PARAM);traceCache("get connection(KEY_AP_PARAM) 1", cache);
			con=ocf.getConnection(KEY_AP_PARAM);traceCache("get connection(KEY_AP_PARAM) 2", cache);
			con.close();traceCache(con+"get connection(KEY_AP_PARAM) 2.5", cache);
			// p1 carries KEY set to "AP_PARAM" plus two extra entries, so this checkout can be
			// compared with the string-keyed ones traced before and after it.
			Properties p1=new Properties();p1.setProperty("x", "a");p1.setProperty("y", "b");p1.setProperty("KEY", KEY_AP_PARAM);
			con=ocf.getConnection(p1);traceCache("get connection(KEY_AP_PARAM) special", cache);
			con.close();traceCache("get connection(KEY_AP_PARAM) special CLOSE", cache);
			con=ocf.getConnection(KEY_AP_PARAM);traceCache("get connection(KEY_AP_PARAM)", cache);
			
			// ocf.close shuts down the factory once the sequence of traced checkouts is finished.
			ocf.close();
			
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Prints the label followed by the manager's active and idle counts for "DEPQ-TEST", and
	 * passes on any SQLException that those calls throw.
	 */
	public static void traceCache(String param, OracleConnectionCacheManager cache) throws SQLException{
		System.out.println("PARAM:::"+param + ". Connection cache :active/idle=" +
				 cache.getNumberOfActiveConnections("DEPQ-TEST") + "/" + cache.getNumberOfAvailableConnections("DEPQ-TEST") );
	}

}
