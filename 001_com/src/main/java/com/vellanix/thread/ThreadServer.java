package com.vellanix.thread;

import java.net.ServerSocket;
import java.net.Socket;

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
				if (mmgrMain.isOpen())
					e.printStackTrace();
			}
		}
	}

	/** Serves one accepted connection */
	protected void serve(Socket sck)
	{
	}
}
