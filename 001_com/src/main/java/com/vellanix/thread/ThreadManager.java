package com.vellanix.thread;

import com.vellanix.ddtp.DDTP;
import com.vellanix.ddtp.ServletServer;
import com.vellanix.dictionary.Dictionary;
import com.vellanix.dictionary.DictionaryNode;
import com.vellanix.util.AppException;
import com.vellanix.util.DateUtil;
import com.vellanix.util.FileUtil;
import com.vellanix.util.Global;
import com.zenrador.ha.cluster.ClusterNode;
import com.zenrador.ha.cluster.ManageableThreadSate;
import com.zenrador.ha.cluster.ThreadCluster;
import com.zenrador.ha.jgroups.ClusterCommand;
import com.zenrador.ha.jgroups.ThreadManagerClusterReceiver;
import com.zenrador.ha.memory.impl.MemCachedClusterThreadManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.ServerSocket;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;
import org.jgroups.Address;
import org.jgroups.Event;
import org.jgroups.JChannel;
import org.jgroups.stack.IpAddress;

/**
 * The thread-manager server: its socket, the ThreadServer accepting connections, the
 * ThreadController running the threads, and the threads of the thread config file. The
 * methods from getThread on serve the monitor.
 */
public class ThreadManager
{
	protected ServerSocket serverSocket;
	protected ThreadServer threadServer;
	protected ThreadController threadController;
	/** The connected monitor channels */
	protected Vector mvtChannel = new Vector();
	/**
	 * loadThreads replaces the whole Vector rather than changing it, so a caller keeps the list it
	 * got.
	 */
	protected Vector<ManageableThread> mvtThread = new Vector<ManageableThread>();
	private String mstrActionLogFile;
	private File mflAlertLog;
	/** 1: file, 2: database, 3: all */
	private int miLoadingMethod = 1;
	private ProcessorListener mlsnProcessor;

	// Cluster (com.zenrador.ha): one active node runs the threads, the others stand by
	public static JChannel clusterChannel = null;
	public static Logger clusterLogger = Logger.getLogger("com.zenrador.ha");
	/** This node */
	public ClusterNode clusterNode = new ClusterNode();
	/** The members of the current view, the oldest first */
	public List<Address> clusterMembers = new CopyOnWriteArrayList<Address>();
	/** The known nodes (this one too) by cluster address */
	public ConcurrentHashMap<Address, ClusterNode> hashMemberNodes = new ConcurrentHashMap<Address, ClusterNode>();
	/** The thread states the active node told; a node taking over starts the threads that ran */
	public Vector<ManageableThreadSate> listManageableThreadSate = new Vector<ManageableThreadSate>();
	/** Notified on a view change and when the node turns active (wakes ThreadCluster) */
	public final Object lockReloadCluster = new Object();
	/** Notified when the node turns active (a state request waits for it) */
	public final Object lockWaitNodeActive = new Object();
	/** Notified when the active node answers GET_CACHE_FROM_ACTIVE_NODE */
	public final Object waitActiveObject = new Object();
	/** Notified when the state of the active node has been taken */
	public final Object waitStateObject = new Object();
	/** The state of the active node: 0 not asked, 1 asked, 2 being taken, 3 taken */
	public volatile int miWaitStateFinish = 0;
	/** 0 no cluster, 1 member, 2 member that an active node of type 1 yields to */
	private int miClusterType = 0;
	/** 0 no cluster, 1 active, 4 standby */
	private volatile int miClusterStatus = 0;

	public void setActionLogFile(String strFile)
	{
		mstrActionLogFile = strFile;
	}

	public void setAlertLogFile(File fl)
	{
		mflAlertLog = fl;
	}

	public File getAlertLogFile()
	{
		return mflAlertLog;
	}

	public void setLoadingMethod(int iLoadingMethod)
	{
		miLoadingMethod = iLoadingMethod;
	}

