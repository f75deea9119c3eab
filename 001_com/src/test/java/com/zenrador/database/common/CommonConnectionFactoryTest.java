/*
 * Checks CommonConnectionFactory on an in-memory H2 database. The Properties keys JDBC_Driver,
 * JDBC_URL, JDBC_user, JDBC_password and MaxActive configure its BasicDataSource. A borrowed
 * connection counts as active and becomes idle when closed.
 */
package com.zenrador.database.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class CommonConnectionFactoryTest {
	@Test
	void poolOnH2() throws Exception {
		Properties props = new Properties();
		props.setProperty("JDBC_Driver", "org.h2.Driver");
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open.
		props.setProperty("JDBC_URL", "jdbc:h2:mem:common;DB_CLOSE_DELAY=-1");
		props.setProperty("JDBC_user", "sa");
		props.setProperty("JDBC_password", "");
		props.setProperty("MaxActive", "3");
		CommonConnectionFactory factory = new CommonConnectionFactory(props, "COMMON");
		assertEquals(3, factory.getBasicDataSource().getMaxActive());

		Connection cn = factory.getConnection();
		ResultSet rs = cn.createStatement().executeQuery("SELECT 6 * 7");
		rs.next();
		assertEquals(42, rs.getInt(1));
		assertEquals(1, factory.getBasicDataSource().getNumActive());
		cn.close();
		assertEquals(0, factory.getBasicDataSource().getNumActive());
		assertEquals(1, factory.getBasicDataSource().getNumIdle());
		factory.close();
	}
}
