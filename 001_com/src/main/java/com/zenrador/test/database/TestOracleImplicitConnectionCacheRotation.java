/*
 * Creates a connection cache named "DEPQ" for an Oracle data source through the cache manager,
 * with limits of Initial 1, Min 3 and Max 20. It borrows 20 connections at once and closes them.
 * It then loops once per second, borrowing a connection, running a query on ap_param, and printing
 * the active and idle counts with the elapsed seconds. Any exception ends the run with a stack
 * trace.
 */
package com.zenrador.test.database;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Properties;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.pool.OracleConnectionCacheManager;
import oracle.jdbc.pool.OracleDataSource;

public class TestOracleImplicitConnectionCacheRotation {
	
    public static void main (String args []){
    	 try{
    		 // These limits take effect through createCache below, not through the data source
    		 // setters.
    		 Properties cacheProps = new Properties();
    		 cacheProps.setProperty("Url","jdbc:oracle:thin:@localhost:1521:appdb");
    		 cacheProps.setProperty("UserName", "gateway");
    		 cacheProps.setProperty("Password", "YOUR_PASSWORD");
    		 cacheProps.put("InitialLimit", "1");
    		 cacheProps.put("MinLimit", "3" );
    		 cacheProps.put("MaxLimit", "20");
    		 cacheProps.put("InactivityTimeout", "30");
    		 cacheProps.put("PropertyCheckInterval", "120");			 
    		 cacheProps.put("AbandonedConnectionTimeout", "300");
    		 
    		 // Create an OracleDataSource instance and set properties
    		 OracleDataSource odss = new OracleDataSource();
    		 odss.setURL("jdbc:oracle:thin:@localhost:1521:appdb");
    		 odss.setUser("gateway");
    		 odss.setPassword("YOUR_PASSWORD");
			 odss.setConnectionCachingEnabled(true);
			 odss.setImplicitCachingEnabled(true);
			 // "DEPQ" ties the data source to the cache created next and is the key for the counts
			 // printed in the loop.
			 odss.setConnectionCacheName("DEPQ");
			 			 
			 OracleConnectionCacheManager cache = OracleConnectionCacheManager.getConnectionCacheManagerInstance();			
			 cache.createCache (odss, cacheProps);   
			
			 // Twenty matches MaxLimit, so all twenty are borrowed at once before any is closed.
			 Connection[] conx = new Connection[20];			 
			 for (int i=0; i<20; i++){		
				conx[i] = odss.getConnection();
			 }
			 
			 for (int i=0; i<20; i++){		
				 conx[i].close();
			}
			 
			 // b is never set to false, so only an exception or stopping the process ends the
			 // loop.
			 boolean b = true;
			 long st = System.currentTimeMillis();
			 while (b ){
				 OracleConnection con = (OracleConnection )odss.getConnection();
				 java.sql.Statement stmt = con.createStatement();
				 stmt.execute ("select * from ap_param");			     
				 System.out.println("Connection cache :active/idle="+cache.getNumberOfActiveConnections("DEPQ")+"/"+cache.getNumberOfAvailableConnections("DEPQ"));
				 // Elapsed time uses integer division to whole seconds, so 2500 ms prints as 2s.
				 System.out.println("Run "+((System.currentTimeMillis()-st) / 1000)+"s");
			     // The connection is closed after the counts are printed, so the printed active
			     // count includes it.
			     con.close();
			     Thread.sleep(1000l);
			 }
    	 }catch(Exception e){
    		 e.printStackTrace();
    	 }
    }
}
