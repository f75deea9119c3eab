package com.vellanix.server.ftp;

import com.vellanix.server.SystemInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * This input stream receive and convert data to ASCII or Binary mode
 */
class FTPInputStream extends SystemInputStream {
	boolean DATA = false;
	int last = -1;
	/**
	 * Constructor.
	 *
	 * @param in  The <code>InputStream</code> to wrap.
	 * @param data true if the mode is binary, otherwise ascii
	 */
	FTPInputStream(InputStream in, boolean data) {
		super(in, null);
		DATA = data;
		rawMode = true;
	}

	/**
	 * Read one byte in the raw mode.
	 * @return int byte contain data or -1 if end of stream.
	 * @throws IOException
	 */
	public int rawRead() throws IOException {
		if(DATA) return root.read();
		else {
			int r = root.read();
			// In ascii mode a zero byte right after a carriage return is read as a line feed; last
			// holds the previous byte so the pair can be seen across calls.
			if(r == 0 && last == '\r') r = '\n';
			last = r;
			return r;
		}
	}
	/**
	 * Bulk reads apply the zero-after-carriage-return conversion of rawRead in ascii mode too.
	 */
	public int read(byte b[], int off, int len) throws IOException {
		int iRead = root.read(b, off, len);
		for (int i = off; !DATA && i < off + iRead; i++) {
			if (b[i] == 0 && last == '\r') b[i] = '\n';
			last = b[i];
		}
		return iRead;
	}
}
