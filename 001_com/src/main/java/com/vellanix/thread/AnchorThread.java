/*
 * Adds anchor-style logging to a managed thread, where each message is an anchor text plus an
 * update text. A message is first checked against the thread's log level, is optionally mailed,
 * and is then formatted into one timestamped line. That line is pushed to the monitor connections
 * through the main manager and then appended to the thread's log file, in that order. The Anchor
 * parameter is a Y/N choice read into mblAnchor when parameters are filled.
 */
package com.vellanix.thread;

import com.vellanix.ddtp.DDTP;
import com.vellanix.util.AppException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public abstract class AnchorThread 	extends 
	ManageableThread
{
	/**
	 * Set by fillParameter to true only when the Anchor parameter equals "Y"; until then it keeps
	 * its initial true.
	 */
	boolean mblAnchor = true;
	@Override
	public void fillParameter() throws AppException {
		super.fillParameter();
		mblAnchor = "Y".equals(loadMandatory("Anchor"));
	}
	@Override
	@SuppressWarnings("unchecked")
	public Vector getParameterDefinition() {
		Vector vtReturn = new Vector();
		Vector vtValue = new Vector();
		vtValue.addElement("Y");
		vtValue.addElement("N");
		
		// Anchor comes first, ahead of every superclass definition added after it.
		vtReturn.addElement(createParameterDefinition("Anchor", "", ParameterType.PARAM_COMBOBOX, vtValue, "Anchor log monitor or not"));
		vtReturn.addAll(super.getParameterDefinition());
		return vtReturn; 
	}	

	//------------------------------------------------------------------------
	// Log types: 0 debug, 1 trace, 2 info, 3 warn, 4 error, 5 fatal
	public void logAnchor(String strLogAnchor, String strLogUpdate)
	{
		this.logAnchor(strLogAnchor, strLogUpdate, false, 2);
	}
	public void logAnchorTrace(String strLogAnchor, String strLogUpdate)
	{
		this.logAnchor(strLogAnchor, strLogUpdate, false, 1);
	}
	public void logAnchorDebug(String strLogAnchor, String strLogUpdate)
	{
		this.logAnchor(strLogAnchor, strLogUpdate, false, 0);
	}
	public void logAnchorWarn(String strLogAnchor, String strLogUpdate)
	{
		this.logAnchor(strLogAnchor, strLogUpdate, false, 3);
	}
	public void logAnchorError(String strLogAnchor, String strLogUpdate)
	{
		this.logAnchor(strLogAnchor, strLogUpdate, false, 4);
	}
	public void logAnchorFatal(String strLogAnchor, String strLogUpdate)
	{
		this.logAnchor(strLogAnchor, strLogUpdate, false, 5);
	}
	//------------------------------------------------------------------------	
	public void logAnchor(String strLogAnchor, String strLogUpdate, int iLogType)
	{
		this.logAnchor(strLogAnchor, strLogUpdate, false, iLogType);
	}
	
	/**
	 * With miLogLevel 2, a warn (3) passes the filter while a debug (0) is dropped before any mail
	 * or output.
	 */
	public void logAnchor(String strLogAnchor, String strLogUpdate, boolean bSendMail, int iLogType)
	{
		// only log messages at or above the configured log level
		if(iLogType >= miLogLevel) 
		{
			// The mail gets anchor and update joined with no separator, and it is sent before the
			// monitor and file output.
			if (bSendMail)
			{
				this.alertByMail(strLogAnchor + strLogUpdate, iLogType);
			}
			this.logAnchorFileAndUser(strLogAnchor, strLogUpdate, iLogType);
		}
	}
	public void logAnchorToUser(String strLog, String strAnchorUpdate, int iLogType)
	{
		// Monitor output is skipped when there is no manager or it is disconnected, and a send
		// failure is only printed, so logAnchorFileAndUser still writes the file line.
		if (mmgrMain != null)
		{
			if(mmgrMain.isConnected())
			{
				DDTP request = new DDTP();
				request.setString("ThreadID", mstrThreadID);		
				request.setString("LogResult", strLog );
				request.setString("AnchorUpdate", strAnchorUpdate);
				request.setString("LogType", String.valueOf(iLogType));
				request.setString("ThreadStatus", String.valueOf(miThreadStatus));
	
				try
				{				
					mmgrMain.sendRequestToAll(request, "logMonitor", "MonitorProcessor");
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}
	
	public void logAnchorFileAndUser(String strLogAnchor, String strAnchorUpdate, int iLogType)
	{
		// For anchor "Copied: " and update "12" at 14:02:09 on 5 March the line reads "05/03
		// 14:02:09 <type label> Copied: 12" plus CRLF, while the monitor also receives the bare
		// update in AnchorUpdate.
		String strLog = fmt.format(new Date()) + " " + getLogType(iLogType)+ " " +strLogAnchor + strAnchorUpdate + "\r\n";
		logAnchorToUser(strLog, strAnchorUpdate, iLogType);
		logToFile(strLog);
	}
	/**
	 * Day/month pattern with no year, shared by every call on this instance.
	 */
	final SimpleDateFormat fmt = new SimpleDateFormat("dd/MM HH:mm:ss");
}
