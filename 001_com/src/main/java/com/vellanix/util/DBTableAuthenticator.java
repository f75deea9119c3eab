/*
 * Checks users and rights against APP_USER and APP_USER_RIGHT over a connection that setConnection
 * must supply before either method is called. authenticate looks up an active user (STATUS '1') by
 * name and compares the stored password text with the given one. checkPrivilege looks for the
 * right's letter in the user's RIGHT_CODE for the module. Both throw an AppException on failure
 * and close their result set and statement in finally.
 */
package com.vellanix.util;

import com.vellanix.sql.Database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Users and their rights in the tables APP_USER and APP_USER_RIGHT (resource/com/vellanix/util/DBTable.sql)
 */
public class DBTableAuthenticator implements AuthenticateInterface
{
	private Connection mcnMain;

	public void setConnection(Connection cn)
	{
		mcnMain = cn;
	}

	public String authenticate(String strUserName, String strPassword) throws Exception
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = mcnMain.prepareStatement("SELECT USER_ID, PASSWORD FROM APP_USER WHERE USER_NAME = ? AND STATUS = '1'");
			stmt.setString(1, strUserName);
			rs = stmt.executeQuery();
			// An unknown user and a wrong password raise the same exception with the user name as
			// parameter; a null stored password counts as empty, and only the first matching row
			// is read.
			if (!rs.next() || !StringUtil.nvl(rs.getString(2), "").equals(strPassword))
				throw new AppException("FSS-10025", "DBTableAuthenticator.authenticate", strUserName);
			return rs.getString(1);
		}
		finally
		{
			Database.closeObject(rs);
			Database.closeObject(stmt);
		}
	}

	/**
	 * The right is one letter of the user's RIGHT_CODE on the module
	 */
	public void checkPrivilege(String strUserID, String strModuleName, String strRight) throws Exception
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = mcnMain.prepareStatement("SELECT RIGHT_CODE FROM APP_USER_RIGHT WHERE USER_ID = ? AND MODULE_NAME = ?");
			stmt.setString(1, strUserID);
			stmt.setString(2, strModuleName);
			rs = stmt.executeQuery();
			if (!rs.next() || StringUtil.nvl(rs.getString(1), "").indexOf(strRight) < 0)
				throw new AppException("FSS-10026", "DBTableAuthenticator.checkPrivilege", strModuleName);
		}
		finally
		{
			Database.closeObject(rs);
			Database.closeObject(stmt);
		}
	}
}
