package com.zenrador.util;

public class Tools
{
	/**
	 * Sleeps without throwing; an interrupt ends the sleep early and stays set
	 */
	public static void sleep(long lMillis)
	{
		try
		{
			// A negative duration throws IllegalArgumentException, which is not caught here.
			Thread.sleep(lMillis);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}
}
