package com.vellanix.thread;

import com.vellanix.ddtp.DDTP;
import com.vellanix.dictionary.Dictionary;
import com.vellanix.dictionary.DictionaryNode;
import com.vellanix.sql.Database;
import com.vellanix.util.AppException;
import com.vellanix.util.FileUtil;
import com.vellanix.util.StringEscapeUtil;
import com.vellanix.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A job the thread manager runs: once started it fills and validates its parameters, then runs
 * sessions (beforeSession, processSession, afterSession) DelayTime seconds apart until it is told
 * to stop (miThreadCommand 2). Its settings and schedules stand in the thread config file, in the
 * thread home (system property thread.home, else the working folder).
 */
public abstract class ManageableThread implements Runnable
{
	public static final int THREAD_STOPPED = 0;
	public static final int THREAD_RUNNING = 1;
	public static final int COMMAND_START = 1;
	public static final int COMMAND_STOP = 2;
	public static final String SCHEDULE_START = "Start";
	public static final String SCHEDULE_STOP = "Stop";
	/** The name of a table row in the thread config file */
	static final String ROW = "Row";
	/** Guards the thread config file */
	static final Object CONFIG_LOCK = new Object();

	protected ThreadManager mmgrMain;
	protected Connection mcnMain;
	protected String mstrThreadID;
	protected String mstrThreadName;
	protected String mstrLogID;
	/**
	 * Both fields are volatile because stop and the manager read or set them from other threads
	 * without a lock.
	 */
	protected volatile int miThreadCommand;
	protected volatile int miThreadStatus = THREAD_STOPPED;
	/** Log types below it are not logged (AnchorThread) */
	protected int miLogLevel;
	/** Seconds between two sessions */
	protected int miDelayTime;
	protected boolean mbAutoConnectDB;
	/** Values by name: a String, or a Vector of rows for a table */
	protected Hashtable mhtParameter = new Hashtable();
	/** Rows (ScheduleID, Command, Time) */
	protected Vector mvtSchedule = new Vector();
	protected Thread mthrMain;
	private final Object mobjDelay = new Object();
	/**
	 * SimpleDateFormat is not thread-safe, so every use locks it. logToFile takes the same lock,
	 * so each line is also written whole.
	 */
	private final SimpleDateFormat mfmtLog = new SimpleDateFormat("dd/MM HH:mm:ss");

	/** One session of work */
	protected abstract void processSession() throws Exception;

	//------------------------------------------------------------------------
	public void fillParameter() throws AppException
	{
		// Only an exact "Y" connects; a missing value or any other text means no connection.
		mbAutoConnectDB = "Y".equals(getParameter("ConnectDB"));
		// A missing, non-numeric or negative DelayTime throws AppException here. run then stops
		// the thread before any session. 0 means sessions run back to back.
		miDelayTime = loadUnsignedInteger("DelayTime");
		miLogLevel = loadUnsignedInteger("LogLevel");
	}

	public void validateParameter() throws Exception
	{
	}

	public void beforeSession() throws Exception
	{
	}

	public void afterSession() throws Exception
	{
	}

	/** The definitions common to every thread */
	public Vector getParameterDefinition()
	{
		Vector vtReturn = new Vector();
		Vector vtValue = new Vector();
		vtValue.addElement("Y");
		vtValue.addElement("N");
		vtReturn.addElement(createParameterDefinition("ConnectDB", "N", ParameterType.PARAM_COMBOBOX, vtValue, "Connect to the server database before each session"));
		vtReturn.addElement(createParameterDefinition("DelayTime", "60", ParameterType.PARAM_TEXTBOX_MASK, "99999990", "Seconds between two sessions"));
		vtValue = new Vector();
		for (int iIndex = 0; iIndex <= 5; iIndex++)
			vtValue.addElement(String.valueOf(iIndex));
		vtReturn.addElement(createParameterDefinition("LogLevel", "0", ParameterType.PARAM_COMBOBOX, vtValue, "Lowest log type logged: 0 debug, 1 trace, 2 info, 3 warn, 4 error, 5 fatal"));
		return vtReturn;
	}

	public ParameterDefinition createParameterDefinition(String strName, Object objDefault, String strType, Object objDefinition)
	{
		return new ParameterDefinition(strName, objDefault, strType, objDefinition);
	}

