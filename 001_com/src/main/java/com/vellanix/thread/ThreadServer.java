/*
 * Runs a thread that accepts connections on the server socket until the manager closes, and starts
 * each one as its own ServletServer channel thread. Each channel is set up so that every
 * ThreadProcessor it creates is initialised by the manager and takes its database connection from
 * the manager. Its authenticator and log work on database tables over a given connection, and
 * closing the channel also drops it from the manager's channel list.
 */
package com.vellanix.thread;

import com.vellanix.ddtp.ProcessorStorage;
import com.vellanix.ddtp.ServletServer;
import com.vellanix.util.AuthenticateInterface;
import com.vellanix.util.DBTableAuthenticator;
import com.vellanix.util.DBTableLogUtil;
import com.vellanix.util.LogInterface;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;

/**
 * Accepts the connections of the server socket while the manager is open
 */
public class ThreadServer extends Thread
{
	protected ServerSocket msrvMain;
	protected ThreadManager mmgrMain;

	public ThreadServer(ServerSocket srv, ThreadManager mgr)
	{
		msrvMain = srv;
		mmgrMain = mgr;
		setName("ThreadServer");
	}

	public void run()
	{
		while (mmgrMain.isOpen())
		{
			try
			{
				serve(msrvMain.accept());
			}
			catch (Exception e)
			{
				// A failed accept after the manager has closed is not printed; while the manager
				// is open it is printed and the loop waits for the next connection.
				if (mmgrMain.isOpen())
					e.printStackTrace();
			}
		}
	}

	/** Serves one accepted connection on its own channel */
	protected void serve(Socket sck) throws IOException
	{
		new ServletServer(sck)
		{
			protected ProcessorStorage createProcessor(String strClassName) throws Exception
			{
				ProcessorStorage prc = super.createProcessor(strClassName);
				// Only ThreadProcessor instances get the manager's fields; other processor classes
				// are returned as the base class built them.
				if (prc instanceof ThreadProcessor)
					mmgrMain.initProcessor((ThreadProcessor)prc);
				return prc;
			}

			public Connection getConnection() throws Exception
			{
				return mmgrMain.getConnection();
			}

			/** The database mode's authenticator and log, on the bean's connection */
			public AuthenticateInterface getAuthenticator(Connection cn)
			{
				DBTableAuthenticator auth = new DBTableAuthenticator();
				auth.setConnection(cn);
				return auth;
			}

			public LogInterface getLog(Connection cn)
			{
				DBTableLogUtil log = new DBTableLogUtil();
				log.setConnection(cn);
				// The log records the remote host address of this channel's socket with each
				// action.
				log.setIPAddress(msckMain.getInetAddress().getHostAddress());
				return log;
			}

			public void close()
			{
				// Login adds the channel to this list, so it is removed before the base close ends
				// the connection.
				mmgrMain.mvtChannel.remove(this);
				super.close();
			}
		}.start();
	}
}
