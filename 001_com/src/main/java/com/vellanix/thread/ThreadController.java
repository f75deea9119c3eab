package com.vellanix.thread;

import java.util.Calendar;
import java.util.Vector;

/**
 * Starts the threads of the thread config file, then, while the server is open, gives each
 * thread the commands of its schedules when their time of day comes; stops the threads when the
 * server closes
 */
public class ThreadController extends Thread
{
	protected ThreadManager mmgrMain;

	/** Loads the threads of the thread config file */
	public ThreadController(ThreadManager mgr) throws Exception
	{
		mmgrMain = mgr;
		setName("ThreadController");
		// Loading happens here, so the list is filled before run starts the threads.
		mmgrMain.loadThreads();
	}

	public void run()
	{
		Vector vtThread = mmgrMain.getThreadList();
		// A standby node (cluster status 4) runs nothing until it takes over
		for (int iIndex = 0; iIndex < vtThread.size() && mmgrMain.getClusterStatus() != 4; iIndex++)
			((ManageableThread)vtThread.elementAt(iIndex)).start();
		// The window starts at now, so schedule times before the start are not replayed.
		long lLastCheck = System.currentTimeMillis();
		while (mmgrMain.isOpen())
		{
			try
			{
				Thread.sleep(500);
				long lNow = System.currentTimeMillis();
				// A standby node still moves the window on below, so times passed while standing
				// by are never given later.
				if (mmgrMain.getClusterStatus() != 4)
					runSchedule(lLastCheck, lNow);
				lLastCheck = lNow;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		mmgrMain.stopThreads();
	}

	/** Gives the commands of the schedules whose time falls after lFrom, up to lTo */
	protected void runSchedule(long lFrom, long lTo) throws Exception
	{
		Vector vtThread = mmgrMain.getThreadList();
		for (int iIndex = 0; iIndex < vtThread.size(); iIndex++)
		{
			ManageableThread thr = (ManageableThread)vtThread.elementAt(iIndex);
			// A copy, because ThreadManager swaps mvtSchedule for a new Vector on each change.
			Vector vtSchedule = (Vector)thr.mvtSchedule.clone();
			for (int iRow = 0; iRow < vtSchedule.size(); iRow++)
			{
				Vector vtRow = (Vector)vtSchedule.elementAt(iRow);
				long lTime = getTimeOfDay((String)vtRow.elementAt(2), lTo);
				// The window (lFrom, lTo] fires each time once. E.g. from 08:59:59.7 to
				// 09:00:00.2, a 09:00:00 schedule fires, and the next check starts after it.
				if (lTime > lFrom && lTime <= lTo)
				{
					mmgrMain.logAction("Schedule " + vtRow.elementAt(0) + " of thread '" + thr.mstrThreadID + "': " + vtRow.elementAt(1));
					// Any command but Start stops the thread.
					if (ManageableThread.SCHEDULE_START.equals(vtRow.elementAt(1)))
						thr.start();
					else
						thr.stop();
				}
			}
		}
	}

	/** The time HH:mm:ss of the day of lDay */
	static long getTimeOfDay(String strTime, long lDay)
	{
		// Needs three fields; fewer throw out of runSchedule.
		String[] str = strTime.split(":");
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(lDay);
		cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(str[0]));
		cal.set(Calendar.MINUTE, Integer.parseInt(str[1]));
		cal.set(Calendar.SECOND, Integer.parseInt(str[2]));
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}
}
