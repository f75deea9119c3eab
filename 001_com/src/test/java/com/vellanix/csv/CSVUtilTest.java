/*
 * Checks that CSVUtil keeps the header already in the file, finds columns by name regardless of
 * case, and writes unset fields as empty text.
 */
package com.vellanix.csv;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CSVUtilTest {
	@TempDir
	Path dir;

	@Test
	void storeAppendsRowsAfterTheTemplate() throws Exception {
		Path fl = dir.resolve("out.csv");
		Files.write(fl, "ID;NAME\n".getBytes());
		CSVUtil csv = new CSVUtil(";", "\n");
		csv.setColumnList(new Vector(Arrays.asList("ID", "NAME")));
		// Lookup ignores case, and an unknown name gives -1.
		assertEquals(1, csv.getFieldIndex("name"));
		assertEquals(-1, csv.getFieldIndex("X"));
		csv.addRow();
		csv.setFieldValue("b", csv.getFieldIndex("NAME"));
		csv.setFieldValue("1", 0);
		csv.addRow();
		csv.setFieldValue("2", 0);
		csv.store(fl.toString());
		// The second row never sets NAME, so it ends with an empty field after the separator.
		assertEquals("ID;NAME\n1;b\n2;\n", new String(Files.readAllBytes(fl)));
	}
}
