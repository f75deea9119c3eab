/*
 * Builds OracleUniversalConnectionFactory from a Dictionary holding the URL, credentials and
 * limits, then checks it through its PoolDataSource. MaxLimit 4 must become the maximum pool size,
 * and a borrowed connection is counted while open and is available again once closed.
 */
package com.zenrador.database.oracle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vellanix.dictionary.Dictionary;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;

import oracle.ucp.jdbc.PoolDataSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** OracleUniversalConnectionFactory: Oracle's UCP over the Oracle driver stand-in */
class OracleUniversalConnectionFactoryTest {
	@TempDir
	Path dir;

	@Test
	void poolFromDictionaryRunsSql() throws Exception {
		// Set before the factory is built, so every connection the pool opens sees it.
		System.setProperty("oracle.stub.dir", dir.toString());
		String strText = "Url = jdbc:oracle:thin:@localhost:1521:UCP\nUserName = gateway\nPassword = pw\nMinLimit = 1\nMaxLimit = 4\n";
		OracleUniversalConnectionFactory factory = new OracleUniversalConnectionFactory(new Dictionary(new ByteArrayInputStream(strText.getBytes("UTF-8"))), "UCPTEST");
		PoolDataSource pds = factory.getPoolDataSource();
		assertEquals(4, pds.getMaxPoolSize());

		Connection cn = factory.getConnection();
		// Expects an AP_PARAM row to be present already in the database behind the URL; this test
		// does not create it.
		ResultSet rs = cn.createStatement().executeQuery("SELECT PAR_VALUE FROM AP_PARAM WHERE PAR_NAME = 'DB_STUB'");
		rs.next();
		assertEquals("H2", rs.getString(1));
		assertEquals(1, pds.getBorrowedConnectionsCount());
		cn.close();
		assertEquals(0, pds.getBorrowedConnectionsCount());
		// Statistics are read from the pool manager under the factory's own pool name; after the
		// return, exactly one connection is available.
		assertEquals(1, factory.getConnectionPoolManager().getConnectionPool(factory.getPoolName()).getStatistics().getAvailableConnectionsCount());
	}
}
