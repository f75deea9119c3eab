/*
 * Stand-in for the Oracle JDBC driver's oracle.jdbc.pool.OracleConnectionPoolDataSource: hands out
 * OraclePooledConnection objects, each over a physical connection of its own.
 */
package oracle.jdbc.pool;

import java.sql.SQLException;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

import oracle.jdbc.driver.OracleDriver;

public class OracleConnectionPoolDataSource extends OracleDataSource implements ConnectionPoolDataSource {

	public OracleConnectionPoolDataSource() throws SQLException {
	}

	public PooledConnection getPooledConnection() throws SQLException {
		return new OraclePooledConnection(OracleDriver.openPhysical(getURL()));
	}

	public PooledConnection getPooledConnection(String strUser, String strPassword) throws SQLException {
		return getPooledConnection();
	}
}
