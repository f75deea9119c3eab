/*
 * DefaultManager starts a thread-managing server from a config dictionary and supplies database
 * resources to the processors it manages. The constructor loads the config and requires AppName.
 * It then runs init, which redirects stdout and stderr to an error log, sets the action and alert
 * logs, the resource dir and the default time zone, and builds one connection pool per database
 * node unless DatabaseExist is N. Only after init does it open the server socket, start
 * ThreadServer, join the cluster and start ThreadController. As the ProcessorListener, it gives
 * each processor a table-backed log and authenticator, and a connection from the default pool.
 * Parameters are read and written directly on config nodes.
 */
package com.vellanix.thread;

import com.zenrador.database.OracleConnectionFactory;
import com.vellanix.dictionary.Dictionary;
import com.vellanix.dictionary.DictionaryNode;
import com.vellanix.util.AppException;
import com.vellanix.util.DBTableAuthenticator;
import com.vellanix.util.DBTableLogUtil;
import com.vellanix.util.Global;
import com.vellanix.util.LogOutputStream;
import com.vellanix.util.StringUtil;

import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.sql.Connection;
import java.util.Hashtable;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.Vector;

public class DefaultManager extends ThreadManager implements ProcessorListener{
	//connection pools keyed by database node name
	private Hashtable<String,OracleConnectionFactory>  hashPool = new Hashtable<String,OracleConnectionFactory>();

	private Dictionary config = new Dictionary();
	private String mstrAppName;
	private String DefaultDatabase = "";
		
	/** Constructor */
	public DefaultManager() throws Exception{
		// Replaces the empty dictionary from the field initializer, so every later lookup reads
		// this file.
		config = new Dictionary("resource/com/vellanix/thread/ServerConfig.txt");
		String strAppName=StringUtil.nvl(config.getString("AppName"), "");		
		if ( strAppName.equals("")){
			throw new Exception("AppName is not specidied in config file");
		}
		setAppName(strAppName);			
		init();
		
		// Used when PortID is missing or not an integer, since parseInt then throws and the
		// exception is swallowed.
		int iPort = 8338;
		try {
			iPort = Integer.parseInt(config.getString("PortID"));
		} catch (Exception e) {
		}
		// Binding fails if the port is already in use, and the constructor then throws before any
		// thread starts.
		serverSocket = new ServerSocket(iPort);
		threadServer = new ThreadServer(serverSocket,this);
		threadServer.start();
		// ClusterType 1 or 2 joins the cluster before the threads load: a standby loads the config of the active node
		joinCluster(config.getString("ClusterType"), config.getString("ClusterFileConfig"));
		threadController = new ThreadController(this);
		threadController.start();
	}
	

