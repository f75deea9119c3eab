package com.vellanix.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Input stream of a server connection. Each byte comes through rawRead; outside raw mode it is
 * also echoed to the echo stream, when one is given.
 */
public class SystemInputStream extends InputStream
{
	protected InputStream root;
	protected OutputStream mosEcho;
	/**
	 * While true, read hands bytes back without echoing them.
	 */
	protected boolean rawMode = false;

	public SystemInputStream(InputStream in, OutputStream osEcho)
	{
		root = in;
		mosEcho = osEcho;
	}

	/**
	 * Read one byte as it comes from the wrapped stream.
	 * @return the byte or -1 at the end of the stream
	 */
	public int rawRead() throws IOException
	{
		// read takes every byte from here, so a subclass that overrides this also changes what
		// gets echoed.
		return root.read();
	}

	public int read() throws IOException
	{
		int iByte = rawRead();
		// The -1 that ends the stream is never echoed. Each byte is flushed at once so the echo
		// shows as it is typed.
		if (!rawMode && iByte >= 0 && mosEcho != null)
		{
			mosEcho.write(iByte);
			mosEcho.flush();
		}
		return iByte;
	}
}
