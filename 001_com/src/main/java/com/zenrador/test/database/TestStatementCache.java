/*
 * Times 100000 prepare, execute and close cycles of the same query on two direct driver
 * connections and prints each elapsed time in ms. The first connection has implicit statement
 * caching on with a cache size of 100; the second has caching off. A missing driver class or an
 * SQL error is printed.
 */
package com.zenrador.test.database;

import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.jdbc.OracleConnection;

public class TestStatementCache {
	
	public static void main(String args[]){
		try {
		    // Create a Connection
		    Class.forName("oracle.jdbc.OracleDriver");
		    OracleConnection connection = (OracleConnection)DriverManager.getConnection("jdbc:oracle:thin:@db-server.example:1521:appdb", "gateway", "YOUR_PASSWORD");
		    OracleConnection connection2 = (OracleConnection)DriverManager.getConnection("jdbc:oracle:thin:@db-server.example:1521:appdb", "gateway", "YOUR_PASSWORD");

		    // These print the first connection's caching settings before they are changed.
		    System.out.println("Connection1 statement cache:"+connection.getImplicitCachingEnabled());
		    System.out.println("Connection1 statement cache size:"+connection.getStatementCacheSize());
		    // Set the cache size and enable implicit caching.
		    connection.setImplicitCachingEnabled(true);
		    connection.setStatementCacheSize(100);
		    connection2.setImplicitCachingEnabled(false);
		    // An untimed prepare and close first, so under implicit caching the statement is
		    // already cached when timing starts.
		    PreparedStatement ps = connection.prepareStatement ("select * from ap_param");
		    ps.close();
		    long startCache = System.currentTimeMillis();
		    for (int i =0; i < 100000; i++){
		    	PreparedStatement p = connection.prepareStatement ("select * from ap_param");  
		    	p.execute();
		    	p.close();
		    }
		    
		    long endCache = System.currentTimeMillis();
		    System.out.println("Cost statement cache:"+(endCache-startCache)+"(ms)");

		    // An untimed prepare on connection2 mirrors the warm-up above, so both timings start
		    // after one earlier prepare.
		    connection2.prepareStatement("select * from ap_param");

		    long start = System.currentTimeMillis();
		    // The same loop with caching off, so each prepareStatement creates a new statement
		    // instead of reusing a cached one.
		    for (int i =0; i < 100000; i++){
		    	PreparedStatement p = connection2.prepareStatement ("select * from ap_param");  
		    	p.execute();
		    	p.close();
		    }
		    long end = System.currentTimeMillis();
		    System.out.println("Cost not use statement cache:"+(end-start)+"(ms)");
		    
		   
		  } catch (ClassNotFoundException e) {
			  e.printStackTrace();
		  } catch (SQLException e) {
			 e.printStackTrace();
		   }
	}
}
