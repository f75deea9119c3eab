/*
 * Subclass of ManageableThread whose session work only writes a started message through
 * logMonitor.
 */
package com.zenrador.test;

import com.vellanix.thread.ManageableThread;

public class ThreadManageableTest extends ManageableThread{

	@Override
	protected void processSession()throws Exception {
		logMonitor("started services!");
		
	}
}
