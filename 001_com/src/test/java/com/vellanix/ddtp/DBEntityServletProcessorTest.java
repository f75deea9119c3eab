/*
 * Calls DBEntityServletProcessor's detail-insert, sub-SQL and query helpers directly. Each test
 * runs on an in-memory H2 database in Oracle mode, described by a Dictionary that the dictionary
 * helper parses from a string.
 */
package com.vellanix.ddtp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vellanix.dictionary.Dictionary;
import com.vellanix.sql.Database;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class DBEntityServletProcessorTest {
	static Dictionary dictionary(String str) throws Exception {
		return new Dictionary(new ByteArrayInputStream(str.getBytes("UTF-8")));
	}

	@Test
	void detailInsertGoesPastAReferenceWithoutData() throws Exception {
		try (Connection cn = Database.getConnection("jdbc:h2:mem:detail;MODE=Oracle", "SA", "");
				Statement stmt = cn.createStatement()) {
			stmt.execute("CREATE TABLE BOOK_AUTHOR (BOOK_ID NUMBER, NAME VARCHAR2(50))");
			stmt.execute("CREATE TABLE BOOK_TAG (BOOK_ID NUMBER, NAME VARCHAR2(50))");
			// Each reference copies the master's BookID into BOOK_ID and takes NAME from element 0
			// of every detail row.
			String strReference = "{\nForeignKey\n{\nBOOK_ID = BookID\n}\nColumn\n{\nNAME = 0\n}\n}\n";
			Dictionary dic = dictionary("Reference\n{\nBOOK_AUTHOR = AuthorList\n" + strReference + "BOOK_TAG = TagList\n" + strReference + "}\n");
			Map map = new HashMap();
			map.put("BookID", "1");
			map.put("TagList", new Vector(Arrays.asList(new Vector(Arrays.asList("java")))));
			// The map has TagList but no AuthorList, so the BOOK_AUTHOR reference has nothing to
			// insert and the call must still reach BOOK_TAG, writing the row [1, java].
			DBEntityServletProcessor.insertDetailData(cn, null, null, dic.getChild("Reference"), map);
			assertEquals("[[1, java]]", Database.executeQuery(cn, "SELECT * FROM BOOK_TAG").toString());
		}
	}

	@Test
	void columnLeftOutTakesItsValuesAlong() throws Exception {
		// PERIOD is built from FromDate and ToDate joined by its Format; with ToDate absent it is
		// left out, and its value 1 must not remain, so only NAME with Ann is left.
		Dictionary dic = dictionary("Column\n{\nPERIOD = FromDate,ToDate\n{\nFormat = ? || ?\n}\nNAME = Name\n}\n");
		Map map = new HashMap();
		map.put("FromDate", "1");
		map.put("Name", "Ann");
		SubSQLData datInsert = SubSQLData.createInsertSubSQLData(dic.getChild("Column"), map, null);
		assertEquals("NAME", datInsert.strPreSQL);
		assertEquals("[Ann]", datInsert.vtValue.toString());
		assertEquals("[Ann]", SubSQLData.createUpdateSubSQLData(dic.getChild("Column"), map, null).vtValue.toString());
	}

	@Test
	void failedQueryIsNotCached() throws Exception {
		try (Connection cn = Database.getConnection("jdbc:h2:mem:cache;MODE=Oracle", "SA", "");
				Statement stmt = cn.createStatement()) {
			Dictionary dic = dictionary("ComboData\n{\nShelf = SELECT NAME FROM SHELF\n{\nCache\n}\n}\n");
			BookBean bean = new BookBean();
			// SHELF does not exist yet, so this first call fails; the call after the table is made
			// returns [[A1]] only if the failure was not kept in the Cache.
			assertThrows(Exception.class, () -> bean.queryData(cn, dic, dic.getChild("ComboData.Shelf"), new DDTP(), new DDTP()));
			stmt.execute("CREATE TABLE SHELF (NAME VARCHAR2(50))");
			stmt.execute("INSERT INTO SHELF VALUES ('A1')");
			assertEquals("[[A1]]", bean.queryData(cn, dic, dic.getChild("ComboData.Shelf"), new DDTP(), new DDTP()).toString());
		}
	}
}
