/*
 * Drives OracleConnectionFactory over the jdbc:oracle:thin URL, with the oracle.stub.dir system
 * property set to one temporary directory for the whole class. Each test builds its configuration
 * as Dictionary text, borrows and returns connections, and reads the active and available counts
 * from the factory's OracleConnectionCacheManager. The counts are read under the name passed as
 * the second constructor argument. Each test uses its own SID and cache name, so the two do not
 * share tables, sessions or counts.
 */
package com.zenrador.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vellanix.dictionary.Dictionary;
import com.vellanix.util.AppException;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import oracle.jdbc.pool.OracleConnectionCacheManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** OracleConnectionFactory on the Oracle driver stand-in (H2 in Oracle mode) */
class OracleConnectionFactoryTest {
	@TempDir
	static Path dir;

	@BeforeAll
	static void stubDir() {
		System.setProperty("oracle.stub.dir", dir.toString());
	}

	/**
	 * Builds a configuration with one key per line: Url, UserName and Password are fixed, and the
	 * pool limits are appended. The SID is the last part of the URL.
	 */
	private static Dictionary node(String strSid, String strLimits) throws Exception {
		String strText = "Url = jdbc:oracle:thin:@localhost:1521:" + strSid + "\nUserName = gateway\nPassword = pw\n" + strLimits;
		return new Dictionary(new ByteArrayInputStream(strText.getBytes("UTF-8")));
	}

	@Test
	void connectionRunsSqlAndCountsMove() throws Exception {
		OracleConnectionFactory factory = new OracleConnectionFactory(node("RUNSQL", "InitialLimit = 1\nMinLimit = 1\nMaxLimit = 2\n"), "RUNSQL");
		OracleConnectionCacheManager cache = factory.getCacheManager();
		// InitialLimit 1 means one physical connection already exists and is idle before the first
		// getConnection.
		assertEquals(0, cache.getNumberOfActiveConnections("RUNSQL"));
		assertEquals(1, cache.getNumberOfAvailableConnections("RUNSQL"));

		Connection cn = factory.getConnection();
		Statement stmt = cn.createStatement();
		stmt.execute("CREATE TABLE T_LOG (ID NUMBER(10), NOTE VARCHAR2(20))");
		PreparedStatement ps = cn.prepareStatement("INSERT INTO T_LOG VALUES (?, ?)");
		ps.setInt(1, 1);
		ps.setString(2, "");
		ps.executeUpdate();
		// Oracle SQL: '' is NULL, NVL, ROWNUM, DUAL
		ResultSet rs = stmt.executeQuery("SELECT NVL(NOTE, 'none'), (SELECT COUNT(*) FROM DUAL) FROM T_LOG WHERE ROWNUM <= 1");
		rs.next();
		assertEquals("none", rs.getString(1));
		// The second borrow reaches MaxLimit 2, so both connections are active and none is
		// available.
		Connection cn2 = factory.getConnection();
		assertEquals(2, cache.getNumberOfActiveConnections("RUNSQL"));
		assertEquals(0, cache.getNumberOfAvailableConnections("RUNSQL"));
		// MaxLimit reached: the cache gives no connection, the factory says so
		AppException ex = assertThrows(AppException.class, () -> factory.getConnection());
		assertEquals("FSS-10022", ex.getReason());

		// Closing the handle and calling factory.close(Connection) both return the connection to
		// the cache, so the available count rises each time: 1 after the first, 2 after the
		// second.
		cn.close();
		assertEquals(1, cache.getNumberOfActiveConnections("RUNSQL"));
		assertEquals(1, cache.getNumberOfAvailableConnections("RUNSQL"));
		factory.close(cn2);
		assertEquals(0, cache.getNumberOfActiveConnections("RUNSQL"));
		assertEquals(2, cache.getNumberOfAvailableConnections("RUNSQL"));
		factory.close();
	}

	@Test
	void maxIdleClosesTheSurplusForGood() throws Exception {
		OracleConnectionFactory factory = new OracleConnectionFactory(node("MAXIDLE", "MinLimit = 1\nMaxLimit = 10\nMaxIdle = 2\n"), "MAXIDLE");
		assertEquals(2, factory.getPoolMaxIdle());
		Connection[] cn = new Connection[6];
		for (int i = 0; i < cn.length; i++)
			cn[i] = factory.getConnection();
		// three back to the cache, then the surplus closes for good, by the handle or by the factory
		for (int i = 0; i < 3; i++)
			cn[i].close();
		// Six connections are borrowed and all six returned. The first three stay in the cache;
		// for the later returns, the test expects their physical connections to be closed, whether
		// returned through the handle or the factory.
		factory.close(cn[3]);
		factory.close(cn[4]);
		cn[5].close();
		assertEquals(0, factory.getCacheManager().getNumberOfActiveConnections("MAXIDLE"));
		// Three available although MaxIdle is 2: the three returned first are kept, and only the
		// later surplus is closed.
		assertEquals(3, factory.getCacheManager().getNumberOfAvailableConnections("MAXIDLE"));
		// only the 3 cached physical connections are still open, plus this one
		try (Connection cnCheck = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521:MAXIDLE", "gateway", "pw")) {
			ResultSet rs = cnCheck.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS");
			rs.next();
			assertEquals(4, rs.getInt(1));
		}
		factory.close();
	}
}