	public int getLoadingMethod()
	{
		return miLoadingMethod;
	}

	public void setProcessorListener(ProcessorListener lsn)
	{
		mlsnProcessor = lsn;
	}

	public ProcessorListener getProcessorListener()
	{
		return mlsnProcessor;
	}

	/** Joins a new processor to this server and tells the listener */
	public void initProcessor(ThreadProcessor prc) throws Exception
	{
		prc.mmgrMain = this;
		if (mlsnProcessor != null)
			mlsnProcessor.onCreate(prc);
	}

	/** A connection to the server's database */
	public Connection getConnection() throws Exception
	{
		// This class never gives a connection, so a ConnectDB session fails in openConnection.
		throw new Exception("The server has no database");
	}

	/** True while the server socket is open */
	public boolean isOpen()
	{
		return serverSocket != null && !serverSocket.isClosed();
	}

	/** Blocks while the server is open, then until the controller has stopped the threads */
	public void run() throws InterruptedException
	{
		while (isOpen())
			Thread.sleep(500);
		// The controller stops the threads once the socket closes; the join waits for that.
		// Stopping only asks the threads to end.
		if (threadController != null)
			threadController.join();
	}

	public Vector<ManageableThread> getThreadList()
	{
		return mvtThread;
	}

	/** Loads the threads of the thread config file; a thread that can not be made is left out */
	public void loadThreads() throws Exception
	{
		Dictionary dic = ManageableThread.loadThreadConfig();
		Vector vt = dic.mndRoot.getChildList();
		Vector<ManageableThread> vtThread = new Vector<ManageableThread>();
		for (int iIndex = 0; iIndex < vt.size(); iIndex++)
		{
			DictionaryNode nd = (DictionaryNode)vt.elementAt(iIndex);
			try
			{
				// The node name is the thread ID; its Class child names the class.
				ManageableThread thr = createThread(nd.mstrName, nd.getString("Class"));
				thr.loadConfig(nd);
				vtThread.addElement(thr);
			}
			catch (Exception e)
			{
				// Only this thread is left out; the rest still load.
				System.out.println("Thread '" + nd.mstrName + "' (" + nd.getTrace() + ") can not be loaded: " + e);
			}
		}
		// Swapped in at the end, so readers never see a half-built list.
		mvtThread = vtThread;
	}

	/** A new instance of the class for the thread ID */
	protected ManageableThread createThread(String strThreadID, String strClass) throws Exception
	{
		// The class needs a public no-argument constructor.
		ManageableThread thr = (ManageableThread)Class.forName(strClass).newInstance();
		thr.mmgrMain = this;
		thr.mstrThreadID = strThreadID;
		return thr;
	}

	/** Asks every thread to stop */
	public void stopThreads()
	{
		for (int iIndex = 0; iIndex < mvtThread.size(); iIndex++)
			mvtThread.elementAt(iIndex).stop();
	}

	/** True when a monitor is connected */
	public boolean isConnected()
	{
		return !mvtChannel.isEmpty();
	}

	/** Adds a logged in monitor */
	public void addChannel(ServletServer channel)
	{
		if (!mvtChannel.contains(channel))
			mvtChannel.addElement(channel);
	}

	/** Sends the request to the named processor of every connected monitor */
	public void sendRequestToAll(DDTP request, String strFunction, String strClassName) throws Exception
	{
		// Sends to a copy, so a change to the channel list during the loop does not disturb it. A
		// failing channel is closed and the rest still get the request.
		Object[] obj = mvtChannel.toArray();
		for (int iIndex = 0; iIndex < obj.length; iIndex++)
		{
			ServletServer channel = (ServletServer)obj[iIndex];
			try
			{
				channel.sendRequest(strClassName, strFunction, request);
			}
			catch (Exception e)
			{
				channel.close();
			}
		}
	}

