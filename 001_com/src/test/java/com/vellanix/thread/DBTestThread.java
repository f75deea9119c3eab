package com.vellanix.thread;

import com.vellanix.sql.Database;

/**
 * A thread whose session queries mcnMain (ConnectDB) between logStart and logComplete
 */
public class DBTestThread extends ManageableThread {
	/**
	 * The count is both the record count and the commit count. DatabaseModeTest waits for the
	 * monitor line "Log <id>: <n> users".
	 */
	protected void processSession() throws Exception {
		logStart("APP_USER");
		String strCount = (String) ((java.util.Vector) Database.executeQuery(mcnMain, "SELECT COUNT(*) FROM APP_USER").elementAt(0)).elementAt(0);
		logDetail("Users counted", strCount, "1");
		logComplete(strCount, strCount, "0", "S");
		logMonitor("Log " + mstrLogID + ": " + strCount + " users");
	}
}