	public ParameterDefinition createParameterDefinition(String strName, Object objDefault, String strType, Object objDefinition, String strDescription)
	{
		return new ParameterDefinition(strName, objDefault, strType, objDefinition, strDescription);
	}

	public ParameterDefinition createParameterDefinition(String strName, Object objDefault, String strType, Object objDefinition, String strDescription, String strIndex)
	{
		return new ParameterDefinition(strName, objDefault, strType, objDefinition, strDescription, strIndex);
	}

	public void removeParameterDefinition(Vector vtDefinition, String strName)
	{
		// Walks backwards so every definition of that name is removed without skipping neighbours.
		for (int iIndex = vtDefinition.size() - 1; iIndex >= 0; iIndex--)
		{
			if (((ParameterDefinition)vtDefinition.elementAt(iIndex)).getName().equals(strName))
				vtDefinition.removeElementAt(iIndex);
		}
	}

	//------------------------------------------------------------------------
	public String loadMandatory(String strName) throws AppException
	{
		// A missing parameter becomes "" so that ParameterUtil reports it as empty (FSS-00002) and
		// does not fail on null.
		return ParameterUtil.loadMandatory(strName, StringUtil.nvl(getParameter(strName), ""));
	}

	public int loadUnsignedInteger(String strName) throws AppException
	{
		return ParameterUtil.loadUnsignedInteger(strName, StringUtil.nvl(getParameter(strName), ""));
	}

	public String loadDirectory(String strName, boolean bMandatory, boolean bCreate) throws AppException
	{
		return ParameterUtil.loadDirectory(strName, StringUtil.nvl(getParameter(strName), ""), bMandatory, bCreate);
	}

	public Object getParameter(String strName)
	{
		return mhtParameter.get(strName);
	}

	public void setParameter(String strName, Object objValue)
	{
		// Hashtable refuses null values, so null means remove; the table never holds null.
		if (objValue == null)
			mhtParameter.remove(strName);
		else
			mhtParameter.put(strName, objValue);
	}

	/** Writes the thread (name, class, parameters, schedules) into the thread config file */
	public void storeConfig() throws Exception
	{
		// The whole file is read, changed and rewritten. Without the lock, two threads storing at
		// once could each drop the other's node.
		synchronized (CONFIG_LOCK)
		{
			Dictionary dic = loadThreadConfig();
			DictionaryNode nd = createConfigNode();
			// Set by hand because the node goes straight into the child list below.
			nd.mndParent = dic.mndRoot;
			Vector vt = dic.mndRoot.getChildList();
			// An existing node of this ID is replaced in place, so the thread keeps its position
			// in the file. A new ID gives -1 and is appended.
			int iIndex = vt.indexOf(dic.mndRoot.getChild(mstrThreadID));
			if (iIndex < 0)
				vt.addElement(nd);
			else
				vt.setElementAt(nd, iIndex);
			dic.store(getHomeFile(ThreadConstant.THREAD_CONFIG_FILE).getPath());
		}
	}

	//------------------------------------------------------------------------
	// Log types: 0 debug, 1 trace, 2 info, 3 warn, 4 error, 5 fatal
	public String getLogType(int iLogType)
	{
		String[] strType = {"DEBUG", "TRACE", "INFO", "WARN", "ERROR", "FATAL"};
		// A type outside 0..5 prints as its number, e.g. 7 gives "7".
		return (iLogType >= 0 && iLogType < strType.length) ? strType[iLogType] : String.valueOf(iLogType);
	}

	/** Logs an info line to the thread log and to the connected monitors */
	public void logMonitor(String strLog)
	{
		String str;
		synchronized (mfmtLog)
		{
			// Formatted under the lock because the format object is shared. Each line ends in
			// CRLF.
			str = mfmtLog.format(new Date()) + " " + getLogType(2) + " " + strLog + "\r\n";
		}
		logToFile(str);
		// The file always gets the line; monitors get it only while at least one is connected.
		if (mmgrMain != null && mmgrMain.isConnected())
		{
			DDTP request = new DDTP();
			request.setString("ThreadID", mstrThreadID);
			request.setString("LogResult", str);
			request.setString("LogType", "2");
			request.setString("ThreadStatus", String.valueOf(miThreadStatus));
			try
			{
				mmgrMain.sendRequestToAll(request, "logMonitor", "MonitorProcessor");
			}
			catch (Exception ex)
			{
				// A failed send is only printed, so logging never throws to the caller.
				ex.printStackTrace();
			}
		}
	}

