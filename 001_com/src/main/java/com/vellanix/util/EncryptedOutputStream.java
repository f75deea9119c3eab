/*
 * Buffers every write in memory and sends nothing to the wrapped stream until close, which
 * encrypts the buffer through Encrypter with the "DES" setting into that stream and then closes
 * it.
 */
package com.vellanix.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class EncryptedOutputStream extends OutputStream {
    
    private ByteArrayOutputStream mbOS = new ByteArrayOutputStream();
    private OutputStream mos;
    public EncryptedOutputStream(OutputStream os) {
        mos = os;
    }
    
    public void write(int b) throws IOException {
        mbOS.write(b);
        
    }
    
    public void close() throws IOException {
        mbOS.close();
        try{
            // Failures are rethrown as IOException; the finally block closes the wrapped stream
            // either way.
            writeToStream(mos);
        }catch(Exception e){
            // The caller learns that the data was not saved
            throw new IOException(e.getMessage(), e);
        }finally{
            mos.close(); 
        }
    }
    
    /**
     * Flushes only the buffer; the wrapped stream receives nothing before close.
     */
    public void flush() throws IOException {
        mbOS.flush(); 
    }
    
    public void write(byte[] b) throws IOException {
        mbOS.write(b);        
    }
    
    public void write(byte[] b, int off, int len) throws IOException {
         mbOS.write(b,off,len);
    }
    
    /**
     * Leaves the buffer intact, so close encrypts everything written so far again.
     */
    public void writeToStream( OutputStream os ) throws Encrypter.EncryptionException {
        Encrypter encrypter = new Encrypter("DES"); //$NON-NLS-1$
        byte[] buf = mbOS.toByteArray();
        ByteArrayInputStream inTmp = new ByteArrayInputStream(buf);
        encrypter.doEncrypt(inTmp, os);
    }
    
}
