package com.vellanix.thread;

/**
 * Constants of the thread manager
 */
public class ThreadConstant
{
	/** The thread config file, a Dictionary file in the thread home (see ManageableThread) */
	public static final String THREAD_CONFIG_FILE = "ThreadConfig.txt";
}
