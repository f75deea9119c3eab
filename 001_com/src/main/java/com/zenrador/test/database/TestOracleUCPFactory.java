/*
 * Reads user.dir/conf/ServerConfig.txt with a Dictionary and takes the connection node named by
 * DefaultDatabase. It builds an OracleUniversalConnectionFactory from that node, borrows ten
 * connections, closes them and prints the pool statistics. It then loops once per second: it
 * borrows a connection, queries ap_param, returns the connection, and prints the statistics with
 * the elapsed seconds. Any exception is printed and the process exits with status 1.
 */
package com.zenrador.test.database;

import com.zenrador.database.oracle.OracleUniversalConnectionFactory;
import com.vellanix.dictionary.Dictionary;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.ucp.UniversalConnectionPool;
import oracle.ucp.UniversalConnectionPoolStatistics;
import oracle.ucp.jdbc.PoolDataSource;

public class TestOracleUCPFactory {
	public static void main(String[] args) {
		try{
			Dictionary dic = new Dictionary(System.getProperty("user.dir")+"/conf/ServerConfig.txt");
			String defaultDatabase = dic.getString("DefaultDatabase");
			String defaultDatabaseForThread = dic.getString("DefaultDatabaseThread");
			// The node path is "Connection." plus the configured name; for example, a
			// DefaultDatabase of main reads node Connection.main.
			Dictionary dicNode = new Dictionary(dic.getNode("Connection."+ defaultDatabase));
			// The thread database node is read the same way, keyed by DefaultDatabaseThread.
			Dictionary dicNode1 = new Dictionary(dic.getNode("Connection."+ defaultDatabaseForThread));
			OracleUniversalConnectionFactory pool = null;
			OracleUniversalConnectionFactory poolThread = null;
			
			// If construction fails, the error is printed and pool stays null. The first
			// getConnection below then throws a NullPointerException, which the outer handler
			// catches before exiting with status 1.
			try {
				 pool = new OracleUniversalConnectionFactory(dicNode,defaultDatabase);
			} catch (Exception ex1) {
				ex1.printStackTrace();
			}
			
			Connection con1[] = new Connection[10];
			for (int i = 0; i< 10; i++){
				con1[i]= pool.getConnection();
				// The null check only guards the printout; a null entry would still fail at close
				// below.
				System.out.println("Get connection for cache 1: "+i+":"+(con1[i] == null ? "null" : con1[i].toString()));
			}
			for (int i = 0; i< 10; i++){
				con1[i].close();
			}
			
			
	        System.out.println("===================");
	        // The pool is looked up in the factory's manager by the factory's pool name and paired
	        // with its PoolDataSource.
	        statistic(pool.getConnectionPoolManager().getConnectionPool(pool.getPoolName()),pool.getPoolDataSource());
	        
	        // Loop to demonstrate underlying connection usage
	      	long start = System.currentTimeMillis();
		      while (true){
		    	  Connection con = pool.getConnection();
				  Statement stmt = con.createStatement();
				  stmt.execute("select * from ap_param");
				  stmt.close();
				  con.close();
				  // The pool is looked up again on each pass, so every snapshot is read fresh
				  // after the connection is returned.
				  statistic(pool.getConnectionPoolManager().getConnectionPool(pool.getPoolName()),pool.getPoolDataSource());
				  System.out.println("Run "+((System.currentTimeMillis()-start) / 1000)+"s");
				  Thread.sleep(1000l);
			  }
		} catch (Exception e) {
			e.printStackTrace();
			// Exit status 1 stops the JVM, including any pool threads.
			System.exit(1);
		}
	}
	
	/**
	 * Prints the data source's available and borrowed counts, then fields from one getStatistics
	 * snapshot; a SQLException propagates to main's handler.
	 */
	public static void statistic(UniversalConnectionPool pool,PoolDataSource pds) throws SQLException{
		System.out.println("pds.getAvailableConnectionsCount():" + pds.getAvailableConnectionsCount());
		int i = pds.getAvailableConnectionsCount();
        System.out.println("pds.getBorrowedConnectionsCount():" + pds.getBorrowedConnectionsCount());
      	
        
        UniversalConnectionPoolStatistics statistic  = pool.getStatistics();
        
        System.out.println("statistic.getAbandonedConnectionsCount():" + statistic.getAbandonedConnectionsCount());
        System.out.println("statistic.getAvailableConnectionsCount():" + statistic.getAvailableConnectionsCount());
        System.out.println("statistic.getAverageBorrowedConnectionsCount():" + statistic.getAverageBorrowedConnectionsCount());
        System.out.println("statistic.getAbandonedConnectionsCount():" + statistic.getAbandonedConnectionsCount());
        System.out.println("statistic.getBorrowedConnectionsCount():" + statistic.getBorrowedConnectionsCount());
        System.out.println("statistic.getConnectionsClosedCount():" + statistic.getConnectionsClosedCount());
        System.out.println("statistic.getConnectionsCreatedCount():" + statistic.getConnectionsCreatedCount());
        System.out.println("statistic.getCumulativeConnectionBorrowedCount():" + statistic.getCumulativeConnectionBorrowedCount());
        System.out.println("statistic.getRemainingPoolCapacityCount():" + statistic.getRemainingPoolCapacityCount());
        System.out.println("pds.getMaxPoolSize():" + pds.getMaxPoolSize());
        System.out.println("statistic.getAvailableConnectionsCount():" + statistic.getAvailableConnectionsCount());
        System.out.println("statistic.getTotalConnectionsCount():" + statistic.getTotalConnectionsCount());
	}
}
