/*
 * Stand-in for the Oracle JDBC driver's oracle.jdbc.OracleConnectionWrapper: a connection that hands
 * every call on to the OracleConnection it wraps, for subclasses to override some of them.
 */
package oracle.jdbc;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

public class OracleConnectionWrapper implements OracleConnection {
	protected OracleConnection connection;

	public OracleConnectionWrapper(OracleConnection oc) {
		connection = oc;
	}

	/** The wrapped connection */
	public OracleConnection unwrap() {
		return connection;
	}

	public String toString() {
		return getClass().getName() + "[" + connection + "]";
	}

	// Oracle extensions
	public void close(int iOption) throws SQLException { connection.close(iOption); }
	public boolean getImplicitCachingEnabled() throws SQLException { return connection.getImplicitCachingEnabled(); }
	public void setImplicitCachingEnabled(boolean bCache) throws SQLException { connection.setImplicitCachingEnabled(bCache); }
	public int getStatementCacheSize() throws SQLException { return connection.getStatementCacheSize(); }
	public void setStatementCacheSize(int iSize) throws SQLException { connection.setStatementCacheSize(iSize); }
	public Properties getConnectionAttributes() throws SQLException { return connection.getConnectionAttributes(); }
	public void applyConnectionAttributes(Properties prt) throws SQLException { connection.applyConnectionAttributes(prt); }
	public Object getClientData(Object objKey) { return connection.getClientData(objKey); }
	public Object setClientData(Object objKey, Object objValue) { return connection.setClientData(objKey, objValue); }

	// java.sql.Connection
	public Statement createStatement() throws SQLException { return connection.createStatement(); }
	public PreparedStatement prepareStatement(String sql) throws SQLException { return connection.prepareStatement(sql); }
	public CallableStatement prepareCall(String sql) throws SQLException { return connection.prepareCall(sql); }
	public String nativeSQL(String sql) throws SQLException { return connection.nativeSQL(sql); }
	public void setAutoCommit(boolean b) throws SQLException { connection.setAutoCommit(b); }
	public boolean getAutoCommit() throws SQLException { return connection.getAutoCommit(); }
	public void commit() throws SQLException { connection.commit(); }
	public void rollback() throws SQLException { connection.rollback(); }
	public void close() throws SQLException { connection.close(); }
	public boolean isClosed() throws SQLException { return connection.isClosed(); }
	public DatabaseMetaData getMetaData() throws SQLException { return connection.getMetaData(); }
	public void setReadOnly(boolean b) throws SQLException { connection.setReadOnly(b); }
	public boolean isReadOnly() throws SQLException { return connection.isReadOnly(); }
	public void setCatalog(String s) throws SQLException { connection.setCatalog(s); }
	public String getCatalog() throws SQLException { return connection.getCatalog(); }
	public void setTransactionIsolation(int i) throws SQLException { connection.setTransactionIsolation(i); }
	public int getTransactionIsolation() throws SQLException { return connection.getTransactionIsolation(); }
	public SQLWarning getWarnings() throws SQLException { return connection.getWarnings(); }
	public void clearWarnings() throws SQLException { connection.clearWarnings(); }
	public Statement createStatement(int t, int c) throws SQLException { return connection.createStatement(t, c); }
	public PreparedStatement prepareStatement(String sql, int t, int c) throws SQLException { return connection.prepareStatement(sql, t, c); }
	public CallableStatement prepareCall(String sql, int t, int c) throws SQLException { return connection.prepareCall(sql, t, c); }
	public Map<String, Class<?>> getTypeMap() throws SQLException { return connection.getTypeMap(); }
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException { connection.setTypeMap(map); }
	public void setHoldability(int h) throws SQLException { connection.setHoldability(h); }
	public int getHoldability() throws SQLException { return connection.getHoldability(); }
	public Savepoint setSavepoint() throws SQLException { return connection.setSavepoint(); }
	public Savepoint setSavepoint(String name) throws SQLException { return connection.setSavepoint(name); }
	public void rollback(Savepoint sp) throws SQLException { connection.rollback(sp); }
	public void releaseSavepoint(Savepoint sp) throws SQLException { connection.releaseSavepoint(sp); }
	public Statement createStatement(int t, int c, int h) throws SQLException { return connection.createStatement(t, c, h); }
	public PreparedStatement prepareStatement(String sql, int t, int c, int h) throws SQLException { return connection.prepareStatement(sql, t, c, h); }
	public CallableStatement prepareCall(String sql, int t, int c, int h) throws SQLException { return connection.prepareCall(sql, t, c, h); }
	public PreparedStatement prepareStatement(String sql, int k) throws SQLException { return connection.prepareStatement(sql, k); }
	public PreparedStatement prepareStatement(String sql, int[] k) throws SQLException { return connection.prepareStatement(sql, k); }
	public PreparedStatement prepareStatement(String sql, String[] k) throws SQLException { return connection.prepareStatement(sql, k); }
	public Clob createClob() throws SQLException { return connection.createClob(); }
	public Blob createBlob() throws SQLException { return connection.createBlob(); }
	public NClob createNClob() throws SQLException { return connection.createNClob(); }
	public SQLXML createSQLXML() throws SQLException { return connection.createSQLXML(); }
	public boolean isValid(int timeout) throws SQLException { return connection.isValid(timeout); }
	public void setClientInfo(String n, String v) throws SQLClientInfoException { connection.setClientInfo(n, v); }
	public void setClientInfo(Properties p) throws SQLClientInfoException { connection.setClientInfo(p); }
	public String getClientInfo(String n) throws SQLException { return connection.getClientInfo(n); }
	public Properties getClientInfo() throws SQLException { return connection.getClientInfo(); }
	public Array createArrayOf(String t, Object[] e) throws SQLException { return connection.createArrayOf(t, e); }
	public Struct createStruct(String t, Object[] a) throws SQLException { return connection.createStruct(t, a); }
	public void setSchema(String s) throws SQLException { connection.setSchema(s); }
	public String getSchema() throws SQLException { return connection.getSchema(); }
	public void abort(Executor e) throws SQLException { connection.abort(e); }
	public void setNetworkTimeout(Executor e, int ms) throws SQLException { connection.setNetworkTimeout(e, ms); }
	public int getNetworkTimeout() throws SQLException { return connection.getNetworkTimeout(); }

	// java.sql.Wrapper
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return iface.isInstance(this) ? iface.cast(this) : connection.unwrap(iface);
	}
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this) || connection.isWrapperFor(iface);
	}
}
