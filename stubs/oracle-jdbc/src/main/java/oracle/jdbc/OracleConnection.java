/*
 * Stand-in for the Oracle JDBC driver's oracle.jdbc.OracleConnection: the Oracle extensions of
 * java.sql.Connection that the code calls (close for good, statement cache settings, connection
 * attributes of the implicit connection cache, client data).
 */
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

public interface OracleConnection extends Connection {
	/** close(INVALID_CONNECTION) closes the physical connection for good instead of returning it to its cache */
	public static final int INVALID_CONNECTION = 4096;

	public void close(int iOption) throws SQLException;

	public boolean getImplicitCachingEnabled() throws SQLException;

	public void setImplicitCachingEnabled(boolean bCache) throws SQLException;

	public int getStatementCacheSize() throws SQLException;

	public void setStatementCacheSize(int iSize) throws SQLException;

	/** The attributes the physical connection carries in its cache (empty when none) */
	public Properties getConnectionAttributes() throws SQLException;

	public void applyConnectionAttributes(Properties prtAttributes) throws SQLException;

	public Object getClientData(Object objKey);

	public Object setClientData(Object objKey, Object objValue);
}
