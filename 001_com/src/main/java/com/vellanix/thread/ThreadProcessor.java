package com.vellanix.thread;

import com.vellanix.ddtp.DDTP;
import com.vellanix.ddtp.ProcessorStorage;
import com.vellanix.ddtp.ServletServer;
import com.vellanix.sql.Database;
import com.vellanix.util.AuthenticateInterface;
import com.vellanix.util.LogInterface;
import com.vellanix.util.StringUtil;
import com.zenrador.ha.cluster.ClusterNode;
import com.zenrador.ha.jgroups.ClusterCommand;

import java.sql.Connection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Serves the monitor: a new processor for each request of a connection. The functions are login,
 * logout, getThreadList, startThread, stopThread, getThreadSetting, storeSetting,
 * getScheduleList, addSchedule, updateSchedule, deleteSchedule, getParameterList,
 * setParameter and getClusterNodeList; every one but login needs a logged in session.
 */
public class ThreadProcessor implements ProcessorStorage
{
	/**
	 * Module name under which rights are checked and log headers are written.
	 */
	public static final String MODULE_NAME = "mnuThreadProcessor";

	public ThreadManager mmgrMain;
	public ServletServer channel;
	public LogInterface log = null;
	public AuthenticateInterface authenticator = null;
	public Connection mcnMain = null;
	protected DDTP request;
	protected DDTP response = new DDTP();

	/**
	 * A processor of the manager that no connection calls (the cluster's changes)
	 */
	public static ThreadProcessor getInstance(ThreadManager mgr) throws Exception
	{
		// This processor has no channel, so begin skips the login and right checks for it and
		// writes no log.
		ThreadProcessor prc = new ThreadProcessor();
		mgr.initProcessor(prc);
		return prc;
	}

	public void setCaller(Object objCaller)
	{
		channel = (ServletServer)objCaller;
	}

	public void setRequest(DDTP request)
	{
		this.request = request;
	}

	public void prepareProcess() throws Exception
	{
	}

	public void processCompleted()
	{
	}

	public void processFailed()
	{
	}

	public DDTP getResponse()
	{
		return response;
	}

	/**
	 * Takes the database connection, when the server has one
	 */
	public void open() throws Exception
	{
		if (mmgrMain.getProcessorListener() != null)
			mmgrMain.getProcessorListener().onOpen(this);
	}

	public void close()
	{
		// Only closes mcnMain; open itself never sets it, so it may already be null here.
		Database.closeObject(mcnMain);
		mcnMain = null;
	}

	/**
	 * Opens, checks the user's right on the monitor and logs the action (S select, I insert, U
	 * update, D delete) where the server has an authenticator and a log
	 */
	protected void begin(String strRight) throws Exception
	{
		// A null channel means a processor from getInstance; only a channel without a session user
		// is refused.
		if (channel != null && channel.sessionUserID == null)
			throw new Exception("You have not logged in");
		// Opened even without a channel, so a processor from getInstance still gets the listener's
		// onOpen.
		open();
		if (channel == null)
			return;
		if (authenticator != null)
			authenticator.checkPrivilege(channel.sessionUserID, MODULE_NAME, strRight);
		// Reads ("S") are checked but not logged; only I, U and D write a log header.
		if (log != null && !strRight.equals("S"))
			log.logHeader(MODULE_NAME, channel.sessionUserName, strRight);
	}

	//------------------------------------------------------------------------
	public void login() throws Exception
	{
		// A missing UserName becomes an empty name, not null.
		String strUserName = StringUtil.nvl(request.getString("UserName"), "");
		try
		{
			open();
			String strUserID = strUserName;
			// Without an authenticator the name itself becomes the user ID and the password is not
			// read.
			if (authenticator != null)
				strUserID = authenticator.authenticate(strUserName, StringUtil.nvl(request.getString("Password"), ""));
			// The session is set only after authenticate returns; a failed login leaves the
			// channel's session unchanged.
			channel.sessionUserID = strUserID;
			channel.sessionUserName = strUserName;
			mmgrMain.addChannel(channel);
			mmgrMain.logAction("User '" + strUserName + "' logged in from " + channel.msckMain.getInetAddress().getHostAddress());
		}
		finally
		{
			// Runs on success and on failure, after the session is already set.
			close();
		}
	}

	public void logout()
	{
		// Logout does not go through begin, so it needs no session, checks no right and writes no
		// log.
		mmgrMain.mvtChannel.remove(channel);
		channel.sessionUserID = null;
		channel.sessionUserName = null;
	}

	/**
	 * Rows (ThreadID, ThreadName, Class, Status 1 running or 0 stopped)
	 */
	public Vector getThreadList() throws Exception
	{
		try
		{
			begin("S");
			Vector vtReturn = new Vector();
			Vector vt = mmgrMain.getThreadList();
			for (int iIndex = 0; iIndex < vt.size(); iIndex++)
			{
				ManageableThread thr = (ManageableThread)vt.elementAt(iIndex);
				Vector vtRow = new Vector();
				vtRow.addElement(thr.mstrThreadID);
				vtRow.addElement(StringUtil.nvl(thr.mstrThreadName, ""));
				vtRow.addElement(thr.getClass().getName());
				// Status is sent as the text of the constant.
				vtRow.addElement(String.valueOf(thr.isRunning() ? ManageableThread.THREAD_RUNNING : ManageableThread.THREAD_STOPPED));
				vtReturn.addElement(vtRow);
			}
			return vtReturn;
		}
		finally
		{
			close();
		}
	}

