package com.vellanix.util;

/**
 * A cached value with the time (in milliseconds) it expires at
 */
public class CachedObject
{
	public Object mobjData;
	public long mlExpireTime;

	public CachedObject(Object objData, long lExpireTime)
	{
		mobjData = objData;
		mlExpireTime = lExpireTime;
	}

	public boolean isExpired()
	{
		// Still valid at exactly mlExpireTime; expired only after it.
		return System.currentTimeMillis() > mlExpireTime;
	}
}
