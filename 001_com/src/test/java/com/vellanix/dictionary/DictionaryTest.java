/*
 * Parses the Dictionary text format from a string: name = value lines, children inside braces, #
 * comment lines, repeated names and triple-quoted multi-line values. The tests read values by
 * dotted path, store the tree and read it back, and load files through a cache map. They also fill
 * $1-style placeholders from the default and error dictionaries.
 */
package com.vellanix.dictionary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DictionaryTest {
	static final String TEXT = "# sample\n"
			+ "AppName = Thread Manager\n"
			+ "Connection\n{\n  A\n  {\n    Url = jdbc:h2:mem:a;MODE=Oracle\n  }\n}\n"
			+ "Allowance\n{\n  'a'-'z'\n  'A'-'Z'\n}\n"
			+ "Row = 1\nRow = 2\n"
			+ "{Unspecified} = Unknown\nFSS-00002 = $1 must not be empty\n"
			+ "SQL = \"\"\"\nSELECT a\n  FROM b\n\"\"\"\n"
			+ "Last = x\n";

	@TempDir
	Path dir;

	@Test
	void readsNestedNodesPathsAndValues() throws Exception {
		Dictionary dic = new Dictionary(new ByteArrayInputStream(TEXT.getBytes("UTF-8")));
		assertEquals("Thread Manager", dic.getString("AppName"));
		assertEquals("jdbc:h2:mem:a;MODE=Oracle", dic.getString("Connection.A.Url"));
		// getStringIgnoreCase matches each path segment regardless of case, while getString is
		// exact and gives an empty string for the miss.
		assertEquals("jdbc:h2:mem:a;MODE=Oracle", dic.getStringIgnoreCase("connection.a.URL"));
		assertEquals("", dic.getString("connection.a.URL"));
		// The comment line makes no node, so the root children are AppName, Connection, Allowance,
		// then both Row nodes at 3 and 4; getString returns the first of them.
		assertEquals("[Row, Row]", dic.mndRoot.getChildList().subList(3, 5).stream().map(n -> ((DictionaryNode) n).mstrName).collect(java.util.stream.Collectors.toList()).toString());
		assertEquals("1", dic.getString("Row"));
		assertEquals("['a'-'z', 'A'-'Z']", dic.getChild("Allowance").getChildNameList().toString());
		// The lines between the triple quotes keep their indentation and lose the final line
		// break.
		assertEquals("SELECT a\n  FROM b", dic.getString("SQL"));
		assertEquals("x", dic.getString("Last"));
		assertEquals("Connection.A.Url", dic.getChild("Connection.A.Url").getPath());
		assertEquals("", dic.getString("Missing.Key"));
		// getProperty marks a missing key with null, unlike getString.
		assertNull(dic.getProperty("Missing"));
		assertEquals("d", dic.getProperty("Missing", "d"));
		assertEquals("Name must not be empty", dic.getStringIgnoreCase("fss-00002", "Name"));
	}

	@Test
	void storeAndReadBack() throws Exception {
		Dictionary dic = new Dictionary(new ByteArrayInputStream(TEXT.getBytes("UTF-8")));
		dic.setString("Connection.B.Url", "jdbc:h2:mem:b");
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		dic.store(os);
		Dictionary dicRead = new Dictionary(new ByteArrayInputStream(os.toByteArray()));
		assertEquals(dic.toProperties(), dicRead.toProperties());
		assertEquals("jdbc:h2:mem:b", new Dictionary(dicRead.toProperties()).getString("Connection.B.Url"));
	}

	@Test
	void cachedDictionaryIsNullWhenMissingOrBroken() throws Exception {
		Path fl = dir.resolve("x.properties");
		Files.write(fl, "A = 1\n}\n".getBytes());
		LinkedHashMap cache = new LinkedHashMap();
		// A file with an unmatched closing brace and a missing file both give null and leave the
		// cache empty; once the file parses, it is cached under its path.
		assertNull(Dictionary.getCachedDictionary(fl.toString(), cache));
		assertNull(Dictionary.getCachedDictionary(dir.resolve("none.properties").toString(), cache));
		assertTrue(cache.isEmpty());
		Files.write(fl, "A = 1\n".getBytes());
		assertEquals("1", Dictionary.getCachedDictionary(fl.toString(), cache).getString("A"));
		assertEquals(1, cache.size());
		assertEquals("the current date", DefaultDictionary.getString("currentdate"));
	}

	@Test
	void errorDictionaryFallsBackToUnspecified() {
		Dictionary dic = ErrorDictionary.getDictionary("XX");
		assertEquals("The value of T is duplicated", dic.getStringIgnoreCase("FSS-00010", "T"));
		// An unknown code falls back to the Unspecified text, followed by CRLF and the code.
		assertEquals("Unspecified error\r\nFSS-99999", dic.getString("FSS-99999"));
		// The code is found inside surrounding text.
		assertEquals("The queue has reached its maximum size", dic.getString("ORA-1 FSS-10023 at x"));
		assertEquals("The validation script failed: a, b", dic.getStringIgnoreCase("FSS-10017", "a, b"));
		// Comma-separated arguments fill $1, $2 and $3 in order.
		assertEquals("Amount must be greater than 0", dic.getStringIgnoreCase("FSS-00023", "Amount,greater than,0"));
	}
}
