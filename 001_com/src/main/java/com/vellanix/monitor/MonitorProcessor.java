package com.vellanix.monitor;

import com.vellanix.ddtp.ServletProcessor;
import com.vellanix.util.StringUtil;

import java.util.Hashtable;

/**
 * The monitor's processor of the server's pushes: it keeps each thread's log and status
 */
public class MonitorProcessor extends ServletProcessor
{
	/** Length of the time that starts each log line, "dd/MM HH:mm:ss " */
	private static final int TIME_LENGTH = 15;
	public Hashtable mhtLog = new Hashtable();
	public Hashtable mhtStatus = new Hashtable();

	/**
	 * A log line of a thread; a line with an anchor update replaces the line of the same anchor
	 */
	public void logMonitor() throws Exception
	{
		// A push without a thread id goes to the log kept under "".
		String strThreadID = StringUtil.nvl(request.getString("ThreadID"), "");
		String strLog = StringUtil.nvl(request.getString("LogResult"), "");
		String strUpdate = request.getString("AnchorUpdate");
		mhtStatus.put(strThreadID, StringUtil.nvl(request.getString("ThreadStatus"), ""));
		StringBuffer strBuffer = getLog(strThreadID);
		// Locked because the panel reads this buffer on the Swing thread while pushes write it on
		// the connection's thread.
		synchronized (strBuffer)
		{
			int iAnchor = -1;
			int iEnd = -1;
			// Anchoring needs an update text at the very end of the line, before "\r\n", and a
			// line longer than its time.
			if (strUpdate != null && strUpdate.length() > 0 && strLog.endsWith(strUpdate + "\r\n") && strLog.length() > TIME_LENGTH)
			{
				// The anchor is the text between the time and the update. Example: "01/02 10:00:00
				// Copy 40%\r\n" with update "40%" gives "Copy ".
				String strAnchor = strLog.substring(TIME_LENGTH, strLog.length() - strUpdate.length() - 2);
				for (int iStart = 0; iAnchor < 0 && iStart < strBuffer.length(); iStart = iEnd)
				{
					// iEnd is one past the line's '\n', or the buffer's end for a last line
					// without one.
					iEnd = strBuffer.indexOf("\n", iStart) + 1;
					if (iEnd == 0)
						iEnd = strBuffer.length();
					// Compared after each stored line's own time, since the times differ.
					if (strBuffer.substring(iStart, iEnd).startsWith(strAnchor, TIME_LENGTH))
						iAnchor = iStart;
				}
			}
			// The first line with the anchor is replaced whole, line end included, so it keeps its
			// place. Otherwise the line is appended, always ending in a line break.
			if (iAnchor >= 0)
				strBuffer.replace(iAnchor, iEnd, strLog);
			else
				strBuffer.append(strLog.endsWith("\n") ? strLog : strLog + "\r\n");
		}
	}

	/**
	 * The log of a thread as received so far
	 */
	public StringBuffer getLog(String strThreadID)
	{
		// Locked so two pushes for a new thread do not create two buffers.
		synchronized (mhtLog)
		{
			StringBuffer strBuffer = (StringBuffer)mhtLog.get(strThreadID);
			if (strBuffer == null)
			{
				strBuffer = new StringBuffer();
				mhtLog.put(strThreadID, strBuffer);
			}
			return strBuffer;
		}
	}
}
