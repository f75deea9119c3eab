/*
 * Records user actions over the connection from setConnection, with the IP address from
 * setIPAddress, which is empty by default. logHeader inserts one ACTION_LOG row under a new
 * sequence ID and returns that ID. The detail methods take that ID and each insert an
 * ACTION_LOG_DETAIL row holding row text from getRowText. An insert keeps only the after text and
 * a delete only the before text. An update takes two calls: logBeforeUpdate, made before the
 * change, returns the change ID, table and condition, and logAfterUpdate, made afterwards with
 * that Vector, fills in AFTER_DATA.
 */
package com.vellanix.util;

import com.vellanix.sql.Database;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Vector;

/**
 * The log of the users' actions in the tables ACTION_LOG and ACTION_LOG_DETAIL
 * (resource/com/vellanix/util/DBTable.sql): a header per action, and the rows a change touched
 * as text ("COLUMN=value;..." a line per row) before and after it
 */
public class DBTableLogUtil implements LogInterface
{
	private Connection mcnMain;
	private String mstrIPAddress = "";

	public void setConnection(Connection cn)
	{
		mcnMain = cn;
	}

	public void setIPAddress(String strIPAddress)
	{
		mstrIPAddress = strIPAddress;
	}

	public String logHeader(String strModuleName, String strUserName, String strActionType) throws Exception
	{
		String strLogID = Database.getSequenceValue(mcnMain, "ACTION_LOG_SEQ", null, null);
		// The log date comes from the database's SYSDATE, not from the Java clock.
		Database.executeUpdate(mcnMain, "INSERT INTO ACTION_LOG (LOG_ID, MODULE_NAME, USER_NAME, ACTION_TYPE, IP_ADDRESS, LOG_DATE) VALUES (?, ?, ?, ?, ?, SYSDATE)",
				new String[]{strLogID, strModuleName, strUserName, strActionType, mstrIPAddress});
		return strLogID;
	}

	public void logAfterInsert(String strLogID, String strTableName, String strCondition) throws Exception
	{
		// Called after the insert, so BEFORE_DATA stays null and the after text holds the rows
		// that meet the condition at that moment.
		logDetail(strLogID, strTableName, strCondition, null, getRowText(strTableName, strCondition));
	}

	/**
	 * Gives the change ID, table and condition for logAfterUpdate
	 */
	public Vector logBeforeUpdate(String strLogID, String strTableName, String strCondition) throws Exception
	{
		Vector vtReturn = new Vector();
		// Element 0 is the change ID, 1 the table and 2 the condition; logAfterUpdate reads them
		// by these positions.
		vtReturn.addElement(logDetail(strLogID, strTableName, strCondition, getRowText(strTableName, strCondition), null));
		vtReturn.addElement(strTableName);
		vtReturn.addElement(strCondition);
		return vtReturn;
	}

	public void logAfterUpdate(Vector vtChangeID) throws Exception
	{
		// Runs the same table and condition again after the change, so rows the update moved out
		// of the condition are missing from the after text.
		Database.executeUpdate(mcnMain, "UPDATE ACTION_LOG_DETAIL SET AFTER_DATA = ? WHERE CHANGE_ID = ?",
				new String[]{getRowText((String)vtChangeID.elementAt(1), (String)vtChangeID.elementAt(2)), (String)vtChangeID.elementAt(0)});
	}

	public void logBeforeDelete(String strLogID, String strTableName, String strCondition) throws Exception
	{
		// Must run before the delete, since the rows are gone afterwards; AFTER_DATA stays null.
		logDetail(strLogID, strTableName, strCondition, getRowText(strTableName, strCondition), null);
	}

	private String logDetail(String strLogID, String strTableName, String strCondition, String strBefore, String strAfter) throws Exception
	{
		// Each detail row gets its own ID from ACTION_LOG_DETAIL_SEQ and is tied to its header by
		// LOG_ID.
		String strChangeID = Database.getSequenceValue(mcnMain, "ACTION_LOG_DETAIL_SEQ", null, null);
		Database.executeUpdate(mcnMain, "INSERT INTO ACTION_LOG_DETAIL (CHANGE_ID, LOG_ID, TABLE_NAME, CONDITION_TEXT, BEFORE_DATA, AFTER_DATA) VALUES (?, ?, ?, ?, ?, ?)",
				new String[]{strChangeID, strLogID, strTableName, strCondition, strBefore, strAfter});
		return strChangeID;
	}

	/**
	 * The rows of the table that meet the condition (an SQL condition without WHERE)
	 */
	private String getRowText(String strTableName, String strCondition) throws Exception
	{
		Statement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = mcnMain.createStatement();
			// A null or empty condition selects the whole table; table T with condition "ID = 5"
			// runs "SELECT * FROM T WHERE ID = 5".
			rs = stmt.executeQuery("SELECT * FROM " + strTableName + (strCondition == null || strCondition.length() == 0 ? "" : " WHERE " + strCondition));
			ResultSetMetaData meta = rs.getMetaData();
			StringBuilder str = new StringBuilder();
			while (rs.next())
			{
				for (int iIndex = 1; iIndex <= meta.getColumnCount(); iIndex++)
					str.append(meta.getColumnName(iIndex)).append('=').append(StringUtil.nvl(rs.getString(iIndex), "")).append(';');
				str.append('\n');
			}
			return str.toString();
		}
		finally
		{
			Database.closeObject(rs);
			Database.closeObject(stmt);
		}
	}
}
