/*
 * Exercises Oracle JDBC connection pooling and implicit connection caching by hand and prints what
 * it sees to standard output. maintest opens two PooledConnection objects, runs endless query
 * loops on their logical handles in parallel threads and compares handle identities. maintest2
 * builds a named implicit cache with limits, fills it, times a request past the limit, returns
 * some connections and polls the cache counts. main reads two database settings from
 * conf/ServerConfig.txt through Dictionary, builds an OracleConnectionFactory for each, checks
 * connections out and back, and polls both cache managers until a named cache reports no
 * connections.
 */
package com.zenrador.test.database;

import com.zenrador.database.OracleConnectionFactory;
import com.vellanix.dictionary.Dictionary;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.PooledConnection;

import oracle.jdbc.pool.OracleConnectionCacheManager;
import oracle.jdbc.pool.OracleConnectionPoolDataSource;
import oracle.jdbc.pool.OracleDataSource;
import oracle.jdbc.pool.OraclePooledConnection;

public class TestConnectionCaching {

	
	/**
	 * Does not return normally: after starting four query threads it parks the main thread in an
	 * endless sleep loop, and an SQLException during setup leaves through the empty catch at the
	 * end without any output.
	 */
	public static void maintest(String[] str) {
		try {
			// This data source produces PooledConnection objects, each wrapping one physical
			// connection that can hand out logical handles.
			OracleConnectionPoolDataSource ocpds = new OracleConnectionPoolDataSource();
			// Configure data source
			ocpds.setURL("jdbc:oracle:thin:@10.15.31.65:1521:cust");

			ocpds.setUser("hlrgw");
			ocpds.setPassword("<db-password>");

			OracleDataSource ods = new OracleDataSource();
			ods.setURL("jdbc:oracle:thin:@10.15.31.65:1521:cust");
			ods.setUser("hlrgw");
			ods.setPassword("<db-password>");

			// pc is one physical connection shared by conn, threads t1 and t2, and conn2 and conn3
			// below; each pc.getConnection() call yields another logical handle over that same
			// link.
			PooledConnection pc = ocpds.getPooledConnection();
			PooledConnection pc2 = null;

			// Get connection object from pooled connection
			Connection conn = pc.getConnection();
			// t1 queries ap_param once a second forever and prints column 1; any exception, for
			// example once pc is closed below, is printed and ends the loop and with it the
			// thread.
			Thread t1 = new Thread() {

				public void run() {
					try {
						System.out.print("t1 running");
						Connection conn = pc.getConnection();
						while (true) {
							String sql = "select * from ap_param";
							Statement s = conn.createStatement();
							ResultSet rs = s.executeQuery(sql);
							while (rs.next()) {
								System.out.println("t1==" + rs.getString(1));
							}
							// The statement is closed before the sleep and the result set after
							// it; under JDBC, closing a Statement also closes its current
							// ResultSet, so the later rs.close() acts on an already closed set.
							s.close();
							Thread.sleep(1000);
							rs.close();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			};
			// t2 runs the same loop on its own handle from pc, but calls getMetaData and commit on
			// each pass and prints column 2 instead of column 1.
			Thread t2 = new Thread() {

				public void run() {
					try {
						Connection conn = pc.getConnection();
						System.out.print("t2 running");
						while (true) {
							conn.getMetaData();
							conn.commit();

							String sql = "select * from ap_param";

							Statement s = conn.createStatement();
							ResultSet rs = s.executeQuery(sql);
							while (rs.next()) {
								System.out.println("t2==" + rs.getString(2));
							}
							s.close();
							rs.close();
							Thread.sleep(1000);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			};
			// The one-second pause lets t1 take its handle from pc before t2 asks for another one.
			t1.start();
			try {
				Thread.sleep(1000);
			} catch (Exception ex3) {
			}
			t2.start();

			// conn2 and conn3 are two more handles on pc; the == checks below compare object
			// identity, so they show whether pc handed back the same handle object, not whether
			// the physical link is shared (it always is here).
			Connection conn2 = pc.getConnection();
			Connection conn3 = pc.getConnection();
			conn2.close();
			System.out.println("Close connection");
			// Closing pc closes the physical connection behind conn, conn2, conn3 and the handles
			// t1 and t2 are using, so their next database calls can fail.
			pc.close();

			if (conn == conn2) {
				System.out.print("1==2");
			} else {
				System.out.print("1!=2");
			}
			if (conn == conn3) {
				System.out.print("1==3");
			} else {
				System.out.print("1!=3");
			}

			// A second pooled connection from the same source gives t3 and t4 their own physical
			// connection, independent of the now closed pc.
			final OraclePooledConnection opc = (OraclePooledConnection) ocpds.getPooledConnection();
			Thread t3 = new Thread() {

				public void run() {
					try {
						System.out.print("t1 running");
						Connection c1 = opc.getConnection();
						while (true) {
							String sql = "select * from ap_param";
							Statement s = c1.createStatement();
							ResultSet rs = s.executeQuery(sql);
							while (rs.next()) {
								System.out.println("t3==" + rs.getString(1));
							}
							s.close();
							Thread.sleep(1000);
							rs.close();
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			};
			Thread t4 = new Thread() {

				public void run() {
					try {
						Connection c2 = opc.getConnection();
						System.out.print("t2 running");
						while (true) {
							c2.getMetaData();
							c2.commit();

							String sql = "select * from ap_param";

							Statement s = c2.createStatement();
							ResultSet rs = s.executeQuery(sql);
							while (rs.next()) {
								System.out.println("t4==" + rs.getString(2));
							}
							s.close();
							rs.close();
							Thread.sleep(1000);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			};
			// Same one-second stagger as for t1 and t2, so t3 holds its handle before t4 asks opc
			// for one.
			t3.start();
			try {
				Thread.sleep(1000);
			} catch (Exception ex3) {
			}
			t4.start();

			// Keeps the main thread alive; interruptions are ignored and the loop has no exit.
			while (true) {
				try {
					Thread.sleep(1000);
				} catch (Exception ex) {
				}
			}
		} catch (SQLException e) {

		}
	}
  
	/**
	 * Fills a named implicit cache of at most 10 connections, times an eleventh request, returns
	 * some connections and then watches how the active and available counts change over time.
	 */
	public static void maintest2(String[] args) {
		try {
			

			 
			OracleDataSource  ods = new OracleDataSource(); 
			ods.setURL("jdbc:oracle:thin:@10.15.31.65:1521:cust");
			ods.setUser("hlrgw");
			ods.setPassword("<db-password>");
			
			// Caching is switched on and named before createCache below, so the cache is
			// registered under CACHE, the name every later count query passes to the manager.
			ods.setConnectionCachingEnabled(true);;
			ods.setConnectionCacheName("CACHE"); 
			Properties cacheProperties = new Properties();
			// The cache holds 1 to 10 connections and starts with 1; connections are validated,
			// properties are rechecked every 30 seconds, and a request at the limit waits 1 second
			// for a free connection.
			cacheProperties.setProperty("MinLimit",String.valueOf(1));
			cacheProperties.setProperty("MaxLimit",String.valueOf(10));
			cacheProperties.setProperty("InitialLimit",String.valueOf(1));
			cacheProperties.setProperty("PropertyCheckInterval","30");
			cacheProperties.setProperty("ValidateConnection","true");			
			cacheProperties.setProperty("ConnectionWaitTimeout","1");
			
			// The manager comes from a static accessor shared across the process, so the cache
			// created here can be looked up by its name elsewhere through the same manager.
			OracleConnectionCacheManager  cache = OracleConnectionCacheManager.getConnectionCacheManagerInstance();
			
			cache.createCache(ods,cacheProperties);
			Connection[] con = new Connection[10];
			// Ten checkouts match MaxLimit 10, leaving no free connection for the timed request
			// that follows; the null check prints null instead of throwing if the cache returns no
			// connection.
			for(int i=0;i<10;i++) {
				con[i] = ods.getConnection(); 
				System.out.println("Get connection: " + i + ":" + ( con[i] == null ? "null" : con[i].toString()));
			}
			System.out.println("Number of Active Connection :" + cache.getNumberOfActiveConnections("CACHE" ));
			System.out.println("Number of Available Connection :" + cache.getNumberOfAvailableConnections("CACHE" ));
			System.out.println("Get one more connection");
			// With all ten out, this request can wait up to the 1-second ConnectionWaitTimeout, so
			// the printed cost is roughly 1000 ms if it times out, and ac may be null, which the
			// print guards against.
			long  startGetOneMore =System.currentTimeMillis();
			Connection ac = ods.getConnection(); 
			System.out.println("Get one more connection cost:" + (System.currentTimeMillis() - startGetOneMore) +"connection=" + (ac==null?"null":ac.toString()));
			// Returning con[0] frees a slot, so the next timed request is served while a cached
			// connection is available; con[0] is closed again in the loop below, which under JDBC
			// has no further effect.
			con[0].close();
			
			long startCache = System.currentTimeMillis();
			Connection conCache = ods.getConnection();
			System.out.println("Get one more connection in cache cost:" + (System.currentTimeMillis() - startCache));
			conCache.close();
			// Afterwards con[0] to con[4] are back in the cache and con[5] to con[9] stay checked
			// out.
			for(int i=0;i<5;i++) {
				con[i].close();
			}
			long start = System.currentTimeMillis();
			System.out.println("---------------------------------------------------------------------");
			System.out.println("Number of Active Connection :" + cache.getNumberOfActiveConnections("CACHE" ));
			System.out.println("Number of Available Connection :" + cache.getNumberOfAvailableConnections("CACHE" ));
			// Every 5 seconds this queries through all ten handles; the closed first five raise
			// SQLException, which is printed per handle without stopping the pass, and the loop
			// ends the first time either count reads 0.
			for(;;) {
				try {
					for(int i=0;i<10;i++) {
						try {
							String sql = "select * from ap_param";
							Statement s = con[i].createStatement();
							ResultSet rs = s.executeQuery(sql);
							while (rs.next()) {
								System.out.println("t3==" + rs.getString(1));
							}
							rs.close();
							s.close();
						}  catch (SQLException ex4) {
							ex4.printStackTrace();
						}
					}
					System.out.println("Number of Active Connection :" + cache.getNumberOfActiveConnections("CACHE" ));
					System.out.println("Number of Available Connection :" + cache.getNumberOfAvailableConnections("CACHE" ));
					if(cache.getNumberOfAvailableConnections("CACHE" ) == 0) {
						// Elapsed time is whole seconds since start, truncated: 47999 ms prints
						// 47.
						System.out.println("Time to close physical connection with avaiable connection:" +((System.currentTimeMillis() -start)/1000));
						break;
					}
					if(cache.getNumberOfActiveConnections("CACHE" ) == 0) {
						System.out.println("Time to close physical connection with active connection :" +((System.currentTimeMillis() -start)/1000));
						break;
					}
					Thread.sleep(5000);
					
				} catch(Exception ex1) {
					ex1.printStackTrace();
				}
			}
			// Second loop with no exit: prints the available count every 5 seconds and, whenever
			// the active count is 0, calls getMetaData on con[5] to con[9], printing any
			// SQLException each one raises.
			for(;;) {
				try {
					System.out.println(cache.getNumberOfAvailableConnections("CACHE" ));
					if(cache.getNumberOfActiveConnections("CACHE" ) == 0) {
						System.out.println("Time to close physical connection with active connection :" +((System.currentTimeMillis() -start)/1000));
						System.out.println("Number of avaiable connection :" +cache.getNumberOfAvailableConnections("CACHE" ));
						for(int i=5;i<10;i++) {
							try {
								con[i].getMetaData();
							}  catch (SQLException ex4) {
								ex4.printStackTrace();
							}
							
						}
						
					}
					Thread.sleep(5000);
				} catch(InterruptedException ex) {
					
				}
			}

			
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Loads the pool settings, fills and partly returns two pools, prints their cache names and
	 * polls until a cache is empty; any exception from these steps is printed by the final catch.
	 */
	public static void main(String[] str) {
		// t2 repeats the cache experiment on its own data source under cache name CACHE and polls
		// every 5 seconds until that cache reports 0 active and 0 available connections.
		Thread t2 = new Thread() {
			@Override
			public void run() {
				try {
					OracleDataSource  ods2 = new OracleDataSource(); 
					ods2.setURL("jdbc:oracle:thin:@localhost:1521:fpts");
					ods2.setUser("hlrgw");
					ods2.setPassword("<db-password>");
					ods2.setConnectionCachingEnabled(true);;
					ods2.setConnectionCacheName("CACHE");
					Properties cacheProperties2 = new Properties();
					cacheProperties2.setProperty("MinLimit",String.valueOf(1));
					cacheProperties2.setProperty("MaxLimit",String.valueOf(10));
					cacheProperties2.setProperty("InitialLimit",String.valueOf(1));
					// Inactivity and abandoned-connection timeouts, in seconds, give the cache a
					// way to retire idle connections and reclaim checked-out ones, which the exit
					// test below waits for.
					cacheProperties2.setProperty("InactivityTimeout","10");
					cacheProperties2.setProperty("AbandonedConnectionTimeout","40");
					cacheProperties2.setProperty("PropertyCheckInterval","900");
					cacheProperties2.setProperty("ValidateConnection","true");			
					cacheProperties2.setProperty("ConnectionWaitTimeout","1");
					
					OracleConnectionCacheManager  cache2 = OracleConnectionCacheManager.getConnectionCacheManagerInstance();			 
					cache2.createCache(ods2,cacheProperties2); 
					
					Connection[] con2 = new Connection[10];
					for(int i=0;i<10;i++) {
						con2[i] = ods2.getConnection();
						 
						System.out.println("Get connection: " + i + ":" + ( con2[i] == null ? "null" : con2[i].toString()));
					}
					
					for(int i=0;i<5;i++) {
						con2[i].close();
					}
					
					System.out.println("Number of Active Connection in Cach1:" + cache2.getNumberOfActiveConnections("CACHE" ));
					System.out.println("Number of Available Connection in Cach1:" + cache2.getNumberOfAvailableConnections("CACHE" ));
					
					while(true) {
						System.out.println("Number of Active Connection in Cach1:" + cache2.getNumberOfActiveConnections("CACHE" ));
						System.out.println("Number of Available Connection in Cach1:" + cache2.getNumberOfAvailableConnections("CACHE" ));
						
						if(cache2.getNumberOfActiveConnections("CACHE" ) == 0 && cache2.getNumberOfAvailableConnections("CACHE" ) == 0 ) break;
						try {
							Thread.sleep(5000);
						} catch(InterruptedException ex) {
							
						}
					}
					
				} catch (SQLException ex) {
					ex.printStackTrace();
				}
			}
		};
		// t1 is the same experiment under cache name CACHE2, without inactivity or abandoned
		// timeouts and with a 30-second property check.
		Thread t1 = new Thread() {
			@Override
			public void run() {
				try {
					OracleDataSource  ods1 = new OracleDataSource(); 
					ods1.setURL("jdbc:oracle:thin:@localhost:1521:fpts");
					ods1.setUser("hlrgw");
					ods1.setPassword("<db-password>");
					ods1.setConnectionCachingEnabled(true);;
					ods1.setConnectionCacheName("CACHE2");
					Properties cacheProperties1 = new Properties();
					cacheProperties1.setProperty("MinLimit",String.valueOf(1));
					cacheProperties1.setProperty("MaxLimit",String.valueOf(10));
					cacheProperties1.setProperty("InitialLimit",String.valueOf(1));
					cacheProperties1.setProperty("PropertyCheckInterval","30");
					cacheProperties1.setProperty("ValidateConnection","true");			
					cacheProperties1.setProperty("ConnectionWaitTimeout","1");
					
					OracleConnectionCacheManager  cache1 = OracleConnectionCacheManager.getConnectionCacheManagerInstance();			 
					cache1.createCache(ods1,cacheProperties1);
					Connection[] con1 = new Connection[10];
					for(int i=0;i<10;i++) {
						con1[i] = ods1.getConnection();
						System.out.println("Get connection for cache 2: " + i + ":" + (con1[i] == null ? "null" : con1[i].toString()));
					}
					
					for(int i=0;i<5;i++) {
						con1[i].close();
					}
					
					System.out.println("Number of Active Connection in Cach2:" + cache1.getNumberOfActiveConnections("CACHE2" ));
					System.out.println("Number of Available Connection in Cach2:" + cache1.getNumberOfAvailableConnections("CACHE2" ));
					
					while(true) {
						System.out.println("Number of Active Connection in Cach2:" + cache1.getNumberOfActiveConnections("CACHE2" ));
						System.out.println("Number of Available Connection in Cach2:" + cache1.getNumberOfAvailableConnections("CACHE2" ));
						
						// Both counts must be 0 at once for the poll to stop; with only one at 0
						// it keeps sleeping 5 seconds per pass.
						if(cache1.getNumberOfActiveConnections("CACHE2" ) == 0 && cache1.getNumberOfAvailableConnections("CACHE2" ) == 0 ) break;
						try {
							Thread.sleep(5000);
						} catch(InterruptedException ex) {
							
						}
					}

				} catch (SQLException ex) {
					ex.printStackTrace();
				}
			}
		};
		try {
			 // Settings come from conf/ServerConfig.txt under the working directory;
			 // DefaultDatabase and DefaultDatabaseThread each name a Connection.<name> node whose
			 // values configure one pool.
			 Dictionary dic = new Dictionary(System.getProperty("user.dir") + "/conf/ServerConfig.txt");
			 String defaultDatabase = dic.getString("DefaultDatabase" );
			 String defaultDatabaseForThread  = dic.getString("DefaultDatabaseThread"  );
			 Dictionary dicNode = new Dictionary(dic.getNode("Connection." + defaultDatabase));
			 Dictionary dicNodeThread = new Dictionary(dic.getNode("Connection." + defaultDatabaseForThread));
			 OracleConnectionFactory pool = null;
			 OracleConnectionFactory poolThread = null;
			 // Each factory is built in its own try so that one failure doesn't stop the other; a
			 // failed build leaves its variable null, and the first getConnection on it then
			 // throws NullPointerException, which the outer catch prints.
			 try {
				 pool = new OracleConnectionFactory(dicNode,defaultDatabase);
			 } catch(Exception ex1) {
				 ex1.printStackTrace();
			 }
			 try {
				 poolThread = new OracleConnectionFactory(dicNodeThread,defaultDatabaseForThread);
			 } catch(Exception ex1) {
				 ex1.printStackTrace();
			 }
			 
			 Connection[] con1 = new Connection[10];
			 Connection[] con2 = new Connection[10];
			 
			 // Checks out ten connections from pool and returns the first five; what the counts
			 // then show depends on the limits read from the config node.
			 for(int i = 0; i < 10; i++) {
				 con1[i] = pool.getConnection();
				 System.out.println("Get connection for cache 1: " + i + ":" + (con1[i] == null ? "null" : con1[i].toString()));
			 }
			 for(int i = 0; i < 5; i++) {
				 con1[i].close();
			 } 
			 for(int i = 0; i < 10; i++) {
				 con2[i] = poolThread.getConnection();
				 System.out.println("Get connection for cache 2: " + i + ":" + (con2[i] == null ? "null" : con2[i].toString()));
			 }
			 for(int i = 0; i < 5; i++) {
				 con2[i].close();
			 }
			 // Each factory exposes a cache manager; its cache names are joined with xxx after
			 // each name, so names A and B print as AxxxBxxx, and an empty list prints an empty
			 // line.
			 OracleConnectionCacheManager cache = pool.getCacheManager();
			 OracleConnectionCacheManager cacheThread = poolThread.getCacheManager();
			 
			 String[] arrCacheName = cache.getCacheNameList();
			 String[] arrCacheNameThread = cacheThread.getCacheNameList();
			 String str1 = "";
			 for(int i = 0; i < arrCacheName.length; i++) {
				 str1 = str1 + arrCacheName[i] + "xxx";
			 }
			 String str2 = "";
			 for(int i = 0; i < arrCacheNameThread.length; i++) {
				 str2 = str2 + arrCacheNameThread[i] + "xxx";
			 }
			 System.out.println(str1);
			 System.out.println(str2);
			 
			 
			 // Each manager is asked about the other pool's cache name; the loop breaks once
			 // either name shows 0 active and 0 available, otherwise it times one checkout from
			 // poolThread, returns it and sleeps 5 seconds.
			 while(true) {
					System.out.println("Number of Active Connection in Cach1:" + cacheThread.getNumberOfActiveConnections(defaultDatabase));
					System.out.println("Number of Available Connection in Cach1:" + cacheThread.getNumberOfAvailableConnections(defaultDatabase));
					
					if(cacheThread.getNumberOfActiveConnections(defaultDatabase) == 0 && cacheThread.getNumberOfAvailableConnections(defaultDatabase) == 0 ) break;
					System.out.println("Number of Active Connection in Cach Thread:" + cache.getNumberOfActiveConnections(defaultDatabaseForThread));
					System.out.println("Number of Available Connection in Cach Thread:" + cache.getNumberOfAvailableConnections(defaultDatabaseForThread));
					
					if(cache.getNumberOfActiveConnections(defaultDatabaseForThread) == 0 && cache.getNumberOfAvailableConnections(defaultDatabaseForThread) == 0 ) break;
					
					// Elapsed milliseconds for one checkout from poolThread while some of its
					// connections sit in the cache.
					long start = System.currentTimeMillis();
					Connection c = poolThread.getConnection();
					System.out.println("Get connection avaiable in cache take:" + (System.currentTimeMillis() - start));
					c.close();
					try {
						Thread.sleep(5000);
					} catch(InterruptedException ex) {
						
					}
				}
					
			 

			 
			 
			 // Runs only after the poll loop breaks: prints the first config node as Properties,
			 // then shows that a second put on key 1 replaces 1 with 11, so the map prints two
			 // entries, 1=11 and 2=2.
			 Properties p = dicNode.toProperties();
			 System.out.println(p.toString());
			 ConcurrentHashMap hash = new ConcurrentHashMap();
			 hash.put("1","1");
			 hash.put("1","11");
			 hash.put("2","2");
			 hash.get("1");
			 System.out.println(hash.toString());
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		
	}
 
}
