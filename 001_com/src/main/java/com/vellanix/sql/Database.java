/*
 * Static JDBC helpers. They open an auto-commit connection, read query rows into Vectors of
 * Strings, produce the next key value, run parameterized updates and close resources while
 * ignoring close errors. executeQuery and getSequenceValue build on convertToVector, and the
 * statements they open are closed in finally blocks. The connection stays with the caller, who
 * closes it with closeObject(Connection).
 */
package com.vellanix.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

public class Database
{
	/**
	 * A JDBC connection in auto-commit mode
	 */
	public static Connection getConnection(String strUrl, String strUser, String strPassword) throws SQLException
	{
		Connection cn = DriverManager.getConnection(strUrl, strUser, strPassword);
		cn.setAutoCommit(true);
		return cn;
	}

	/**
	 * The rows of a query, each a Vector of Strings with SQL NULL as ""
	 */
	public static Vector executeQuery(Connection cn, String strSQL) throws SQLException
	{
		Statement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = cn.createStatement();
			rs = stmt.executeQuery(strSQL);
			// All rows are copied before the finally block closes rs, so the returned Vector stays
			// usable afterwards.
			return convertToVector(rs);
		}
		finally
		{
			// The result set closes before its statement; each closeObject swallows its own
			// exception, so both run and any query exception still propagates.
			closeObject(rs);
			closeObject(stmt);
		}
	}

	public static Vector convertToVector(ResultSet rs) throws SQLException
	{
		Vector vtReturn = new Vector();
		int iColumnCount = rs.getMetaData().getColumnCount();
		while (rs.next())
		{
			Vector vtRow = new Vector(iColumnCount);
			for (int iIndex = 1; iIndex <= iColumnCount; iIndex++)
			{
				String str = rs.getString(iIndex);
				// SQL NULL and an empty string both come back as "", so callers cannot tell them
				// apart.
				vtRow.addElement(str == null ? "" : str);
			}
			vtReturn.addElement(vtRow);
		}
		return vtReturn;
	}

	/**
	 * The next value of a sequence, or the largest value of the field plus one when no sequence is
	 * named
	 */
	public static String getSequenceValue(Connection cn, String strSequence, String strTableName, String strFieldName) throws SQLException
	{
		String strSQL;
		if (strSequence != null && strSequence.length() > 0)
			strSQL = "SELECT " + strSequence + ".NEXTVAL FROM DUAL";
		else
			strSQL = "SELECT NVL(MAX(" + strFieldName + "),0)+1 FROM " + strTableName;
		Vector vt = executeQuery(cn, strSQL);
		// Both queries yield one row with one column: an empty table gives NVL(NULL,0)+1, read as
		// "1", and a maximum of 41 gives "42".
		return (String)((Vector)vt.elementAt(0)).elementAt(0);
	}

	/**
	 * Runs an update with its values as parameters
	 */
	public static int executeUpdate(Connection cn, String strSQL, String[] strParameter) throws SQLException
	{
		PreparedStatement stmt = cn.prepareStatement(strSQL);
		try
		{
			// JDBC parameters are 1-based, so strParameter[0] binds to the first '?'.
			for (int iIndex = 0; iIndex < strParameter.length; iIndex++)
				stmt.setString(iIndex + 1, strParameter[iIndex]);
			return stmt.executeUpdate();
		}
		finally
		{
			closeObject(stmt);
		}
	}

	public static void closeObject(Connection cn)
	{
		try
		{
			if (cn != null)
				cn.close();
		}
		catch (Exception e)
		{
		}
	}

	public static void closeObject(Statement stmt)
	{
		try
		{
			if (stmt != null)
				stmt.close();
		}
		catch (Exception e)
		{
		}
	}

	public static void closeObject(ResultSet rs)
	{
		try
		{
			if (rs != null)
				rs.close();
		}
		catch (Exception e)
		{
		}
	}
}
