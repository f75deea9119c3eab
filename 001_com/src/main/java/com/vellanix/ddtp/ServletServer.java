package com.vellanix.ddtp;

import com.vellanix.util.AuthenticateInterface;
import com.vellanix.util.LogInterface;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.sql.Connection;

/**
 * One connection of the server: it reads the requests of its client, serves each on a new
 * processor of the named class and writes the response back, and it pushes the server's own
 * requests to the client. The processors see it as their caller.
 *
 * Each frame is an Object[]: {REQUEST, id, class name, function, DDTP} or {RESPONSE, id, DDTP,
 * exception} in either direction; a push is a request with id 0, which gets no response.
 */
public class ServletServer extends Thread
{
	public static final String REQUEST = "REQUEST";
	public static final String RESPONSE = "RESPONSE";

	public Socket msckMain;
	public String sessionUserID;
	public String sessionUserName;
	private ObjectOutputStream mos;

	public ServletServer(Socket sck) throws IOException
	{
		msckMain = sck;
		// The stream header is flushed at once, because the peer's ObjectInputStream constructor
		// blocks until it reads it. Without this, both ends could wait for each other.
		mos = new ObjectOutputStream(new BufferedOutputStream(sck.getOutputStream()));
		mos.flush();
		setName("ServletServer " + sck.getRemoteSocketAddress());
		// A daemon thread, so open connections do not keep the JVM running.
		setDaemon(true);
	}

	public void run()
	{
		try
		{
			// Built on this thread, so its wait for the client's header does not block whoever
			// created the connection.
			ObjectInputStream is = new ObjectInputStream(new BufferedInputStream(msckMain.getInputStream()));
			while (true)
			{
				// Responses from the client are read and dropped. Anything but an Object[], or a
				// failing read, ends the loop and closes the socket.
				Object[] obj = (Object[])is.readObject();
				if (REQUEST.equals(obj[0]))
					serve(((Integer)obj[1]).intValue(), (String)obj[2], (String)obj[3], (DDTP)obj[4]);
			}
		}
		catch (Exception e)
		{
			// the client went away
		}
		finally
		{
			close();
		}
	}

	/**
	 * Runs on the reading thread, so the requests of one client are served one at a time, in
	 * order.
	 */
	private void serve(int iID, String strClassName, String strFunction, DDTP request) throws IOException
	{
		DDTP response = null;
		Throwable err = null;
		ProcessorStorage prc = null;
		try
		{
			prc = createProcessor(strClassName);
			// Looked up before prepareProcess, so an unknown function fails before the processor
			// is prepared. The function must be a public method without parameters.
			Method mtd = prc.getClass().getMethod(strFunction);
			prc.setCaller(this);
			prc.setRequest(request);
			prc.prepareProcess();
			Object objReturn = mtd.invoke(prc);
			prc.processCompleted();
			response = prc.getResponse();
			if (response == null)
				response = new DDTP();
			response.setReturn(objReturn);
		}
		catch (Throwable e)
		{
			// The function's own exception is sent, not its reflective wrapper.
			err = (e instanceof InvocationTargetException) ? e.getCause() : e;
			if (e instanceof NoSuchMethodException)
				err = new NoSuchMethodException("Function '" + strFunction + "' is not defined in " + strClassName);
			// Only a processor that was created is told of the failure.
			if (prc != null)
				prc.processFailed();
		}
		// Sent on failure too, with a null response, so the client waiting on this id wakes.
		write(new Object[]{RESPONSE, Integer.valueOf(iID), response, err});
	}

	/**
	 * A new processor of the named class; only classes that are processors are served
	 */
	protected ProcessorStorage createProcessor(String strClassName) throws Exception
	{
		// Class.forName with true runs the class's static initializer before the check below.
		Class cls = Class.forName(strClassName, true, Thread.currentThread().getContextClassLoader());
		// Checked before newInstance, so a class that is not a processor is never instantiated. A
		// processor needs a public no-argument constructor.
		if (!ProcessorStorage.class.isAssignableFrom(cls))
			throw new ClassNotFoundException(strClassName + " is not a processor");
		return (ProcessorStorage)cls.newInstance();
	}

	/**
	 * A database connection for the processors of this channel
	 */
	public Connection getConnection() throws Exception
	{
		// Servers with a database override this. Here DBServletProcessor.open fails with this
		// exception.
		throw new Exception("This server has no database");
	}

	/**
	 * The authenticator of a processor that took the connection from getConnection; none here
	 */
	public AuthenticateInterface getAuthenticator(Connection cn) throws Exception
	{
		return null;
	}

	/**
	 * The log of a processor that took the connection from getConnection; none here
	 */
	public LogInterface getLog(Connection cn) throws Exception
	{
		return null;
	}

	/**
	 * Pushes a request to the client, which runs it on its own processor of that class
	 */
	public void sendRequest(String strClassName, String strFunction, DDTP request) throws IOException
	{
		// Id 0 marks a push, so the client sends no response and none is awaited.
		write(new Object[]{REQUEST, Integer.valueOf(0), strClassName, strFunction, request});
	}

	void write(Object[] obj) throws IOException
	{
		write(mos, obj);
	}

	/**
	 * Writes one frame; an exception that can not be sent is sent as its text
	 */
	static void write(ObjectOutputStream os, Object[] obj) throws IOException
	{
		// A reference comparison; every response frame is built with the RESPONSE constant.
		if (obj[0] == RESPONSE && obj[3] != null)
		{
			try
			{
				// A trial serialization into memory finds an exception that can not be sent, since
				// NotSerializableException is an IOException. The failure then comes here instead
				// of partway through a write to the socket.
				new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(obj[3]);
			}
			catch (IOException e)
			{
				// Replaced by a plain Exception holding its toString text, the class name and the
				// message.
				obj[3] = new Exception(obj[3].toString());
			}
		}
		// Responses from the reading thread and pushes from other threads share this stream, so
		// frames go one at a time.
		synchronized (os)
		{
			os.writeObject(obj);
			// Forgets the objects sent so far. A DDTP or Vector sent again with changed contents
			// then goes in full, not as a back-reference to its first state, and the stream's
			// table of sent objects does not keep growing.
			os.reset();
			os.flush();
		}
	}

	public boolean isClosed()
	{
		return msckMain.isClosed();
	}

	public void close()
	{
		try
		{
			// Closing the socket also ends run's read loop.
			msckMain.close();
		}
		catch (IOException e)
		{
		}
	}
}
