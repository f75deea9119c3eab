/*
 * Opens a socket to the server and starts a daemon reader thread for its frames. sendRequest
 * writes a REQUEST frame under a fresh id and waits on mhtResponse until the reader stores the
 * RESPONSE frame of that id or the socket closes; any other frame is a push, run on the reader
 * thread by the processor set for its class name. close wakes all waiting senders so they see the
 * closed socket.
 */
package com.vellanix.ddtp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Hashtable;

/**
 * The client side of a server connection: sendRequest blocks for the response of the function
 * served on the server, and the server's pushes run on the processor set for their class
 */
public class Transmitter
{
	private Socket msckMain;
	private ObjectOutputStream mos;
	private int miLastID = 0;
	/**
	 * Id to frame; an empty array marks a request still waiting, and the table is also the lock
	 * and monitor for ids and waits.
	 */
	private Hashtable mhtResponse = new Hashtable();
	private Hashtable mhtProcessor = new Hashtable();

	public Transmitter(String strHost, int iPort) throws IOException
	{
		msckMain = new Socket(strHost, iPort);
		mos = new ObjectOutputStream(new BufferedOutputStream(msckMain.getOutputStream()));
		// Sends the stream header at once, so the server can build its input stream before any
		// frame is written.
		mos.flush();
		Thread thr = new Thread("Transmitter " + strHost + ":" + iPort)
		{
			public void run()
			{
				receive();
			}
		};
		thr.setDaemon(true);
		thr.start();
	}

	/**
	 * Sets the processor that runs the server's pushes for the class name (simple or full)
	 */
	public void setProcessor(String strClassName, ProcessorStorage prc)
	{
		mhtProcessor.put(strClassName, prc);
	}

	public DDTP sendRequest(String strClassName, String strFunction, DDTP request) throws Exception
	{
		Integer iID;
		Object[] objResponse;
		synchronized (mhtResponse)
		{
			if (msckMain.isClosed())
				throw new IOException("Connection is closed");
			iID = Integer.valueOf(++miLastID);
			// Registered before the write so the wait loop always finds an entry; the reader
			// replaces it with the response.
			mhtResponse.put(iID, new Object[0]);
		}
		ServletServer.write(mos, new Object[]{ServletServer.REQUEST, iID, strClassName, strFunction, request == null ? new DDTP() : request});
		synchronized (mhtResponse)
		{
			while ((objResponse = (Object[])mhtResponse.get(iID)).length == 0 && !msckMain.isClosed())
				mhtResponse.wait();
			mhtResponse.remove(iID);
		}
		// Still empty: the socket closed before the response came.
		if (objResponse.length == 0)
			throw new IOException("Connection is closed");
		if (objResponse[3] instanceof Exception)
			throw (Exception)objResponse[3];
		// A thrown value that is not an Exception is wrapped.
		if (objResponse[3] != null)
			throw new Exception((Throwable)objResponse[3]);
		return (DDTP)objResponse[2];
	}

	private void receive()
	{
		try
		{
			ObjectInputStream is = new ObjectInputStream(new BufferedInputStream(msckMain.getInputStream()));
			while (true)
			{
				Object[] obj = (Object[])is.readObject();
				if (ServletServer.RESPONSE.equals(obj[0]))
				{
					synchronized (mhtResponse)
					{
						mhtResponse.put(obj[1], obj);
						mhtResponse.notifyAll();
					}
				}
				else
					runPush((String)obj[2], (String)obj[3], (DDTP)obj[4]);
			}
		}
		catch (Exception e)
		{
			// the server went away
		}
		finally
		{
			close();
		}
	}

	private void runPush(String strClassName, String strFunction, DDTP request)
	{
		ProcessorStorage prc = (ProcessorStorage)mhtProcessor.get(strClassName);
		if (prc == null)
			return;
		try
		{
			// Runs on the reader thread, so a slow push holds back the responses behind it.
			synchronized (prc)
			{
				prc.setRequest(request);
				prc.getClass().getMethod(strFunction).invoke(prc);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public boolean isConnected()
	{
		return !msckMain.isClosed();
	}

	public void close()
	{
		try
		{
			msckMain.close();
		}
		catch (IOException e)
		{
		}
		synchronized (mhtResponse)
		{
			mhtResponse.notifyAll();
		}
	}
}
