/*
 * Exercises Oracle JDBC connection caching and implicit statement caching against one database
 * service, printing the cache manager's active and idle counts for the cache named "DEPQ". main
 * builds a pool through OracleConnectionFactory from a Properties set, opens and closes ten
 * connections, then loops forever taking and returning one connection each second. mainMain drives
 * OracleDataSource and OracleConnectionCacheManager directly: it creates the cache, runs a query
 * through doSQL, and borrows connections with attribute Properties. It then closes that data
 * source and builds a second cache under the same name on a new data source with implicit
 * statement caching turned on.
 */
package com.zenrador.test.database;

import com.zenrador.database.OracleConnectionFactory;
import com.zenrador.database.oracle.FptOracleConnectionWrapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.pool.OracleConnectionCacheManager;
import oracle.jdbc.pool.OracleDataSource;

public class TestStatementCache2 {
	
	public static void main(String[] args) {
		try {
			long start = System.currentTimeMillis();
			//prepare connection attribute
			Properties cacheProps = new Properties();
			cacheProps.setProperty("Url", "jdbc:oracle:thin:@localhost:1521:fpts");
			cacheProps.setProperty("UserName", "gateway");
			cacheProps.setProperty("Password", "PASSWORD");
			// The pool starts with one connection, keeps at least five and may grow to twenty, and
			// MaxStatementsLimit gives each connection a statement cache of 50 entries.
			cacheProps.put("InitialLimit", "1");
			cacheProps.put("MinLimit", "5");
			cacheProps.put("MaxLimit", "20");
			cacheProps.put("InactivityTimeout", "10");
			cacheProps.put("MaxStatementsLimit","50");
			cacheProps.put("PropertyCheckInterval","10");
			cacheProps.put("LowerThresholdLimit", "9");
			
			//build the DataSource object
			OracleDataSource odss = new OracleDataSource();;
			odss.setDriverType("thin");
			odss.setServerName("localhost");
			odss.setPortNumber(1521);
			odss.setServiceName("fpts");
			odss.setUser("gateway");
			odss.setPassword("PASSWORD");
			odss.setConnectionCachingEnabled(true);
			odss.setImplicitCachingEnabled(true);
			odss.setConnectionCacheName("DEPQ");
			// The factory gets cacheProps and the name "DEPQ", and the counts printed below are
			// read from the manager by that same name, so the two strings must match for the
			// numbers to describe this pool.
			OracleConnectionFactory ocf=new OracleConnectionFactory(cacheProps, "DEPQ");
			//get the ConnectionCache manager instance
			OracleConnectionCacheManager cache = OracleConnectionCacheManager.getConnectionCacheManagerInstance();
			Connection[] conx=new Connection[10];
			// All ten connections are held at once before any is closed, so ten must be open at
			// the same time, which is above MinLimit 5 and within MaxLimit 20.
			for(int i=0;i<10;i++){
				conx[i]=ocf.getConnection();
			}
			for(int i=0;i<10;i++){
				conx[i].close();
			}
			
			boolean b=true;
			// b is never set to false, so each pass borrows one connection, prints the counts
			// while it is held, returns it and sleeps one second until the process is stopped or
			// an exception leaves the loop.
			while(b){
				FptOracleConnectionWrapper connection=ocf.getConnection();
				System.out.println("Connection cache :active/idle=" + cache.getNumberOfActiveConnections("DEPQ")+"/"+cache.getNumberOfAvailableConnections("DEPQ"));
				// The connection goes back through ocf.close, the counterpart of the factory's
				// getConnection, rather than through its own close.
				ocf.close(connection);
				Thread.sleep(1000);
			}
		}
		catch (Exception e) {
			// This catch also takes the InterruptedException that Thread.sleep can throw, and it
			// ends main after printing the trace.
			e.printStackTrace();
		}
	}

