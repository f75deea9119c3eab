/*
 * Checks Database helpers on an in-memory H2 database in Oracle mode: executeQuery returns rows of
 * strings with SQL NULL as an empty string, and getSequenceValue reads a named sequence.
 */
package com.vellanix.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

class DatabaseTest {
	@Test
	void queryGivesStringRowsWithNullAsEmpty() throws Exception {
		Connection cn = Database.getConnection("jdbc:h2:mem:dbtest;MODE=Oracle", "sa", "");
		try {
			Statement stmt = cn.createStatement();
			stmt.execute("CREATE TABLE t (id NUMBER, name VARCHAR2(10))");
			stmt.execute("INSERT INTO t VALUES (1, 'a')");
			stmt.execute("INSERT INTO t VALUES (2, NULL)");
			stmt.execute("CREATE SEQUENCE s START WITH 5");
			Database.closeObject(stmt);
			assertEquals("[[1, a], [2, ]]", Database.executeQuery(cn, "SELECT id, name FROM t ORDER BY id").toString());
			assertEquals("5", Database.getSequenceValue(cn, "s", "t", "id"));
			// With no sequence name, the value 3 comes from table t's id column, which holds 1 and
			// 2.
			assertEquals("3", Database.getSequenceValue(cn, "", "t", "id"));
		} finally {
			Database.closeObject(cn);
		}
	}
}
