package com.zenrador.ha.memory.impl;

import com.zenrador.ha.memory.MemCachedClusterManager;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cluster shared Memory Manager, General object memory cached, this memory is cluster shared. 
 * It can put any Object to memory cache replication to Cluster
 */
public class MemCachedClusterManagerImpl implements MemCachedClusterManager{

	/**
	 * MemCachedClusterManager instance in 1 JVM
	 */
	protected static MemCachedClusterManagerImpl instance = null;
	
	/**
	 * ConcurrentHashMap data store
	 */
	protected ConcurrentHashMap cacheHashMap = new ConcurrentHashMap();
	
	/**
	 * Constructor protected
	 */
	protected MemCachedClusterManagerImpl(){
	}
	
	/**
	 * Get MemCachedClusterManagerImpl instance
	 * @return MemCachedClusterManagerImpl
	 */
	public static synchronized MemCachedClusterManagerImpl getInstance(){
		if(instance==null){
			instance = new MemCachedClusterManagerImpl();
		}

		return instance;
	}
	
	/**
	 * Store Object to memory cache replication
	 * @param strObjectID : Object ID
	 * @param objectStore : Object store
	 */
	@Override
	public Object store(String strObjectID,Object objectStore) throws Exception{
		//Check value is instance of Serializable
		if(!(objectStore instanceof Serializable)){
			// Only the value is checked; the ID key is a String, which is already Serializable.
			throw new Exception("Object add to memory cache replication must implement Serializable interface");
		}
		
		// Returns the value that was under this ID before, or null if there was none;
		// ConcurrentHashMap rejects a null ID or value.
		return cacheHashMap.put(strObjectID, objectStore);
	}
	
	/**
	 * Delete Object by ID
	 * @param strObjectID
	 */
	@Override
	public void delete(String strObjectID){
		cacheHashMap.remove(strObjectID);
	}
	
	/**
	 * Update an Object in memory cache by ID
	 * @param strObjectID : Object ID
	 * @param objectUpdate : Object update
	 * @return Previous object stored under the ID
	 */
	public Object update(String strObjectID,Object objectUpdate) throws Exception{
		
		//Check value is instance of Serializable
		if(!(objectUpdate instanceof Serializable)){
			throw new Exception("Object add to memory cache replication must implement Serializable interface");
		}
		
		// Same operation as store, so update also inserts when the ID is absent.
		return cacheHashMap.put(strObjectID, objectUpdate);
	}
	
	/**
	 * Get Object from memory cache
	 * @param strObjectID : Object ID
	 */
	@Override
	public Object get(String strObjectID){
		return cacheHashMap.get(strObjectID);
	}
	
	/**
	 * Shared Memory Cache size
	 * @return : Memmory cache size
	 */
	@Override
	public int getSize(){
		return cacheHashMap.size();
	}
	
	/**
	 * Clear all data
	 */
	@Override
	public void clear(){
		cacheHashMap.clear();
	}

	/**
	 * Store all Object to memory cache replication
	 * @param mapObject : Object map to store
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void store(Map mapObject) throws Exception {
		// Unlike the single store, values here are not checked for Serializable.
		cacheHashMap.putAll(mapObject);
	}

	/**
	 * Return memory cached
	 */
	@Override
	public ConcurrentHashMap getMemCachedData() {
		// Hands back the live map, so changes the caller makes are seen by every user of the
		// cache.
		return cacheHashMap;
	}
	
	
}