	/** Appends a dated line to the action log */
	public void logAction(String strLog)
	{
		if (mstrActionLogFile == null)
			return;
		// The same lock alertByMail takes.
		synchronized (this)
		{
			OutputStream os = null;
			try
			{
				os = new FileOutputStream(mstrActionLogFile, true);
				os.write((Global.FORMAT_DATE_TIME.format(new java.util.Date()) + " " + strLog + "\r\n").getBytes("UTF-8"));
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				FileUtil.safeClose(os);
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	// Monitor functions

	/** The thread of this ID, null when there is none */
	public ManageableThread getThread(String strThreadID)
	{
		for (int iIndex = 0; iIndex < mvtThread.size(); iIndex++)
		{
			ManageableThread thr = mvtThread.elementAt(iIndex);
			if (thr.mstrThreadID.equals(strThreadID))
				return thr;
		}
		return null;
	}

	private ManageableThread findThread(String strThreadID) throws Exception
	{
		ManageableThread thr = getThread(strThreadID);
		if (thr == null)
			throw new Exception("Thread '" + strThreadID + "' not found");
		return thr;
	}

	public void startThread(String strThreadID) throws Exception
	{
		findThread(strThreadID).start();
		// Tells the other nodes, so that a node taking over knows to start this thread.
		synCluster(ClusterCommand.SYN_THREAD_STATE, new ManageableThreadSate(strThreadID, ManageableThread.THREAD_RUNNING));
		logAction("Start thread '" + strThreadID + "'");
	}

	/** Gives the thread the stop command (2) */
	public void stopThread(String strThreadID) throws Exception
	{
		findThread(strThreadID).stop();
		synCluster(ClusterCommand.SYN_THREAD_STATE, new ManageableThreadSate(strThreadID, ManageableThread.THREAD_STOPPED));
		logAction("Stop thread '" + strThreadID + "'");
	}

	/** Vector of ParameterDefinition */
	public Vector getThreadParameterDefinition(String strThreadID) throws Exception
	{
		return findThread(strThreadID).getParameterDefinition();
	}

	/** The current values by name: a String, or a Vector of rows for a table */
	public Hashtable getThreadParameter(String strThreadID) throws Exception
	{
		return (Hashtable)findThread(strThreadID).mhtParameter.clone();
	}

	/**
	 * Stores the values given (the others are kept) once a fresh instance of the thread has
	 * filled and validated them; the thread takes them at its next start
	 */
	public void storeThreadSetting(String strThreadID, Hashtable htParameter) throws Exception
	{
		ManageableThread thr = findThread(strThreadID);
		// A fresh instance checks the values, so a failing fillParameter or validateParameter
		// leaves the live thread unchanged. The live thread parses the new values only at its next
		// start, in run.
		ManageableThread thrNew = createThread(strThreadID, thr.getClass().getName());
		thrNew.mstrThreadName = thr.mstrThreadName;
		thrNew.mhtParameter = (Hashtable)thr.mhtParameter.clone();
		// Names not given keep their old values.
		thrNew.mhtParameter.putAll(htParameter);
		thrNew.fillParameter();
		thrNew.validateParameter();
		// The schedule methods lock the same thread, so changes to its parameters and schedules
		// are stored one at a time.
		synchronized (thr)
		{
			thr.mhtParameter = thrNew.mhtParameter;
			thr.storeConfig();
		}
		logAction("Store the settings of thread '" + strThreadID + "'");
	}

	/** Rows (ScheduleID, Command, Time) */
	public Vector getScheduleList(String strThreadID) throws Exception
	{
		return (Vector)findThread(strThreadID).mvtSchedule.clone();
	}

	/**
	 * Adds a schedule: Command Start or Stop, given to the thread every day at Time (HH:mm:ss);
	 * an empty ID takes the next number. Returns the ID.
	 */
	public String addSchedule(String strThreadID, String strScheduleID, String strCommand, String strTime) throws Exception
	{
		ManageableThread thr = findThread(strThreadID);
		validateSchedule(strCommand, strTime);
		synchronized (thr)
		{
			// Changed on a copy and swapped in, because ThreadController iterates a clone of the
			// old Vector.
			Vector vt = (Vector)thr.mvtSchedule.clone();
			if (strScheduleID == null || strScheduleID.length() == 0)
			{
				// Highest numeric ID plus one; non-numeric IDs are skipped. E.g. "1", "3", "x"
				// gives "4"; no schedules gives "1".
				int iID = 0;
				for (int iIndex = 0; iIndex < vt.size(); iIndex++)
				{
					try
					{
						iID = Math.max(iID, Integer.parseInt((String)((Vector)vt.elementAt(iIndex)).elementAt(0)));
					}
					catch (NumberFormatException e)
					{
					}
				}
				strScheduleID = String.valueOf(iID + 1);
			}
			else if (indexOfSchedule(vt, strScheduleID) >= 0)
				throw new AppException("FSS-00011", "ThreadManager.addSchedule", "Schedule " + strScheduleID);
			Vector vtRow = new Vector();
			vtRow.addElement(strScheduleID);
			vtRow.addElement(strCommand);
			vtRow.addElement(strTime);
			vt.addElement(vtRow);
			thr.mvtSchedule = vt;
			thr.storeConfig();
		}
		logAction("Add schedule " + strScheduleID + " of thread '" + strThreadID + "': " + strCommand + " at " + strTime);
		return strScheduleID;
	}

	public void updateSchedule(String strThreadID, String strScheduleID, String strCommand, String strTime) throws Exception
	{
		ManageableThread thr = findThread(strThreadID);
		validateSchedule(strCommand, strTime);
		synchronized (thr)
		{
			Vector vt = (Vector)thr.mvtSchedule.clone();
			Vector vtRow = new Vector();
			vtRow.addElement(strScheduleID);
			vtRow.addElement(strCommand);
			vtRow.addElement(strTime);
			// An unknown ID throws before anything is changed.
			vt.setElementAt(vtRow, findSchedule(vt, strScheduleID));
			thr.mvtSchedule = vt;
			thr.storeConfig();
		}
		logAction("Update schedule " + strScheduleID + " of thread '" + strThreadID + "': " + strCommand + " at " + strTime);
	}

	public void deleteSchedule(String strThreadID, String strScheduleID) throws Exception
	{
		ManageableThread thr = findThread(strThreadID);
		synchronized (thr)
		{
			Vector vt = (Vector)thr.mvtSchedule.clone();
			vt.removeElementAt(findSchedule(vt, strScheduleID));
			thr.mvtSchedule = vt;
			thr.storeConfig();
		}
		logAction("Delete schedule " + strScheduleID + " of thread '" + strThreadID + "'");
	}

	private static int indexOfSchedule(Vector vt, String strScheduleID)
	{
		for (int iIndex = 0; iIndex < vt.size(); iIndex++)
		{
			if (((Vector)vt.elementAt(iIndex)).elementAt(0).equals(strScheduleID))
				return iIndex;
		}
		return -1;
	}

	private static int findSchedule(Vector vt, String strScheduleID) throws Exception
	{
		int iIndex = indexOfSchedule(vt, strScheduleID);
		if (iIndex < 0)
			throw new Exception("Schedule '" + strScheduleID + "' not found");
		return iIndex;
	}

	private static void validateSchedule(String strCommand, String strTime) throws AppException
	{
		if (!ManageableThread.SCHEDULE_START.equals(strCommand) && !ManageableThread.SCHEDULE_STOP.equals(strCommand))
			throw new AppException("FSS-00004", "ThreadManager.validateSchedule", "Schedule.Command");
		// Each field needs two digits, so "9:00:00" is refused; DateUtil.isDate then checks it as
		// a time of day.
		if (strTime == null || !strTime.matches("\\d\\d:\\d\\d:\\d\\d") || !DateUtil.isDate(strTime, "HH:mm:ss"))
			throw new AppException("FSS-00004", "ThreadManager.validateSchedule", "Schedule.Time");
	}

	//----------------------------------------------------------------------------------------------
	// Cluster

	/**
	 * Joins the JGroups cluster ThreadManagerCluster when the type is 1 or 2, with the stack of the
	 * file (default config/cluster/tcp/tcp.xml: a file of the working folder, else of the class
	 * path). A node alone turns active; a later one takes the state of the active node (thread
	 * config file, nodes, thread states) and stands by. ThreadCluster then watches the view.
	 */
	public void joinCluster(String strClusterType, String strClusterFileConfig) throws Exception
	{
		// Any other type means no cluster and leaves everything unset.
		if (!"1".equals(strClusterType) && !"2".equals(strClusterType))
			return;
		miClusterType = Integer.parseInt(strClusterType);
		if (strClusterFileConfig == null || strClusterFileConfig.length() == 0)
			strClusterFileConfig = "config/cluster/tcp/tcp.xml";
		JChannel channel = new JChannel(strClusterFileConfig);
		// Own broadcasts are not delivered back to this node.
		channel.setDiscardOwnMessages(true);
		clusterChannel = channel;
		channel.connect("ThreadManagerCluster");
		IpAddress addr = (IpAddress)channel.down(new Event(Event.GET_PHYSICAL_ADDRESS, channel.getAddress()));
		clusterNode.setNodeID(channel.getView().getViewId().getId());
		clusterNode.setAddressCluster(channel.getAddress());
		clusterNode.setPhysicalAddress(addr.toString());
		clusterNode.setAddressThread(addr.getIpAddress().getHostAddress());
		// The server socket must already be open here.
		clusterNode.setPortThread(serverSocket.getLocalPort());
		clusterNode.setClusterType(miClusterType);
		// This node is in the map too; findActiveMode leaves it out by address.
		hashMemberNodes.put(clusterNode.getAddressCluster(), clusterNode);
		// The receiver comes once this node is filled in, so no other node gets it half made
		clusterMembers.addAll(channel.getView().getMembers());
		channel.setReceiver(new ThreadManagerClusterReceiver(channel, this));
		// A node alone in the view turns active at once.
		if (channel.getView().size() == 1)
			changeClusterStatusActive();
		else
		{
			// 1 marks the state as asked; the node goes on after 60 s even when no state came, and
			// still stands by.
			miWaitStateFinish = 1;
			try
			{
				channel.getState(null, 60000);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			if (miWaitStateFinish != 3)
				clusterLogger.warn("No state from the active node");
			changeClusterStatusStandby();
		}
		// Started in both cases to watch later view changes.
		new ThreadCluster(this).start();
	}

	/** 0 no cluster, 1 member, 2 member that an active node of type 1 yields to */
	public int getClusterType()
	{
		return miClusterType;
	}

	/** 0 no cluster, 1 active, 4 standby */
	public int getClusterStatus()
	{
		return miClusterStatus;
	}

	public void changeClusterStatus(int iStatus)
	{
		miClusterStatus = iStatus;
		// Kept on the ClusterNode too, so the other nodes see which node is active.
		clusterNode.setActiveNode(iStatus == 1);
		clusterLogger.info("Cluster node " + clusterNode + (iStatus == 1 ? " is active" : " stands by"));
	}

	/**
	 * Turns active and tells the others; after standing by it reloads the thread config file and
	 * starts the threads that ran on the last active node, then hands on its config and states
	 */
	public void changeClusterStatusActive()
	{
		boolean bTakeOver;
		synchronized (lockWaitNodeActive)
		{
			// Only a standby node takes over. On first activation (status 0), ThreadController
			// starts the threads instead.
			bTakeOver = miClusterStatus == 4;
			changeClusterStatus(1);
			if (bTakeOver)
			{
				try
				{
					// Reloads the config file, which may have been replaced by the previous active
					// node's copy.
					loadThreads();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				for (int iIndex = 0; iIndex < mvtThread.size(); iIndex++)
				{
					ManageableThread thr = mvtThread.elementAt(iIndex);
					boolean bStopped = false;
					for (ManageableThreadSate state : listManageableThreadSate)
						bStopped |= state.getThreadID().equals(thr.mstrThreadID) && state.getThreadState() == ManageableThread.THREAD_STOPPED;
					if (!bStopped)
						thr.start();
				}
				logAction("Cluster node " + clusterNode + " takes over");
			}
			// Notified only once the threads are loaded and started, so a waiting state request
			// sees them.
			lockWaitNodeActive.notifyAll();
		}
		// Sent outside the lock, so the send never holds up a waiting state request.
		synCluster(ClusterCommand.NOTIFICATION_ACTIVE_NODE_START, clusterNode);
		if (bTakeOver)
		{
			try
			{
				MemCachedClusterThreadManagerImpl.getInstance(this).synThreadConfig(ManageableThread.loadByThreadConfig());
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			// Sends the state of every thread as it is after the takeover.
			synCluster(ClusterCommand.SYN_THREAD_STATE_FIRST, buildListManageableThreadSate());
		}
	}

	/** Stands by and tells the others (the caller stops the threads) */
	public void changeClusterStatusStandby()
	{
		changeClusterStatus(4);
		synCluster(ClusterCommand.NOTIFICATION_STANDBY_NODE_START, clusterNode);
	}

	/** Sends the command to every other node; nothing without a cluster */
	public void synCluster(int iCommand, Serializable obj)
	{
		JChannel channel = clusterChannel;
		// Without a connected cluster, nothing is sent. A null destination sends to every member.
		if (channel == null || !channel.isConnected())
			return;
		try
		{
			channel.send(null, new ClusterCommand(iCommand, obj));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/** Asks the node at the address for its ClusterNode (GET_CACHE_STATE), giving this one */
	public void getCacheState(Address address) throws Exception
	{
		// Only for use after joinCluster has set clusterChannel.
		clusterChannel.send(address, new ClusterCommand(ClusterCommand.GET_CACHE_STATE, clusterNode));
	}

	/** The other nodes known as active */
	public List<ClusterNode> findActiveMode()
	{
		List<ClusterNode> lsNode = new ArrayList<ClusterNode>();
		for (ClusterNode nd : hashMemberNodes.values())
		{
			// Compared by cluster address to leave this node out.
			if (nd.isActiveNode() && !nd.getAddressCluster().equals(clusterNode.getAddressCluster()))
				lsNode.add(nd);
		}
		return lsNode;
	}

	/** The other active nodes, null when there is none */
	public List<ClusterNode> checkDuplicatedActiveNodes()
	{
		List<ClusterNode> lsNode = findActiveMode();
		// Callers get null, not an empty list, when there is no other active node.
		return lsNode.isEmpty() ? null : lsNode;
	}

	/** The state of each thread: running unless stopped or told to stop */
	public Vector<ManageableThreadSate> buildListManageableThreadSate()
	{
		Vector<ManageableThread> vtThread = mvtThread;
		Vector<ManageableThreadSate> vtState = new Vector<ManageableThreadSate>();
		for (int iIndex = 0; iIndex < vtThread.size(); iIndex++)
		{
			ManageableThread thr = vtThread.elementAt(iIndex);
			// A thread still finishing its session after a stop counts as stopped, so a node
			// taking over does not restart it.
			boolean bRunning = thr.isRunning() && thr.miThreadCommand != ManageableThread.COMMAND_STOP;
			vtState.addElement(new ManageableThreadSate(thr.mstrThreadID, bRunning ? ManageableThread.THREAD_RUNNING : ManageableThread.THREAD_STOPPED));
		}
		return vtState;
	}
}
