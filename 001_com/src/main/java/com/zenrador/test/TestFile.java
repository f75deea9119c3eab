package com.zenrador.test;

import com.vellanix.thread.ThreadConstant;

import java.io.FileOutputStream;

public class TestFile {
	public static void main(String[] args) {

		try {

			// Create support file
			FileOutputStream fos;
			// Creates or truncates the file in the working directory. Writing zero bytes leaves it
			// empty.
			fos = new FileOutputStream("SYN_" + ThreadConstant.THREAD_CONFIG_FILE + ".TMP");
			fos.write(new byte[0]);
			fos.close();// Close the output stream

		} catch (Exception e) {
			e.printStackTrace();
		} // Catches any error conditions

	}

}
