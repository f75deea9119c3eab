package com.zenrador.test.database;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Random;

import oracle.ucp.UniversalConnectionPool;
import oracle.ucp.UniversalConnectionPoolStatistics;
import oracle.ucp.admin.UniversalConnectionPoolManager;
import oracle.ucp.admin.UniversalConnectionPoolManagerImpl;
import oracle.ucp.jdbc.PoolDataSource;
import oracle.ucp.jdbc.PoolDataSourceFactory;

public class TestOracleUCPConnectionPool {
	static PoolDataSource pds = null;
	static UniversalConnectionPool pool = null;
	
	public static void main(String[] args) {
		try{
			TestOracleUCPConnectionPool test = new TestOracleUCPConnectionPool();
			
			// get an instance of the cache manager
	        UniversalConnectionPoolManager mgr = oracle.ucp.admin.UniversalConnectionPoolManagerImpl.getUniversalConnectionPoolManager();

		    // use class oracle.ucp.jdbc.PoolDataSourceFactory to obtain a PoolDataSource
		    // connection factory using factory method getPoolDataSource()
		    pds = PoolDataSourceFactory.getPoolDataSource();
		    pds.setConnectionPoolName("DEPQ");
	        pds.setConnectionFactoryClassName("oracle.jdbc.pool.OracleDataSource");
	        pds.setURL("jdbc:oracle:thin:@db-server.example:1521:appdb");
	        pds.setUser("gateway");
	        pds.setPassword("YOUR_PASSWORD");
	        for (int i = 0; i < 10; i++){
	        	System.out.println("=====");
	        	Thread.sleep(1000l);
		    }
	        
	        pds.setInitialPoolSize(1);            
	        mgr.createConnectionPool((oracle.ucp.UniversalConnectionPoolAdapter) pds);
	        pool  = mgr.getConnectionPool("DEPQ");
			for (int i = 0; i < 10; i++){
				System.out.println("===========");
				Thread.sleep(1000l);
			}
	        
	        // set Pool Size
	     // after that, the pool will create "minPoolSize" number of connections in it
	        pds.setMinPoolSize(3);
	        pds.setMaxPoolSize(20);
	        /*
	         * set timeoutCheckInterval (in seconds)
	         * interval between consecutive database connection pool sweeps. In each sweep 
	         * all the connections in the pool are inspected for various timeouts.
	         */
	        pds.setAbandonedConnectionTimeout(300);  // abandon a Borrowed connection that has not been used for at least 300 seconds. 
	        pds.setInactiveConnectionTimeout(30); // if the timeout value in seconds is reached no operation was performed on such a connection the connection will be closed and removed from the pool
	        /*
	         * time-out Limits
	         * Various types of timeout can be set for the connections in the pool. Depending on the state the connection is in
	         * (Available for use, Borrowed, or Attempted to borrow) different defaults are used and one of the methods of the connection pool
	         * can be used to modify them. Usually the defaults are sufficient, however there is a connection time-out limit Abandoned Connection Timeout that specifies
	         * when the connection is considered as lost and is used by a terminated thread. (0 = do not remove abandoned connections), and inactivity time-out Inactive Connection Timeout.
	         */
	        pds.setConnectionWaitTimeout(1);
	        pds.setTimeoutCheckInterval(40);
	        pds.setLoginTimeout(300);
	        pds.setValidateConnectionOnBorrow(true);
	        // The returned value is not used.
	        pds.getConnectionFactoryProperties();
	        for(int i = 0; i < 10; i++){
				System.out.println("++++++++++++++++");
			    Thread.sleep(1000l);
			}        
	        
	       
	        System.out.println("==========================================");
	        statistic(pool,pds);
	        // This array is never filled; the 20 slots match MaxPoolSize.
	        Connection cons[] = new Connection[20];

	        System.out.println("===================");
	        statistic(pool,pds);
	        // Loop to demonstrate underlying connection usage
	        for (int i=0; i<10; i++){
	        	Thread t = new Thread(test.run);
	        	t.start();
	        }
	        long start = System.currentTimeMillis();
		      // Never ends; only an exception leaves the loop, and the catch then exits the JVM,
		      // stopping the worker threads too.
		      while (true){
		    	  Connection con = pds.getConnection();
				  Statement stmt = con.createStatement();
				  stmt.execute("select * from ap_param");
				  stmt.close();
				  con.close();
				  statistic(pool,pds);
				  System.out.println("Run "+((System.currentTimeMillis()-start) / 1000)+"s");
				  Thread.sleep(1000l);
			  }
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
	/**
	 * Each worker loops forever, borrowing and returning one connection with a random 0 to 199 ms
	 * pause; an interrupt or SQL error ends only that worker, the error printed.
	 */
	public Runnable run = new Runnable(){
		public void run() {
			long st = System.currentTimeMillis();
			try{
			 while(true){
				 Connection con = pds.getConnection();
				 try{
				 Statement stmt = con.createStatement();
				 stmt.execute("select * from ap_param");
				 stmt.close();
				 }finally{
				 con.close();
				 }
				 Thread.sleep(new Random().nextInt(200));
			 }
			}catch (InterruptedException | SQLException exception) {
				exception.printStackTrace();
			     }
		}
	}; 
	
	/**
	 * Prints the data source counts and then a pool statistics snapshot; the two are read at
	 * different moments, so under concurrent load they may disagree.
	 */
	public static void statistic(UniversalConnectionPool pool,PoolDataSource pds) throws SQLException{
		System.out.println("pds.getAvailableConnectionsCount():" + pds.getAvailableConnectionsCount());
		// The value is not used.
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