	/**
	 * This function initializes all parameter for service
	 * 
	 * @throws Exception
	 */
	public void init() throws Exception {
		//init system log
		String strLogFile=config.getString("ErrorLog");
		// A missing or empty ErrorLog falls back to error.log in the working directory.
		if ( strLogFile==null || strLogFile.length()==0){
			strLogFile="error.log";
		}
		File fl = new File(strLogFile);
		// A bare name such as error.log has no parent, so no directory is created.
		if (fl.getParentFile() != null)
			fl.getParentFile().mkdirs();
		PrintStream ps = new PrintStream(new LogOutputStream(strLogFile));
		// From here on, anything printed to System.out or System.err goes to the error log file.
		System.setOut(ps);
		System.setErr(ps);
		//init action log
		String strActionFile=config.getString("ActionLog");
		if ( strActionFile==null || strActionFile.length()==0){
			strActionFile="action.log";
		}
		fl = new File(strActionFile);
		if (fl.getParentFile() != null)
			fl.getParentFile().mkdirs();
		setActionLogFile(strActionFile);
		//init alert log
		String strAlertFile=config.getString("AlertLog");
		if ( strAlertFile==null || strAlertFile.length()==0){
			strAlertFile="alert.log";
		}
		fl = new File(strAlertFile);
		if (fl.getParentFile() != null)
			fl.getParentFile().mkdirs();
		setAlertLogFile(new File(strAlertFile));		
		
		//init resource dir
		Global.RESOURCE_DIR=StringUtil.nvl(config.getString("ResourceDir"),"");
		
		//init time zone
		int iTimeZoneOffset=25200000;
		// The offset is in milliseconds, as SimpleTimeZone takes it; a missing or non-numeric
		// value keeps the default.
		try {
			iTimeZoneOffset=Integer.parseInt(config.getString("TimeZone.Offset"));
		} catch (Exception e) {
		}
		String strTimeZoneDescription=config.getString("TimeZone.Description");
		if ( strTimeZoneDescription==null || strTimeZoneDescription.length()==0){
			strTimeZoneDescription="Viet Nam/Ha Noi";
		}
		// Sets the JVM-wide default, so later date handling in every thread uses this fixed
		// offset.
		TimeZone.setDefault(new SimpleTimeZone(iTimeZoneOffset,strTimeZoneDescription));		
		// A value of N skips pool creation entirely, leaving the pool table empty.
		if (!getParameter("DatabaseExist").equals("N")) {
			//init database connection
			String[] DatabaseList = null;
			String StringDatabaseList = config.getString("DatabaseList");
			// For example, "MAIN,REPORT" yields two nodes read from Connection.MAIN and
			// Connection.REPORT; entries are not trimmed, so " REPORT" would look up "Connection.
			// REPORT".
			if ((StringDatabaseList != null) && (!StringDatabaseList.equals("")))
				DatabaseList = StringDatabaseList.split(",");
			String StringDefaultDatabase = config.getString("DefaultDatabase");
			// Unlike the list entries, the default node name is trimmed.
			DefaultDatabase = (StringDefaultDatabase == null) ? "" : StringDefaultDatabase.trim();
			if (DefaultDatabase.equals("")) {
				throw new Exception("DefaultDatabase node must be exist");
			}
			boolean exitstDefaultDatabase = false;
			if (DatabaseList != null) {
				for (String node : DatabaseList) {
					Dictionary DatabaseNode = new Dictionary(config.getChild("Connection." + node));
					OracleConnectionFactory pool = new OracleConnectionFactory(DatabaseNode, node);
					// A name listed twice gets a second pool that replaces the first in the table.
					hashPool.put(node, pool);
					if (DefaultDatabase.equals(node))
						exitstDefaultDatabase = true;
				}
			}
			// Registers the default node even when it is absent from DatabaseList; list "A,B" with
			// default "C" gives pools A, B and C.
			if (!exitstDefaultDatabase) {
				Dictionary DatabaseNode = new Dictionary(config.getChild("Connection." + DefaultDatabase));
				OracleConnectionFactory pool = new OracleConnectionFactory(DatabaseNode, DefaultDatabase);
				hashPool.put(DefaultDatabase, pool);
			}
		}
		//init Loading method (1: file, 2: database, 3: all)
		try {
			// Numbers 1 to 3 are accepted and other numbers are ignored; non-numeric text maps
			// "Database" to 2, "File" to 1 and anything else to 3.
			int iLoadingMethod = Integer.parseInt(getParameter("LoadingMethod"));
			if (iLoadingMethod == 1	|| iLoadingMethod == 2 || iLoadingMethod == 3) {
				setLoadingMethod(iLoadingMethod);
			}
		} catch (Exception e) {
			String strLoadingMethod = getParameter("LoadingMethod");
			if (strLoadingMethod.equals("Database")) {
				setLoadingMethod(2);
			} else if (strLoadingMethod.equals("File")) {
				setLoadingMethod(1);
			} else {
				setLoadingMethod(3);
			}
		}
		setLoadingMethod(1);
		//set processor listener
		setProcessorListener(this);
	}

	
	public Connection getConnection() throws Exception {
			// Borrows from the pool registered under DefaultDatabase, which init adds whenever
			// databases are enabled.
			return hashPool.get(DefaultDatabase).getConnection();
	}
		
	public Connection getConnection(String strDatabaseNode) throws Exception {
		OracleConnectionFactory pool = hashPool.get(strDatabaseNode);
		// An unknown node name raises an AppException rather than returning null.
		if (pool == null)
			throw new AppException("FSS-10020", "Database " + strDatabaseNode + " you have selected not exist in DatabaseList that declare in service config file.");
		return pool.getConnection();
	}
	
	//----------------------------------------------------------------------------------------------
	/**
	 * This function gets server parameter
	 * 
	 * @param strKey
	 *            , name of parameter
	 * @return , String value of paramenter
	 */
	public String getParameter(String strKey) {

		return config.getString(strKey);
	}