	//------------------------------------------------------------------------
	// Alerts by mail: they wait in the manager's alert log until an SMTPAlerter mails them

	/** Logs an info line, and alerts by mail too when bSendMail */
	public void logMonitor(String strLog, boolean bSendMail)
	{
		logMonitor(strLog);
		if (bSendMail)
			alertByMail(strLog, 2);
	}

	/**
	 * Appends the alert to the manager's alert log: one line of the date, thread ID, thread name,
	 * log type and the alert, each Java-escaped, separated by tabs
	 */
	public void alertByMail(String strAlert, int iLogType)
	{
		// Without a manager or an alert log file, the alert is dropped silently.
		File fl = mmgrMain == null ? null : mmgrMain.getAlertLogFile();
		if (fl == null)
			return;
		// Locks the manager, which logAction also locks, so lines written by different threads
		// never interleave.
		synchronized (mmgrMain)
		{
			OutputStream os = null;
			try
			{
				if (fl.getParentFile() != null)
					FileUtil.forceFolderExist(fl.getParent());
				os = new FileOutputStream(fl, true);
				String[] str = {StringUtil.format(new Date(), "dd/MM/yyyy HH:mm:ss"), mstrThreadID, StringUtil.nvl(mstrThreadName, ""), getLogType(iLogType), StringUtil.nvl(strAlert, "")};
				for (int iIndex = 0; iIndex < str.length; iIndex++)
					str[iIndex] = StringEscapeUtil.escapeJava(str[iIndex]);
				os.write((StringUtil.join(str, "\t") + "\r\n").getBytes("UTF-8"));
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

	/** True when a running SMTPAlerter of the manager mails the alert log */
	public boolean shouldAlertByMail()
	{
		if (mmgrMain == null || mmgrMain.getAlertLogFile() == null)
			return false;
		Vector vt = mmgrMain.getThreadList();
		for (int iIndex = 0; iIndex < vt.size(); iIndex++)
		{
			// The instanceof test comes first because only an SMTPAlerter counts; its run state is
			// then checked.
			if (vt.elementAt(iIndex) instanceof SMTPAlerter && ((ManageableThread)vt.elementAt(iIndex)).isRunning())
				return true;
		}
		return false;
	}

	/** Appends to the thread log, Log/<ThreadID>.log in the thread home */
	public void logToFile(String strLog)
	{
		File fl = getHomeFile("Log" + File.separator + mstrThreadID + ".log");
		// Uses the date-format lock, so this thread's lines reach the file whole and in order.
		synchronized (mfmtLog)
		{
			OutputStream os = null;
			try
			{
				FileUtil.forceFolderExist(fl.getParent());
				os = new FileOutputStream(fl, true);
				os.write(strLog.getBytes("UTF-8"));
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

	//------------------------------------------------------------------------
	public boolean isRunning()
	{
		// Read once so that the null test and isAlive check the same Thread.
		Thread thr = mthrMain;
		return thr != null && thr.isAlive();
	}

	/** Starts the thread unless it runs */
	public synchronized void start()
	{
		// Ignored while the old thread is alive, including while it finishes its session after a
		// stop.
		if (isRunning())
			return;
		// Set before the new thread starts, so its loop never sees an old COMMAND_STOP.
		miThreadCommand = COMMAND_START;
		miThreadStatus = THREAD_RUNNING;
		mthrMain = new Thread(this, "Thread " + mstrThreadID);
		mthrMain.start();
	}

	/** Asks the thread to stop; it ends after its current session */
	public void stop()
	{
		miThreadCommand = COMMAND_STOP;
		synchronized (mobjDelay)
		{
			// Wakes the delay wait, so a stop need not wait out DelayTime; a session in progress
			// still runs to its end.
			mobjDelay.notifyAll();
		}
	}

	public void run()
	{
		try
		{
			logMonitor("Thread '" + mstrThreadName + "' started");
			// A failure here goes to the outer catch: the thread logs it and stops without running
			// any session.
			fillParameter();
			validateParameter();
			while (miThreadCommand != COMMAND_STOP)
			{
				try
				{
					// Inside the try, so a failed connection is logged like a session error and
					// retried after the delay.
					openConnection();
					beforeSession();
					processSession();
				}
				catch (Exception e)
				{
					e.printStackTrace();
					logMonitor("Error occured\r\n\t" + e.getMessage());
				}
				finally
				{
					// Runs even when beforeSession or processSession failed. If it throws,
					// closeConnection below is skipped and the thread ends through the outer
					// catch.
					afterSession();
					closeConnection();
				}
				synchronized (mobjDelay)
				{
					// The check and the wait share the lock that stop notifies on, so a stop
					// cannot slip in between them. The long multiply avoids int overflow: 99999990
					// s is 99999990000 ms.
					if (miThreadCommand != COMMAND_STOP && miDelayTime > 0)
						mobjDelay.wait(miDelayTime * 1000L);
				}
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			logMonitor("Error occured\r\n\t" + e.getMessage());
		}
		finally
		{
			// Closes again because a throwing afterSession skips the close inside the loop.
			closeConnection();
			// The status is set first, so the stop message already tells the monitors 0.
			miThreadStatus = THREAD_STOPPED;
			logMonitor("Thread '" + mstrThreadName + "' stopped");
		}
	}

	//------------------------------------------------------------------------
	// Database: the session's connection (ConnectDB) and the run log in THREAD_LOG and
	// THREAD_LOG_DETAIL (resource/com/vellanix/util/DBTable.sql), written on mcnMain

	/** Takes mcnMain from the manager before a session when the thread connects (ConnectDB) */
	protected void openConnection() throws Exception
	{
		// With ConnectDB off, mcnMain is left as it is.
		if (mbAutoConnectDB)
			mcnMain = mmgrMain.getConnection();
	}

	/** Gives back the connection openConnection took */
	protected void closeConnection()
	{
		if (!mbAutoConnectDB)
			return;
		Database.closeObject(mcnMain);
		mcnMain = null;
	}

	/** Starts the log of a run (of the file named) and keeps its ID in mstrLogID */
	public void logStart(String strFileName) throws Exception
	{
		// The ID stays on the instance; logDetail and logComplete write to the run last started,
		// so logStart must come first.
		mstrLogID = Database.getSequenceValue(mcnMain, "THREAD_LOG_SEQ", null, null);
		Database.executeUpdate(mcnMain, "INSERT INTO THREAD_LOG (LOG_ID, THREAD_ID, FILE_NAME, START_DATE) VALUES (?, ?, ?, SYSDATE)",
				new String[]{mstrLogID, mstrThreadID, strFileName});
	}

	/** Adds a line to the log of the run: what happened, the record it happened to and where */
	public void logDetail(String strDescription, String strRecord, String strPosition) throws Exception
	{
		Database.executeUpdate(mcnMain, "INSERT INTO THREAD_LOG_DETAIL (DETAIL_ID, LOG_ID, DESCRIPTION, RECORD_DATA, RECORD_POSITION) VALUES (?, ?, ?, ?, ?)",
				new String[]{Database.getSequenceValue(mcnMain, "THREAD_LOG_DETAIL_SEQ", null, null), mstrLogID, strDescription, strRecord, strPosition});
	}

	/** Ends the log of the run with its counts and status (S success, F failure) */
	public void logComplete(String strRecordCount, String strCommitCount, String strErrorCount, String strStatus) throws Exception
	{
		Database.executeUpdate(mcnMain, "UPDATE THREAD_LOG SET END_DATE = SYSDATE, RECORD_COUNT = ?, COMMIT_COUNT = ?, ERROR_COUNT = ?, STATUS = ? WHERE LOG_ID = ?",
				new String[]{strRecordCount, strCommitCount, strErrorCount, strStatus, mstrLogID});
	}

	//------------------------------------------------------------------------
	// Thread config file

	/** A file of the thread home */
	static File getHomeFile(String strName)
	{
		// Without the thread.home property, the path is relative to the working folder.
		return new File(StringUtil.nvl(System.getProperty("thread.home"), "."), strName);
	}

	/** The thread config file, empty when there is none */
	static Dictionary loadThreadConfig() throws IOException
	{
		File fl = getHomeFile(ThreadConstant.THREAD_CONFIG_FILE);
		// A missing file gives an empty Dictionary, so the first storeConfig creates the file.
		return fl.isFile() ? new Dictionary(fl.getPath()) : new Dictionary();
	}

	/** The bytes of the thread config file (none when there is no file) */
	public static byte[] loadByThreadConfig() throws IOException
	{
		synchronized (CONFIG_LOCK)
		{
			File fl = getHomeFile(ThreadConstant.THREAD_CONFIG_FILE);
			byte[] bt = new byte[fl.isFile() ? (int)fl.length() : 0];
			InputStream is = null;
			try
			{
				// An empty or missing file opens no stream and returns zero bytes.
				if (bt.length > 0)
				{
					is = new FileInputStream(fl);
					int iRead = 0;
					// Loops because one read may return fewer bytes than asked.
					while (iRead < bt.length)
						iRead += is.read(bt, iRead, bt.length - iRead);
				}
			}
			finally
			{
				FileUtil.safeClose(is);
			}
			return bt;
		}
	}

	/** Replaces the thread config file by these bytes, through SYN_<file>.TMP */
	public static void synThreadConfigFile(byte[] btConfig) throws IOException
	{
		synchronized (CONFIG_LOCK)
		{
			// Written to a temp file and then renamed, so the config file is replaced whole rather
			// than rewritten in place.
			File flTemp = getHomeFile("SYN_" + ThreadConstant.THREAD_CONFIG_FILE + ".TMP");
			OutputStream os = new FileOutputStream(flTemp);
			try
			{
				os.write(btConfig);
			}
			finally
			{
				os.close();
			}
			FileUtil.renameFile(flTemp.getPath(), getHomeFile(ThreadConstant.THREAD_CONFIG_FILE).getPath());
		}
	}

	/** Takes name, parameters and schedules from the node of the thread in the config file */
	void loadConfig(DictionaryNode nd)
	{
		mstrThreadName = nd.getString("Name");
		// Replaces rather than merges: values set before are dropped.
		mhtParameter = new Hashtable();
		DictionaryNode ndParameter = nd.getChild("Parameter");
		Vector vtDefinition = getParameterDefinition();
		for (int iIndex = 0; iIndex < vtDefinition.size(); iIndex++)
		{
			ParameterDefinition def = (ParameterDefinition)vtDefinition.elementAt(iIndex);
			DictionaryNode ndValue = ndParameter == null ? null : ndParameter.getChild(def.getName());
			// A missing plain parameter takes its default. A missing table goes to loadValue and
			// becomes an empty Vector. A null default is stored as "", since setParameter would
			// remove it.
			Object obj = (ndValue == null && !ParameterType.PARAM_TABLE.equals(def.getType())) ? def.getDefaultValue() : loadValue(ndValue, def);
			setParameter(def.getName(), obj == null ? "" : obj);
		}
		// Parameters in the file with no definition are kept too, so storing them back keeps them.
		// Their kind is guessed by loadValue.
		Vector vt = ndParameter == null ? new Vector() : ndParameter.getChildList();
		for (int iIndex = 0; iIndex < vt.size(); iIndex++)
		{
			DictionaryNode ndValue = (DictionaryNode)vt.elementAt(iIndex);
			if (!mhtParameter.containsKey(ndValue.mstrName))
				setParameter(ndValue.mstrName, loadValue(ndValue, null));
		}
		mvtSchedule = new Vector();
		DictionaryNode ndSchedule = nd.getChild("Schedule");
		vt = ndSchedule == null ? new Vector() : ndSchedule.getChildList();
		for (int iIndex = 0; iIndex < vt.size(); iIndex++)
		{
			DictionaryNode ndRow = (DictionaryNode)vt.elementAt(iIndex);
			Vector vtRow = new Vector();
			// The name of a row node is its ScheduleID.
			vtRow.addElement(ndRow.mstrName);
			vtRow.addElement(ndRow.getString("Command"));
			vtRow.addElement(ndRow.getString("Time"));
			mvtSchedule.addElement(vtRow);
		}
	}

	/** A value: a table (rows of column values, by the column names) or a String */
	static Object loadValue(DictionaryNode nd, ParameterDefinition def)
	{
		// Without a definition, only a node with children is a table. A table saved with no rows
		// reloads as a String, not an empty Vector.
		boolean bTable = def == null ? (nd != null && nd.getChildList().size() > 0) : ParameterType.PARAM_TABLE.equals(def.getType());
		if (!bTable)
			return nd == null ? "" : nd.getValue();
		Vector vtColumn = (def != null && def.getDefinition() instanceof Vector) ? (Vector)def.getDefinition() : null;
		Vector vtReturn = new Vector();
		Vector vt = nd == null ? new Vector() : nd.getChildList();
		for (int iIndex = 0; iIndex < vt.size(); iIndex++)
		{
			DictionaryNode ndRow = (DictionaryNode)vt.elementAt(iIndex);
			Vector vtRow = new Vector();
			Vector vtCell = ndRow.getChildList();
			// With column definitions, cells are read by column name in definition order; a
			// missing cell gets its empty value and extra cells are ignored. Without them, cells
			// are read by position.
			for (int iColumn = 0; iColumn < (vtColumn == null ? vtCell.size() : vtColumn.size()); iColumn++)
			{
				if (vtColumn == null)
					vtRow.addElement(loadValue((DictionaryNode)vtCell.elementAt(iColumn), null));
				else
				{
					ParameterDefinition defColumn = (ParameterDefinition)vtColumn.elementAt(iColumn);
					vtRow.addElement(loadValue(ndRow.getChild(defColumn.getName()), defColumn));
				}
			}
			vtReturn.addElement(vtRow);
		}
		return vtReturn;
	}

	/** The node of the thread in the config file */
	DictionaryNode createConfigNode()
	{
		DictionaryNode nd = new DictionaryNode(mstrThreadID, "");
		nd.addChild(new DictionaryNode("Name", StringUtil.nvl(mstrThreadName, "")));
		nd.addChild(new DictionaryNode("Class", getClass().getName()));
		DictionaryNode ndParameter = nd.addChild(new DictionaryNode("Parameter", ""));
		// Works on a copy, so removing the defined names leaves only the rest and mhtParameter is
		// untouched.
		Hashtable htRest = (Hashtable)mhtParameter.clone();
		Vector vtDefinition = getParameterDefinition();
		for (int iIndex = 0; iIndex < vtDefinition.size(); iIndex++)
		{
			ParameterDefinition def = (ParameterDefinition)vtDefinition.elementAt(iIndex);
			storeValue(ndParameter, def.getName(), htRest.remove(def.getName()), def);
		}
		// Hashtable order is not defined, so these parameters come out in no fixed order.
		for (Enumeration enm = htRest.keys(); enm.hasMoreElements();)
		{
			String strName = (String)enm.nextElement();
			storeValue(ndParameter, strName, htRest.get(strName), null);
		}
		DictionaryNode ndSchedule = nd.addChild(new DictionaryNode("Schedule", ""));
		for (int iIndex = 0; iIndex < mvtSchedule.size(); iIndex++)
		{
			Vector vtRow = (Vector)mvtSchedule.elementAt(iIndex);
			DictionaryNode ndRow = ndSchedule.addChild(new DictionaryNode((String)vtRow.elementAt(0), ""));
			ndRow.addChild(new DictionaryNode("Command", (String)vtRow.elementAt(1)));
			ndRow.addChild(new DictionaryNode("Time", (String)vtRow.elementAt(2)));
		}
		return nd;
	}

	static void storeValue(DictionaryNode ndParent, String strName, Object obj, ParameterDefinition def)
	{
		DictionaryNode nd = ndParent.addChild(new DictionaryNode(strName, ""));
		if (!(obj instanceof Vector))
		{
			nd.mstrValue = StringUtil.nvl(obj, "");
			return;
		}
		Vector vtColumn = (def != null && def.getDefinition() instanceof Vector) ? (Vector)def.getDefinition() : new Vector();
		Vector vt = (Vector)obj;
		for (int iIndex = 0; iIndex < vt.size(); iIndex++)
		{
			Vector vtRow = (Vector)vt.elementAt(iIndex);
			// Every row node has the same name; rows are read back by position, not by name.
			DictionaryNode ndRow = nd.addChild(new DictionaryNode(ROW, ""));
			for (int iColumn = 0; iColumn < vtRow.size(); iColumn++)
			{
				ParameterDefinition defColumn = iColumn < vtColumn.size() ? (ParameterDefinition)vtColumn.elementAt(iColumn) : null;
				// Cells beyond the definitions are named by index, e.g. index 4 gives "Column4".
				// Reading back with definitions skips them.
				storeValue(ndRow, defColumn == null ? "Column" + iColumn : defColumn.getName(), vtRow.elementAt(iColumn), defColumn);
			}
		}
	}
}
