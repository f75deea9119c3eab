/*
 * Stand-in for the Oracle JDBC driver's oracle.jdbc.driver.OracleConnection, the type of the
 * connections its data sources hand out. Here every connection handle is of this type; the handle
 * itself is made by oracle.jdbc.pool.OraclePooledConnection.
 */
package oracle.jdbc.driver;

public interface OracleConnection extends oracle.jdbc.OracleConnection {
}
