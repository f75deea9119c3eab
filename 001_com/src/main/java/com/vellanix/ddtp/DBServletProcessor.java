package com.vellanix.ddtp;

import com.vellanix.sql.Database;

import java.sql.Connection;

/**
 * A processor with a database connection taken from its server
 */
public class DBServletProcessor extends ServletProcessor
{
	public Connection mcnMain = null;

	public void open() throws Exception
	{
		open(true);
	}

	public void open(boolean bAutoCommit) throws Exception
	{
		// The connection is taken only once. A second open only changes the auto-commit mode, and
		// the authenticator and log stay those of the first connection.
		if (mcnMain == null)
		{
			mcnMain = server.getConnection();
			authenticator = server.getAuthenticator(mcnMain);
			log = server.getLog(mcnMain);
		}
		mcnMain.setAutoCommit(bAutoCommit);
	}

	/**
	 * Rolls back what was not committed and gives the connection back
	 */
	public void close()
	{
		if (mcnMain == null)
			return;
		try
		{
			// With auto-commit off, work not yet committed is rolled back and auto-commit restored
			// before the connection goes back.
			if (!mcnMain.getAutoCommit())
			{
				mcnMain.rollback();
				mcnMain.setAutoCommit(true);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		Database.closeObject(mcnMain);
		// Cleared so that close may run twice and the next open takes a new connection.
		mcnMain = null;
	}
}
