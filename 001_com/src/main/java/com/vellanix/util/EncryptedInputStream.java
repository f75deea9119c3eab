/*
 * Reads an entire encrypted source at construction, decrypts it through Encrypter with the "DES"
 * setting, and serves the plaintext from an in-memory buffer. Every read, skip, mark and available
 * call goes to that buffer, so the source is consumed only once and no further decryption happens
 * while reading.
 */
package com.vellanix.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class EncryptedInputStream extends InputStream {
	private ByteArrayInputStream  mbIS;

	/**
	 * Creates a new instance of EncryptedInputStream
	 */
	public EncryptedInputStream (InputStream is) throws java.io.IOException, Encrypter.EncryptionException {
            load(is);
	}
        
        public void load( InputStream inStream ) throws java.io.IOException, Encrypter.EncryptionException {
            Encrypter encrypter = new Encrypter("DES"); //$NON-NLS-1$
            byte[] buf = encrypter.doDecrypt(inStream);
            mbIS = new ByteArrayInputStream(buf);
        }
        
        /**
         * The file stream is passed to FileUtil.safeClose in a finally block, so that runs even
         * when decryption throws; the InputStream constructor leaves its stream for the caller to
         * close.
         */
        public EncryptedInputStream( File file ) throws java.io.IOException, Encrypter.EncryptionException {
            InputStream is = new java.io.FileInputStream(file);
            try{
                load(is);
            }finally{
                FileUtil.safeClose(is);
            }
        }
        
        /**
         * Closes only the in-memory buffer, never the original source.
         */
        public void close() throws IOException {
            mbIS.close();
        }
        
        public EncryptedInputStream( String strFileName) throws java.io.IOException, Encrypter.EncryptionException {        
            this( new File(strFileName));
        }

	public int available () throws java.io.IOException {
		return mbIS.available();
	}

	public synchronized void mark (int readlimit) {
		mbIS.mark(readlimit);
	}

	public boolean markSupported () {
		return mbIS.markSupported();
	}

	public int read () throws java.io.IOException {
		return mbIS.read();
	}

	public int read(byte[] b) throws java.io.IOException {
		return mbIS.read(b);
	}

	public int read(byte[] b, int off, int len) throws java.io.IOException {
		return mbIS.read(b, off, len);
	}

	public long skip(long n) throws java.io.IOException {
		return mbIS.skip(n);
	}	
}
