/*
 * Reads bytes through FTPInputStream in both modes: with false, CR followed by NUL comes out as CR
 * LF while a NUL after b stays; with true, every byte passes unchanged.
 */
package com.vellanix.server.ftp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

class FTPInputStreamTest {
	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;)
			bos.write(b);
		return bos.toByteArray();
	}

	@Test
	void asciiTurnsCrNulIntoCrLf() throws Exception {
		byte[] bt = {'a', '\r', 0, 'b', 0};
		assertArrayEquals(new byte[] {'a', '\r', '\n', 'b', 0},
				readAll(new FTPInputStream(new ByteArrayInputStream(bt), false)));
		assertArrayEquals(bt, readAll(new FTPInputStream(new ByteArrayInputStream(bt), true)));
	}
}
