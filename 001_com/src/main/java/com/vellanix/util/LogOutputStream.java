/*
 * OutputStream that appends to a file. Single bytes are flushed at each newline and array writes
 * are flushed at once, so lines reach the file as soon as they are written.
 */
package com.vellanix.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Appends what is written to a log file, flushing at each line end
 */
public class LogOutputStream extends OutputStream
{
	private OutputStream mos;

	public LogOutputStream(String strFileName) throws IOException
	{
		// true opens the file in append mode, keeping earlier log content.
		mos = new FileOutputStream(strFileName, true);
	}

	public synchronized void write(int b) throws IOException
	{
		mos.write(b);
		if (b == '\n')
			mos.flush();
	}

	public synchronized void write(byte[] bt, int iOffset, int iLength) throws IOException
	{
		mos.write(bt, iOffset, iLength);
		mos.flush();
	}

	public void flush() throws IOException
	{
		mos.flush();
	}

	public void close() throws IOException
	{
		mos.close();
	}
}
