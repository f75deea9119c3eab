package com.zenrador.ha.memory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A memory cache of Serializable objects by ID, shared by the nodes of the cluster
 */
public interface MemCachedClusterManager {
	/** Stores the object under the ID; returns the one it replaces */
	public Object store(String strObjectID, Object objectStore) throws Exception;

	/** Stores every entry of the map */
	public void store(Map mapObject) throws Exception;

	public void delete(String strObjectID);

	public Object get(String strObjectID);

	public int getSize();

	public void clear();

	/** The cached objects themselves */
	public ConcurrentHashMap getMemCachedData();
}
