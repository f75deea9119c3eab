/*
 * Stand-in for the Oracle JDBC driver's oracle.jdbc.pool.OraclePooledConnection: one physical
 * connection (an H2 connection, see oracle.jdbc.driver.OracleDriver) that hands out logical
 * oracle.jdbc.driver.OracleConnection handles. Closing a handle tells the listeners (the implicit
 * connection cache) that the physical connection is free again; close(INVALID_CONNECTION) closes
 * the physical connection for good. The physical connection carries the connection attributes and
 * the statement cache settings.
 */
package oracle.jdbc.pool;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

import oracle.jdbc.OracleConnection;

public class OraclePooledConnection implements PooledConnection {
	private Connection mcnPhysical;
	/** A connection of its own (from DriverManager or an uncached data source): closing its handle closes it */
	private boolean mbStandalone;
	private Vector vtListeners = new Vector();
	private Handle mhdlCurrent;
	private Properties mprtAttributes = new Properties();
	private boolean mbImplicitCaching = false;
	private int miStatementCacheSize = 0;

	public OraclePooledConnection(Connection cnPhysical) {
		this(cnPhysical, false);
	}

	public OraclePooledConnection(Connection cnPhysical, boolean bStandalone) {
		mcnPhysical = cnPhysical;
		mbStandalone = bStandalone;
	}

	/** A new logical handle; the one handed out before is closed (JDBC PooledConnection rule) */
	public synchronized Connection getConnection() throws SQLException {
		if (mcnPhysical == null)
			throw new SQLException("Closed Connection", "08003", 17008);
		if (mhdlCurrent != null)
			mhdlCurrent.mbClosed = true;
		mhdlCurrent = new Handle();
		return (Connection) Proxy.newProxyInstance(OraclePooledConnection.class.getClassLoader(),
				new Class[] { oracle.jdbc.driver.OracleConnection.class }, mhdlCurrent);
	}

	/** Closes the physical connection */
	public synchronized void close() throws SQLException {
		if (mhdlCurrent != null)
			mhdlCurrent.mbClosed = true;
		if (mcnPhysical != null) {
			Connection cn = mcnPhysical;
			mcnPhysical = null;
			cn.close();
		}
	}

	public boolean isPhysicalValid() {
		try {
			return mcnPhysical != null && mcnPhysical.isValid(0);
		} catch (SQLException ex) {
			return false;
		}
	}

	public void addConnectionEventListener(ConnectionEventListener listener) {
		vtListeners.add(listener);
	}

	public void removeConnectionEventListener(ConnectionEventListener listener) {
		vtListeners.remove(listener);
	}

	public void addStatementEventListener(StatementEventListener listener) {
	}

	public void removeStatementEventListener(StatementEventListener listener) {
	}

	public Properties getConnectionAttributes() {
		return mprtAttributes;
	}

	public boolean getImplicitCachingEnabled() {
		return mbImplicitCaching;
	}

	public void setImplicitCachingEnabled(boolean bCache) {
		mbImplicitCaching = bCache;
	}

	public int getStatementCacheSize() {
		return miStatementCacheSize;
	}

	public void setStatementCacheSize(int iSize) {
		miStatementCacheSize = iSize;
	}

	private void handleClosed(Handle hdl, boolean bForGood) throws SQLException {
		synchronized (this) {
			if (hdl.mbClosed)
				return;
			hdl.mbClosed = true;
			if (hdl == mhdlCurrent)
				mhdlCurrent = null;
		}
		if (bForGood || mbStandalone)
			close();
		ConnectionEvent event = new ConnectionEvent(this);
		Object[] arrListener = vtListeners.toArray();
		for (int i = 0; i < arrListener.length; i++) {
			if (bForGood)
				((ConnectionEventListener) arrListener[i]).connectionErrorOccurred(event);
			else
				((ConnectionEventListener) arrListener[i]).connectionClosed(event);
		}
	}

	/** One logical handle: Oracle calls are answered here, the others go to the physical connection */
	private class Handle implements InvocationHandler {
		private volatile boolean mbClosed = false;
		private Hashtable htClientData = new Hashtable();

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			String strName = method.getName();
			int iArgs = args == null ? 0 : args.length;
			if ("close".equals(strName)) {
				handleClosed(this, iArgs == 1 && ((Integer) args[0]).intValue() == OracleConnection.INVALID_CONNECTION);
				return null;
			}
			if ("isClosed".equals(strName))
				return Boolean.valueOf(mbClosed);
			if ("toString".equals(strName))
				return "oracle.jdbc.driver.OracleConnection@" + Integer.toHexString(System.identityHashCode(proxy))
						+ "(physical " + Integer.toHexString(System.identityHashCode(OraclePooledConnection.this)) + ")";
			if ("hashCode".equals(strName))
				return Integer.valueOf(System.identityHashCode(proxy));
			if ("equals".equals(strName))
				return Boolean.valueOf(proxy == args[0]);
			if ("getClientData".equals(strName))
				return htClientData.get(args[0]);
			if ("setClientData".equals(strName))
				return args[1] == null ? htClientData.remove(args[0]) : htClientData.put(args[0], args[1]);
			if ("getImplicitCachingEnabled".equals(strName))
				return Boolean.valueOf(mbImplicitCaching);
			if ("setImplicitCachingEnabled".equals(strName)) {
				mbImplicitCaching = ((Boolean) args[0]).booleanValue();
				return null;
			}
			if ("getStatementCacheSize".equals(strName))
				return Integer.valueOf(miStatementCacheSize);
			if ("setStatementCacheSize".equals(strName)) {
				miStatementCacheSize = ((Integer) args[0]).intValue();
				return null;
			}
			if ("getConnectionAttributes".equals(strName))
				return mprtAttributes.clone();
			if ("applyConnectionAttributes".equals(strName)) {
				mprtAttributes.putAll((Properties) args[0]);
				return null;
			}
			if ("unwrap".equals(strName) && ((Class) args[0]).isInstance(proxy))
				return proxy;
			if ("isWrapperFor".equals(strName) && ((Class) args[0]).isInstance(proxy))
				return Boolean.TRUE;
			Connection cn = mcnPhysical;
			if (mbClosed || cn == null)
				throw new SQLException("Closed Connection", "08003", 17008);
			try {
				return method.invoke(cn, args);
			} catch (InvocationTargetException ex) {
				throw ex.getTargetException();
			}
		}
	}
}
