package com.vellanix.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilTest {
	@TempDir
	Path dir;

	@Test
	void desedeEncryptDecrypt() throws Exception {
		DESedeEncrypter enc = DESedeEncrypter.getInstance();
		String strSecret = enc.encrypt("password 123");
		assertFalse(strSecret.contains("password"));
		assertEquals("password 123", enc.decrypt(strSecret));
	}

	@Test
	void encryptedStreamsRoundTrip() throws Exception {
		byte[] bt = "line 1\r\nline 2\u0000\u00ff".getBytes("ISO-8859-1");
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		EncryptedOutputStream os = new EncryptedOutputStream(bos);
		os.write(bt);
		os.close();
		assertFalse(new String(bos.toByteArray(), "ISO-8859-1").contains("line 1"));
		EncryptedInputStream is = new EncryptedInputStream(new ByteArrayInputStream(bos.toByteArray()));
		byte[] btRead = new byte[bt.length + 10];
		assertEquals(bt.length, is.read(btRead));
		assertArrayEquals(bt, java.util.Arrays.copyOf(btRead, bt.length));
		// A failed write is reported by close
		EncryptedOutputStream osFull = new EncryptedOutputStream(new java.io.OutputStream() {
			public void write(int b) throws java.io.IOException {
				throw new java.io.IOException("disk full");
			}
		});
		osFull.write(bt);
		assertThrows(java.io.IOException.class, osFull::close);
	}

	@Test
	void replaceAllIsLiteral() {
		assertEquals("a_T1.csv", StringUtil.replaceAll("a_$TableName.csv", "$TableName", "T1"));
		assertEquals("x.*x", StringUtil.replaceAll("$a.*$a", "$a", "x"));
		assertEquals("$1", StringUtil.replaceAll("$1", "", "x"));
	}

	@Test
	void wildcardFilter() {
		assertTrue(WildcardFilter.match("*.log", "App.LOG"));
		assertTrue(WildcardFilter.match("rep??.txt", "rep01.txt"));
		assertFalse(WildcardFilter.match("rep??.txt", "rep1.txt"));
		assertFalse(WildcardFilter.match("*.log", "a.log.gz"));
		assertTrue(new WildcardFilter("Invoice*").accept(new File("invoice-2.pdf")));
	}

	@Test
	void backupByStyle() throws Exception {
		String[][] style = {{"Directly", ""}, {"Daily", "yyyyMMdd"}, {"Monthly", "yyyyMM"}, {"Yearly", "yyyy"}};
		for (String[] st : style) {
			File src = dir.resolve("in/f.txt").toFile();
			src.getParentFile().mkdirs();
			Files.write(src.toPath(), st[0].getBytes());
			String strPath = FileUtil.backup(src.getParent(), dir.resolve("bak").toString(), "f.txt", "g-" + st[0] + ".txt", st[0]);
			String strFolder = st[1].isEmpty() ? "" : new SimpleDateFormat(st[1]).format(new Date()) + File.separator;
			assertEquals(dir.resolve("bak") + File.separator + strFolder + "g-" + st[0] + ".txt", strPath);
			assertEquals(st[0], new String(Files.readAllBytes(new File(strPath).toPath())));
			assertFalse(src.exists());
		}
	}
}
