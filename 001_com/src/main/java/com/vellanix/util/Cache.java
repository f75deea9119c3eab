package com.vellanix.util;

import java.util.Hashtable;

/**
 * Process wide cache of query results
 */
public class Cache
{
	/**
	 * Milliseconds: 300000 is five minutes.
	 */
	public static long CACHE_DURATION = 300000;
	/** How often callers should check whether their configuration changed */
	public static long CHECK_INTERVAL = 60000;
	private static long mlLastCheck = System.currentTimeMillis();
	private static Hashtable mhtCache = new Hashtable();

	public static CachedObject getCache(Object objKey)
	{
		CachedObject obj = (CachedObject)mhtCache.get(objKey);
		// Expired entries are dropped only when read; one never read again stays in the table.
		if (obj != null && obj.isExpired())
		{
			mhtCache.remove(objKey);
			return null;
		}
		return obj;
	}

	public static void putCache(Object objKey, CachedObject obj)
	{
		mhtCache.put(objKey, obj);
	}

	/**
	 * True once per check interval
	 */
	public static synchronized boolean shouldCheckCacheNow()
	{
		long lNow = System.currentTimeMillis();
		// With 60000, a call 59999 ms after the last true gives false; the first true comes 60000
		// ms after class load.
		if (lNow - mlLastCheck < CHECK_INTERVAL)
			return false;
		mlLastCheck = lNow;
		return true;
	}
}