	public static void mainMain(String[] args) {
		try {
			  long start=System.currentTimeMillis(); OracleDataSource ods = new
			  OracleDataSource(); ods.setDriverType("thin");
			  ods.setServerName("localhost"); ods.setPortNumber(1521);
			  ods.setServiceName("fpts"); ods.setUser("gateway");
			  ods.setPassword("PASSWORD");
			  ods.setConnectionCachingEnabled(true);
			  /*
				 * populate the properties object with connection cache
				 * configuration attributes
				 */
			Properties cacheProps = new Properties();
			cacheProps.put("InitialLimit", "1");
			cacheProps.put("MinLimit", "5");
			cacheProps.put("MaxLimit", "20");
			cacheProps.put("InactivityTimeout", "10");
			cacheProps.put("MaxStatementsLimit",	"50");
			cacheProps.put("PropertyCheckInterval","10");
			// LowerThresholdLimit here is 2, not the 9 used in main, and cacheProps is reused
			// later for the second cache created on odss.
			cacheProps.put("LowerThresholdLimit", "2");
			
			//specify the connection cache name to make it available
			ods.setConnectionCacheName("DEPQ");
			
			//get the ConnectionCache manager instance
			OracleConnectionCacheManager cache = OracleConnectionCacheManager
					.getConnectionCacheManagerInstance();
			
			//create the cache
			cache.createCache(ods, cacheProps);
			System.out.println("DataSource getImplicitCachingEnabled: "+ods.getImplicitCachingEnabled());	
			// Each doSQL call borrows one connection and returns it before the next call starts,
			// so the five calls run one after another.
			for(int i=0;i<5;i++){ doSQL(ods);}
			
			System.out.println("Connection cache:active/idle="
			+ cache.getNumberOfActiveConnections("DEPQ")+"/"+cache.getNumberOfAvailableConnections("DEPQ"));
			System.out.println("Connection properties:"+ods.getConnectionProperties());
			System.out.println("Connection cache properties:"+ods.getConnectionCacheProperties());
			// pc is the attribute set used for the five borrowed connections, for conSpecial and
			// for the final loop, while pc2 is used only for conSpecial2.
			Properties pc=new Properties();
			pc.setProperty("key", "UpdateMcSub");
			pc.setProperty("notkey", "DEPQ");
			Properties pc2=new Properties();
			pc2.setProperty("abc", "UpdateCustomer");
			Connection[] conn=new Connection[5];
			// All five connections stay open through the sleep, so the count printed next is taken
			// while five of them are active.
			for(int i=0;i<5;i++){
				System.out.println("get Connection "+i);conn[i]=ods.getConnection(pc);
			}
			
			
			Thread.sleep(100);
			System.out.println("Connection cache:active/idle="	+ cache.getNumberOfActiveConnections("DEPQ")+"/"+cache.getNumberOfAvailableConnections("DEPQ"));
			for(int i=0;i<5;i++){
				System.out.println("Connection "+i+" close");conn[i].close();
			}
			
			
			System.out.println("Connection cache:active/idle="	+ cache.getNumberOfActiveConnections("DEPQ")+"/"+cache.getNumberOfAvailableConnections("DEPQ"));
			
			
			// The first data source is closed before a second one is built with the same cache
			// name and the same cacheProps.
			ods.close();
			
			OracleDataSource odss=new OracleDataSource();
			odss.setDriverType("thin");
			odss.setServerName("localhost");
			odss.setPortNumber(1521);
			odss.setServiceName("fpts");
			odss.setUser("gateway");
			odss.setPassword("PASSWORD");
			odss.setConnectionCachingEnabled(true);
			// Unlike ods, odss turns on implicit statement caching, so statements closed on its
			// connections can go back into each connection's statement cache.
			odss.setImplicitCachingEnabled(true);
			odss.setConnectionCacheName("DEPQ");
			cache.createCache(odss, cacheProps);
			Connection[] conx=new Connection[10];
			for(int i=0;i<10;i++){
				conx[i]=odss.getConnection();
			}
			for(int i=0;i<10;i++){
				conx[i].close();
			}
			
			
			boolean b=true;
			while(b){
				OracleConnection con= (OracleConnection) odss.getConnection();
				System.out.println("Connection cache :active/idle="	+ cache.getNumberOfActiveConnections("DEPQ")+"/"+cache.getNumberOfAvailableConnections("DEPQ"));
				con.close();
				Thread.sleep(1000);
			}
			
			
			
			
			OracleConnection conNormal = (OracleConnection) odss.getConnection();
			System.out.println("con normal properties:"+conNormal.getConnectionAttributes()+conNormal);
			conNormal.close();
			conNormal = (OracleConnection) odss.getConnection();
			System.out.println("con normal properties:"+conNormal.getConnectionAttributes()+conNormal);
			conNormal.close();
			
			System.out.println("Connection cache before conSpecial:active/idle="+ cache.getNumberOfActiveConnections("DEPQ")+"/"+cache.getNumberOfAvailableConnections("DEPQ"));
			OracleConnection conSpecial = (OracleConnection) odss.getConnection(pc);
			// applyConnectionAttributes tags the connection with pc, so when it is closed it
			// returns to the cache carrying those attributes for later getConnection(pc) requests.
			conSpecial.applyConnectionAttributes(pc);
			System.out.println("conSpecial properties:"+conSpecial.getConnectionAttributes()+conSpecial);
			conSpecial.close();
			
			System.out.println("Connection cache before conNotSpecial:active/idle=" + cache.getNumberOfActiveConnections("DEPQ")+"/"+cache.getNumberOfAvailableConnections("DEPQ"));
			// pnc holds only the "notkey" entry of pc, which is a subset of the attributes applied
			// to conSpecial.
			Properties pnc=new Properties();pnc.setProperty("notkey", "DEPQ");
			OracleConnection conNotSpecial = (OracleConnection) odss.getConnection(pnc);
			System.out.println("conNotSpecial properties:"+conSpecial.getConnectionAttributes()+conSpecial);
			conSpecial.close();
			
			
			System.out.println("Connection cache before conSpecial2:active/idle="+ cache.getNumberOfActiveConnections("DEPQ")+"/"+cache.getNumberOfAvailableConnections("DEPQ"));
			// The attributes are printed before applyConnectionAttributes runs, so the printout
			// shows what the cache handed back for pc2.
			OracleConnection conSpecial2 = (OracleConnection) odss.getConnection(pc2);
			System.out.println("conSpecial2 properties:"+conSpecial2.getConnectionAttributes()+conSpecial2);
			conSpecial2.applyConnectionAttributes(pc2);
			conSpecial2.close();
			
			System.out.println("Connection cache:active/idle="+ cache.getNumberOfActiveConnections("DEPQ")+"/"+cache.getNumberOfAvailableConnections("DEPQ"));
			// Each pass borrows with pc and closes at once, so each print is taken while exactly
			// one connection from this loop is active.
			for (int i=0;i<5;i++){
				conn[i]=odss.getConnection(pc);
				System.out.println("Connection cache FOR:active/idle="+ cache.getNumberOfActiveConnections("DEPQ")+"/"+cache.getNumberOfAvailableConnections("DEPQ"));
				conn[i].close();
			}
			
			System.out.println("Connection cache:active/idle="+ cache.getNumberOfActiveConnections("DEPQ")+"/"+cache.getNumberOfAvailableConnections("DEPQ"));
			
			// Cost is the milliseconds elapsed since start, which was taken at the top of
			// mainMain.
			long end=System.currentTimeMillis();
			System.out.println("Cost="+(end-start));			
		}
		catch (SQLException e) {
			e.printStackTrace();
		} 
		catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Borrows one connection from ods, prints its implicit-caching flag, its statement cache size
	 * and the prepared statement, and then prints every user name from all_users. The finally
	 * block closes the result set, then the statement, and closes the connection together with the
	 * statement.
	 */
	private static void doSQL(OracleDataSource ods) throws SQLException
	{
		String SQL = "select username from all_users";
		OracleConnection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;

		try
		{
			conn = (OracleConnection)ods.getConnection();
			System.out.println("Connection:"+ conn);
			System.out.println("Connection getImplicitCachingEnabled:"+ conn.getImplicitCachingEnabled());
			System.out.println("Connection getStatementCacheSize:"+conn.getStatementCacheSize());
			// When implicit caching is on, closing ps can return it to this physical connection's
			// statement cache, so printing ps on each call shows whether the same object comes
			// back.
			ps = conn.prepareStatement(SQL);
			System.out.println("PreparedStatement:"+ps);
			rs = ps.executeQuery();
			while (rs.next()) {
				String owner = rs.getString(1);
				System.out.println(owner);
			}
		} finally {
			if (rs != null)
			{
				rs.close();
			}
			if (ps != null)
			{
				ps.close();
				conn.close();
			}

		}
	}
}
