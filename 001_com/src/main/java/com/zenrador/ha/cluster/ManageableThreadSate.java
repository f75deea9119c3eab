package com.zenrador.ha.cluster;

import java.io.Serializable;

/**
 * The state of one managed thread (ManageableThread.THREAD_RUNNING or THREAD_STOPPED) as the
 * active node last told it; a node taking over starts the threads that ran
 */
public class ManageableThreadSate implements Serializable {
	/**
	 * A fixed serialVersionUID keeps states exchanged between nodes readable while this class
	 * stays compatible.
	 */
	private static final long serialVersionUID = 4915542208764325412L;
	private String mstrThreadID;
	private int miThreadState;

	public ManageableThreadSate(String strThreadID, int iThreadState) {
		mstrThreadID = strThreadID;
		miThreadState = iThreadState;
	}

	public String getThreadID() {
		return mstrThreadID;
	}

	public int getThreadState() {
		return miThreadState;
	}

	/**
	 * Only the state changes; the thread ID is fixed at construction.
	 */
	public void setThreadState(int iThreadState) {
		miThreadState = iThreadState;
	}

	public String toString() {
		// Prints as "ID=state", for example "T1=1".
		return mstrThreadID + "=" + miThreadState;
	}
}