	//----------------------------------------------------------------------------------------------
	/**
	 * This function sets server parameter
	 * 
	 * @param strKey, name of parameter
	 * @param strValue, value of parameter
	 */
	public void setParameter(String strKey,String strValue) throws Exception{
		
		// Switching the default database first checks that a Connection.<name> node exists; if it
		// does not, the error lists the declared names, e.g. "A,B". Only the stored config value
		// changes, while the DefaultDatabase field used by getConnection() keeps its value from
		// init.
		if (strKey.equals("DefaultDatabase"))
		{
			DictionaryNode nd = config.getChild("Connection." + strValue);
			if (nd == null)
			{
        
	            nd = config.getChild("Connection");
	            Vector vtConnection = nd.getChildList();
	            String strChildList = "";
	            for (int iIndex = 0; iIndex<vtConnection.size(); iIndex++)
	            {
	        		strChildList += ((DictionaryNode) vtConnection.elementAt(iIndex)).mstrName + ",";
	        	}
	        	if (!strChildList.equals(""))
	        		strChildList = strChildList.substring(0,strChildList.length()-1);
	            throw new Exception("Database '" + strValue + "' was not declared. Available database is: " + strChildList);
			}
		}
		
		DictionaryNode nd = config.getChild(strKey);
		if ( nd==null){
			throw new Exception("Parameter '"+strKey+"' not found");			
		}		
		// Only existing nodes can be set, because new keys are never created; a null value is
		// stored as an empty string.
		nd.mstrValue = StringUtil.nvl(strValue, "");
	}
	

	/**
	 * This function gets List of all parameters below a node
	 * 
	 * @param nd
	 *            , node to list
	 * @param str
	 *            , name prefix of the node
	 * @return , Vector of rows (full name, value)
	 */
	public static Vector getParameterList(DictionaryNode nd,String str) {
		// Walks the tree depth-first, writing each node before its children; a root child
		// Connection with child A gives rows (Connection, value) then (Connection.A, value).
		Vector vtReturn= new Vector();
		if ( nd==null || nd.getChildList()==null){
			return vtReturn;
		}
		Vector vt = nd.getChildList();
		for (int iIndex = 0 ; iIndex<vt.size(); iIndex++){
			DictionaryNode ndChild = (DictionaryNode)vt.elementAt(iIndex);
			String strChildName = StringUtil.nvl(ndChild.mstrName,"");
			Vector vtRow = new Vector();
			// Top-level names get no prefix, so they have no leading dot.
			if ( str.equals(""))
			{
				vtRow.addElement(strChildName);
				vtRow.addElement(StringUtil.nvl(ndChild.mstrValue,""));
				vtReturn.addElement(vtRow);
				vtReturn.addAll(getParameterList(ndChild,strChildName));
			}
			else
			{
				vtRow.addElement(str+"."+strChildName);
				vtRow.addElement(StringUtil.nvl(ndChild.mstrValue,""));
				vtReturn.addElement(vtRow);
				vtReturn.addAll(getParameterList(ndChild,str+"."+strChildName));
			}
		}
		return vtReturn;
	}
	
	/**
	 * This function gets List of all parameters
	 * 
	 * @return , Vector of rows (full name, value)
	 */
	public Vector getParameterList() {
		return getParameterList(config.mndRoot,"");		
	}

	/** called after processor create */
	public void onCreate(ThreadProcessor processor) throws Exception {
		// With databases disabled, processors keep whatever log and authenticator they already
		// had.
		if (getParameter("DatabaseExist").equals("N"))
			return;
		processor.log = new DBTableLogUtil();
		processor.authenticator = new DBTableAuthenticator();
	}

	/** called after processor open */
	public void onOpen(ThreadProcessor processor) throws Exception {
		if (getParameter("DatabaseExist").equals("N"))
			return;
		// Each processor takes its own connection from the default pool, which its log and
		// authenticator then share; the client IP is set only when a channel and socket are
		// present.
		processor.mcnMain = getConnection();
		((DBTableLogUtil)processor.log).setConnection(processor.mcnMain);
		if (processor.channel != null && processor.channel.msckMain != null)
		{
			((DBTableLogUtil)processor.log).setIPAddress(processor.channel.msckMain.getInetAddress().getHostAddress());	
		}
		((DBTableAuthenticator)processor.authenticator).setConnection(processor.mcnMain);
	}

	public String getAppName() {
		return mstrAppName;
	}

	public void setAppName(String strAppName) {
		mstrAppName=strAppName;
	}

	public static void main(String[] args) throws Exception {
		// The constructor has already started the server and controller threads before run is
		// called.
		DefaultManager lsn = new DefaultManager();
		lsn.run();
	}	
	
	
}
