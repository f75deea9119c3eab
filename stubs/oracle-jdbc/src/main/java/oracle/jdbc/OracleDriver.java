/*
 * Stand-in for the Oracle JDBC driver's oracle.jdbc.OracleDriver, the public name of
 * oracle.jdbc.driver.OracleDriver (loading either registers the driver once).
 */
package oracle.jdbc;

public class OracleDriver extends oracle.jdbc.driver.OracleDriver {
}
