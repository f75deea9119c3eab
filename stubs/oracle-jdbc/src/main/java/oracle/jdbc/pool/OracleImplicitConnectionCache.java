/*
 * Stand-in for the Oracle JDBC driver's implicit connection cache
 * (oracle.jdbc.pool.OracleImplicitConnectionCache) behind an OracleDataSource with connection
 * caching enabled. Cache properties it follows: InitialLimit (connections opened at creation),
 * MinLimit, MaxLimit, ConnectionWaitTimeout (seconds a request waits at MaxLimit before it gets
 * null), MaxStatementsLimit (statement cache size of its connections), InactivityTimeout (seconds
 * an available connection may stay unused before it is closed, down to MinLimit, checked every
 * PropertyCheckInterval seconds, default 900). A closed handle gives its physical connection back
 * as available; close(INVALID_CONNECTION) closes it for good.
 */
package oracle.jdbc.pool;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;

class OracleImplicitConnectionCache implements ConnectionEventListener {
	private String mstrName;
	private OracleDataSource mods;
	private Properties mprtCache = new Properties();
	private int miMinLimit, miMaxLimit, miWaitTimeout, miStatementsLimit, miInactivityTimeout;
	/** Available connections, the one given back last at the end */
	private Vector vtAvailable = new Vector();
	/** When each available connection was given back, same order */
	private Vector vtReturned = new Vector();
	private Vector vtActive = new Vector();
	private Timer mtmrCheck;

	OracleImplicitConnectionCache(String strName, OracleDataSource ods, Properties prtCache) throws SQLException {
		mstrName = strName;
		mods = ods;
		if (prtCache != null)
			mprtCache.putAll(prtCache);
		miMinLimit = getInt("MinLimit", 0);
		miMaxLimit = getInt("MaxLimit", Integer.MAX_VALUE);
		miWaitTimeout = getInt("ConnectionWaitTimeout", 0);
		miStatementsLimit = getInt("MaxStatementsLimit", 0);
		miInactivityTimeout = getInt("InactivityTimeout", 0);
		int iInitial = Math.min(getInt("InitialLimit", 0), miMaxLimit);
		for (int i = 0; i < iInitial; i++)
			addAvailable(open());
		if (miInactivityTimeout > 0) {
			long lInterval = Math.max(1, getInt("PropertyCheckInterval", 900)) * 1000L;
			mtmrCheck = new Timer("OracleImplicitConnectionCache " + strName, true);
			mtmrCheck.schedule(new TimerTask() {
				public void run() {
					closeInactive();
				}
			}, lInterval, lInterval);
		}
	}

	private int getInt(String strKey, int iDefault) {
		Object obj = mprtCache.get(strKey);
		try {
			return obj == null ? iDefault : Integer.parseInt(obj.toString().trim());
		} catch (NumberFormatException ex) {
			return iDefault;
		}
	}

	Properties getProperties() {
		return (Properties) mprtCache.clone();
	}

	private OraclePooledConnection open() throws SQLException {
		OraclePooledConnection pc = mods.openPooledConnection();
		if (miStatementsLimit > 0)
			pc.setStatementCacheSize(miStatementsLimit);
		pc.addConnectionEventListener(this);
		return pc;
	}

	private void addAvailable(OraclePooledConnection pc) {
		vtAvailable.add(pc);
		vtReturned.add(Long.valueOf(System.currentTimeMillis()));
	}

	private OraclePooledConnection removeAvailable(int iIndex) {
		vtReturned.remove(iIndex);
		return (OraclePooledConnection) vtAvailable.remove(iIndex);
	}

	/**
	 * A handle on an available connection (the last given back first): without attributes any one;
	 * with attributes one that carries them all, else a new one while under MaxLimit, else any one.
	 * At MaxLimit with none available it waits up to ConnectionWaitTimeout, then returns null.
	 */
	synchronized Connection getConnection(Properties prtAttributes) throws SQLException {
		boolean bAny = prtAttributes == null || prtAttributes.isEmpty();
		long lDeadline = System.currentTimeMillis() + miWaitTimeout * 1000L;
		while (true) {
			if (mods == null)
				throw new SQLException("Connection cache " + mstrName + " is closed");
			OraclePooledConnection pc = null;
			for (int i = vtAvailable.size() - 1; i >= 0 && pc == null; i--) {
				if (bAny || carries((OraclePooledConnection) vtAvailable.get(i), prtAttributes))
					pc = removeAvailable(i);
			}
			if (pc == null && vtAvailable.size() + vtActive.size() < miMaxLimit)
				pc = open();
			if (pc == null && vtAvailable.size() > 0)
				pc = removeAvailable(vtAvailable.size() - 1);
			if (pc != null) {
				vtActive.add(pc);
				return pc.getConnection();
			}
			long lWait = lDeadline - System.currentTimeMillis();
			if (lWait <= 0)
				return null;
			try {
				wait(lWait);
			} catch (InterruptedException ex) {
				return null;
			}
		}
	}

	private static boolean carries(OraclePooledConnection pc, Properties prtAttributes) {
		Properties prt = pc.getConnectionAttributes();
		for (Iterator it = prtAttributes.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			if (!entry.getValue().equals(prt.get(entry.getKey())))
				return false;
		}
		return true;
	}

	/** A handle was closed: its connection is available again */
	public synchronized void connectionClosed(ConnectionEvent event) {
		if (vtActive.remove(event.getSource())) {
			addAvailable((OraclePooledConnection) event.getSource());
			notifyAll();
		}
	}

	/** A handle was closed for good: the physical connection is already closed, forget it */
	public synchronized void connectionErrorOccurred(ConnectionEvent event) {
		vtActive.remove(event.getSource());
		int iIndex = vtAvailable.indexOf(event.getSource());
		if (iIndex >= 0)
			removeAvailable(iIndex);
		notifyAll();
	}

	synchronized int getNumberOfActiveConnections() {
		return vtActive.size();
	}

	synchronized int getNumberOfAvailableConnections() {
		return vtAvailable.size();
	}

	/** Replaces the available connections: all of them, or those no longer valid */
	synchronized void refresh(int iMode) throws SQLException {
		for (int i = 0; i < vtAvailable.size(); i++) {
			OraclePooledConnection pc = (OraclePooledConnection) vtAvailable.get(i);
			if (iMode == OracleConnectionCacheManager.REFRESH_ALL_CONNECTIONS || !pc.isPhysicalValid()) {
				closeQuietly(pc);
				vtAvailable.set(i, open());
				vtReturned.set(i, Long.valueOf(System.currentTimeMillis()));
			}
		}
	}

	/** Closes the available connections unused for InactivityTimeout, keeping MinLimit connections */
	synchronized void closeInactive() {
		long lOldest = System.currentTimeMillis() - miInactivityTimeout * 1000L;
		for (int i = 0; i < vtAvailable.size() && vtAvailable.size() + vtActive.size() > miMinLimit;) {
			if (((Long) vtReturned.get(i)).longValue() <= lOldest)
				closeQuietly(removeAvailable(i));
			else
				i++;
		}
	}

	synchronized void close() {
		if (mtmrCheck != null)
			mtmrCheck.cancel();
		while (vtAvailable.size() > 0)
			closeQuietly(removeAvailable(0));
		while (vtActive.size() > 0)
			closeQuietly((OraclePooledConnection) vtActive.remove(0));
		mods = null;
		notifyAll();
	}

	private void closeQuietly(OraclePooledConnection pc) {
		pc.removeConnectionEventListener(this);
		try {
			pc.close();
		} catch (SQLException ex) {
		}
	}
}
