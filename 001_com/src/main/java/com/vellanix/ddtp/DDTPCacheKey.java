package com.vellanix.ddtp;

/**
 * The key of a cached query result: the query's path and its condition
 */
public class DDTPCacheKey
{
	private String mstrPath;
	private String mstrCondition;

	public DDTPCacheKey(String strPath, String strCondition)
	{
		mstrPath = strPath;
		mstrCondition = strCondition;
	}

	public boolean equals(Object obj)
	{
		if (!(obj instanceof DDTPCacheKey))
			return false;
		DDTPCacheKey key = (DDTPCacheKey)obj;
		// Both path and condition must be non-null, since equals and hashCode call their methods
		// directly.
		return mstrPath.equals(key.mstrPath) && mstrCondition.equals(key.mstrCondition);
	}

	public int hashCode()
	{
		// Agrees with equals: the same path and condition always give the same hash.
		return mstrPath.hashCode() * 31 + mstrCondition.hashCode();
	}
}
