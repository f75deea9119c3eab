/*
 * Wraps an Oracle connection and changes how close works. If the connection's "FACTORY" client
 * data is an OracleConnectionFactory and its cache holds more available connections than a
 * positive max-idle limit, the connection is closed as invalid. Otherwise, or if the check throws,
 * it closes normally.
 */
package com.zenrador.database.oracle;

import com.zenrador.database.OracleConnectionFactory;

import java.sql.SQLException;

import oracle.jdbc.OracleConnectionWrapper;
import oracle.jdbc.driver.OracleConnection;

public class FptOracleConnectionWrapper extends OracleConnectionWrapper {

    /**
     * Kept so close can read client data.
     */
    private OracleConnection oc = null;

    public FptOracleConnectionWrapper(OracleConnection oc) {
        super(oc);
        this.oc = oc;
    }

    public OracleConnection getOracleConnection() {
        // The unwrap result is discarded.
        unwrap();
        return this.oc;
    }

    @Override
    public void close() throws SQLException {
        try {
            Object o = oc.getClientData("FACTORY");
            if (o != null && o instanceof OracleConnectionFactory) {
                OracleConnectionFactory factory = (OracleConnectionFactory) o;
                // With max idle 5, six available connections means an invalid close, and five
                // means a normal one. Zero disables the check.
                if (factory.getPoolMaxIdle() > 0
                        && factory.getCacheManager().getNumberOfAvailableConnections(factory.getCacheName()) > factory.getPoolMaxIdle()) {
                    super.close(OracleConnection.INVALID_CONNECTION);
                    return;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            super.close();
            return;
        }

        super.close();
    }
}
