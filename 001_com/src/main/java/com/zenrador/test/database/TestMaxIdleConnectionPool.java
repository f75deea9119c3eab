/*
 * Starts one background thread that sets up an Oracle data source with connection and statement
 * caching, plus a separate OracleConnectionFactory built from its own property set (MaxLimit 20,
 * MaxIdle 5). The thread borrows ten connections from the factory, prints the factory cache's
 * active and available counts, closes all ten and prints the counts again. It then loops once per
 * second: it borrows a connection from the data source, runs a one-row query, closes it and prints
 * the factory cache counts. The loop ends when both counts read zero. Any exception ends the
 * thread with a stack trace.
 */
package com.zenrador.test.database;

import com.zenrador.database.OracleConnectionFactory;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.util.Properties;

import oracle.jdbc.pool.OracleDataSource;

public class TestMaxIdleConnectionPool {

	public static void main(String args[]) {

		// main only starts this thread and returns, so all the work below runs on thread1.
		Thread thread1 = new Thread() {
			public void run() {
				try {
					OracleDataSource ods = new oracle.jdbc.pool.OracleDataSource();
					ods.setURL("jdbc:oracle:thin:@db-server.example:1521:appdb");
					ods.setUser("gateway");
					ods.setPassword("YOUR_PASSWORD");

					//set enable caching for this datasource
					ods.setConnectionCachingEnabled(true);
					//set the cache name for this datasource
					ods.setConnectionCacheName("CACHE");

					// enable statement caching.
					ods.setImplicitCachingEnabled(true);

					// Properties holds strings, so numeric limits go through String.valueOf or are
					// written as string literals.
					Properties cacheProperties = new Properties();
					cacheProperties.setProperty("Url", "jdbc:oracle:thin:@db-server.example:1521:appdb");
					cacheProperties.setProperty("UserName", "gateway");
					cacheProperties.setProperty("Password", "YOUR_PASSWORD");
					cacheProperties.setProperty("MinLimit", String.valueOf(1));
					cacheProperties.setProperty("MaxLimit", String.valueOf(20));
					cacheProperties.setProperty("InitialLimit", String.valueOf(1));
					cacheProperties.setProperty("InactivityTimeout", "20");
					cacheProperties.setProperty("AbandonedConnectionTimeout", "40");
					cacheProperties.setProperty("PropertyCheckInterval", "900");
					cacheProperties.setProperty("ValidateConnection", "true");
					cacheProperties.setProperty("ConnectionWaitTimeout", "1");
					cacheProperties.setProperty("UseLIFO", "true");
					cacheProperties.setProperty("MaxIdle", "5");

					// The factory is built only from cacheProperties; ods is not passed to it.
					OracleConnectionFactory factory = new OracleConnectionFactory(cacheProperties);
					Connection cons[] = new Connection[10];
					for (int i = 0; i < 10; i++) {
						Properties p = new Properties();
						p.setProperty("UseLIFO", "true");
						// All ten stay open together, so the counts printed next are taken while
						// ten connections are borrowed.
						cons[i] = factory.getConnection();
						System.out.println(cons[i]);
					}
					System.out.println("Number of Active Connection in Cach1:" + factory.getCacheManager().getNumberOfActiveConnections(factory.getCacheName()));
					System.out.println("Number of Available Connection in Cach1:" + factory.getCacheManager().getNumberOfAvailableConnections(factory.getCacheName()));

					// The second pair of counts is read only after every one of the ten has been
					// closed.
					for (int i = 0; i < 10; i++) {
						cons[i].close();
					}
					System.out.println("Number of Active Connection in Cach1:" + factory.getCacheManager().getNumberOfActiveConnections(factory.getCacheName()));
					System.out.println("Number of Available Connection in Cach1:" + factory.getCacheManager().getNumberOfAvailableConnections(factory.getCacheName()));
					int priority = Integer.MAX_VALUE;
					int miPoolMaxIdle = 5;

					// Loop to demonstrate underlying connection usage
					
					while (true) {
						Properties p = new Properties();
						p.setProperty("UseLIFO", "true");
						// This connection comes from ods, while the counts printed below come from
						// the factory's cache manager.
						Connection con = ods.getConnection();

						// Get some meta data from the connection
						DatabaseMetaData dbmd = con.getMetaData();
						System.out.println("The JDBC driver version is "
								+ dbmd.getDriverVersion());

						// Create a simple PreparedStatement
						PreparedStatement ps = con
								.prepareStatement("select 1 from dual");

						// Execute the query
						System.out.println(ps.executeQuery());
						// The statement is closed before its connection, so each pass leaves
						// nothing open.
						ps.close();
						con.close();
						System.out.println("Number of Active Connection in Cach1:" + factory.getCacheManager().getNumberOfActiveConnections(factory.getCacheName()));
						System.out.println("Number of Available Connection in Cach1:" + factory.getCacheManager().getNumberOfAvailableConnections(factory.getCacheName()));
						// The loop exits only when the active and available counts are both zero;
						// otherwise it pauses one second and repeats.
						if (factory.getCacheManager().getNumberOfActiveConnections(factory.getCacheName()) == 0 && factory.getCacheManager().getNumberOfAvailableConnections(factory.getCacheName()) == 0) {
							break;
						}
						try {
					      	// An interrupt is swallowed, so it only cuts one pause short and the
					      	// loop keeps going.
					      	Thread.sleep(1000);
					    } catch (InterruptedException exception) {
					      
					    }
					}

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};
		thread1.start();
	}

}
