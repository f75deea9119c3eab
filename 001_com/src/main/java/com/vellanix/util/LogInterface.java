package com.vellanix.util;

import java.util.Vector;

/**
 * The log of the changes a user makes through the processors: a header per action, then the rows
 * of each table before or after the change
 */
public interface LogInterface
{
	/**
	 * Starts the log of an action (I insert, U update, D delete) and gives its ID
	 */
	public String logHeader(String strModuleName, String strUserName, String strActionType) throws Exception;

	/**
	 * Called after the insert, so the rows matching the condition can be read.
	 */
	public void logAfterInsert(String strLogID, String strTableName, String strCondition) throws Exception;

	/**
	 * Logs the rows before their update and gives what logAfterUpdate needs
	 */
	public Vector logBeforeUpdate(String strLogID, String strTableName, String strCondition) throws Exception;

	/**
	 * Takes the Vector that logBeforeUpdate returned for the same change.
	 */
	public void logAfterUpdate(Vector vtChangeID) throws Exception;

	/**
	 * Called before the delete, while the rows still exist.
	 */
	public void logBeforeDelete(String strLogID, String strTableName, String strCondition) throws Exception;
}