	public void startThread() throws Exception
	{
		try
		{
			begin("U");
			mmgrMain.startThread(request.getString("ThreadID"));
		}
		finally
		{
			close();
		}
	}

	public void stopThread() throws Exception
	{
		try
		{
			begin("U");
			mmgrMain.stopThread(request.getString("ThreadID"));
		}
		finally
		{
			close();
		}
	}

	/**
	 * The response holds ParameterDefinition (a Vector of ParameterDefinition) and Parameter (the
	 * values by name)
	 */
	public void getThreadSetting() throws Exception
	{
		try
		{
			begin("S");
			String strThreadID = request.getString("ThreadID");
			response.setVector("ParameterDefinition", mmgrMain.getThreadParameterDefinition(strThreadID));
			response.put("Parameter", mmgrMain.getThreadParameter(strThreadID));
		}
		finally
		{
			close();
		}
	}

	/**
	 * Stores the values of Parameter (by name) of the thread ThreadID
	 */
	public void storeSetting() throws Exception
	{
		try
		{
			begin("U");
			storeSettingData(request);
			// The local store runs first; when it throws, nothing is sent to the cluster.
			mmgrMain.synCluster(ClusterCommand.SYN_STORE_SETTING, request);
		}
		finally
		{
			close();
		}
	}

	public void storeSettingData(DDTP request) throws Exception
	{
		// Parameter must be a Hashtable in the request; any other type throws ClassCastException.
		mmgrMain.storeThreadSetting(request.getString("ThreadID"), (Hashtable)request.get("Parameter"));
	}

	/**
	 * Rows (ScheduleID, Command, Time) of the thread ThreadID
	 */
	public Vector getScheduleList() throws Exception
	{
		try
		{
			begin("S");
			return mmgrMain.getScheduleList(request.getString("ThreadID"));
		}
		finally
		{
			close();
		}
	}

	/**
	 * Adds the schedule ScheduleID (a new one when empty) of ThreadID: Command (Start, Stop) at
	 * Time (HH:mm:ss); returns its ID
	 */
	public String addSchedule() throws Exception
	{
		try
		{
			begin("I");
			String strScheduleID = addScheduleData(request);
			// Sent after addScheduleData wrote the ID into the request, so the cluster gets the ID
			// chosen here, not an empty one.
			mmgrMain.synCluster(ClusterCommand.SYN_ADD_SCHEDULE, request);
			return strScheduleID;
		}
		finally
		{
			close();
		}
	}

	public String addScheduleData(DDTP request) throws Exception
	{
		String strScheduleID = mmgrMain.addSchedule(request.getString("ThreadID"), request.getString("ScheduleID"), request.getString("Command"), request.getString("Time"));
		// Written back so that synCluster sends the generated ID.
		request.setString("ScheduleID", strScheduleID);
		return strScheduleID;
	}

	public void updateSchedule() throws Exception
	{
		try
		{
			begin("U");
			updateScheduleData(request);
			mmgrMain.synCluster(ClusterCommand.SYN_UPDATE_SCHEDULE, request);
		}
		finally
		{
			close();
		}
	}

	public void updateScheduleData(DDTP request) throws Exception
	{
		mmgrMain.updateSchedule(request.getString("ThreadID"), request.getString("ScheduleID"), request.getString("Command"), request.getString("Time"));
	}

	public void deleteSchedule() throws Exception
	{
		try
		{
			begin("D");
			deleteScheduleData(request);
			mmgrMain.synCluster(ClusterCommand.SYN_DELETE_SCHEDULE, request);
		}
		finally
		{
			close();
		}
	}

	public void deleteScheduleData(DDTP request) throws Exception
	{
		mmgrMain.deleteSchedule(request.getString("ThreadID"), request.getString("ScheduleID"));
	}

	/**
	 * Rows (NodeID, cluster address, server address, server port, physical address, active) of
	 * the cluster's nodes, none without a cluster
	 */
	public Vector getClusterNodeList() throws Exception
	{
		try
		{
			begin("S");
			Vector vtReturn = new Vector();
			// Without a cluster the map is empty and so is the list.
			Iterator itr = mmgrMain.hashMemberNodes.values().iterator();
			while (itr.hasNext())
			{
				ClusterNode node = (ClusterNode)itr.next();
				Vector vtRow = new Vector();
				vtRow.addElement(String.valueOf(node.getNodeID()));
				vtRow.addElement(node.getAddressClusterString());
				vtRow.addElement(node.getAddressThread());
				vtRow.addElement(String.valueOf(node.getPortThread()));
				vtRow.addElement(node.getPhysicalAddress());
				// Active is sent as "true" or "false".
				vtRow.addElement(String.valueOf(node.isActiveNode()));
				vtReturn.addElement(vtRow);
			}
			return vtReturn;
		}
		finally
		{
			close();
		}
	}

	/**
	 * Rows (dotted name, value) of the server configuration
	 */
	public Vector getParameterList() throws Exception
	{
		try
		{
			begin("S");
			// Works only when the manager is a DefaultManager; any other throws
			// ClassCastException.
			return ((DefaultManager)mmgrMain).getParameterList();
		}
		finally
		{
			close();
		}
	}

	/**
	 * Sets the server parameter Name to Value
	 */
	public void setParameter() throws Exception
	{
		try
		{
			begin("U");
			((DefaultManager)mmgrMain).setParameter(request.getString("Name"), request.getString("Value"));
			// Logged only after the change succeeded; only the name is logged, not the value.
			mmgrMain.logAction("Set server parameter '" + request.getString("Name") + "'");
		}
		finally
		{
			close();
		}
	}
}
