/*
 * Holds one static ThreadMemCached per class loader and gives store, update, get and delete access
 * to it. store and update reject values that are not Serializable. getInstance builds the single
 * instance on its first call. It also records the ThreadManager and points the cache's
 * cluster-node map at that manager's hashMemberNodes. synThreadConfig wraps a byte array in a
 * ClusterCommand and broadcasts it over ThreadManager.clusterChannel.
 */
package com.zenrador.ha.memory.impl;

import com.zenrador.ha.cluster.ClusterNode;
import com.zenrador.ha.cluster.ManageableThreadSate;
import com.zenrador.ha.jgroups.ClusterCommand;
import com.zenrador.ha.memory.MemCachedClusterThreadManager;
import com.zenrador.ha.memory.ThreadMemCached;
import com.vellanix.thread.ThreadManager;

import java.io.Serializable;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.jgroups.Address;
import org.jgroups.JChannel;

/**
 * Cluster shared Memory Manager, This memory cached will share configuration of thread to all cluster node.
 */
public class MemCachedClusterThreadManagerImpl implements MemCachedClusterThreadManager {
	/**
	 * Constructor
	 * @param threadManager : Thread Pool Manager
	 */
	private MemCachedClusterThreadManagerImpl(ThreadManager threadManager){
		manager = threadManager; 
	}
	
	/**
	 * Data memory cached
	 */
	private static ThreadMemCached memCached = new ThreadMemCached();
	private static MemCachedClusterThreadManager instance = null;
	private static ThreadManager manager = null;
	
	/**
	 * Get MemCacheClutterThreadManager instance
	 * @param threadManager : Thread Pool Manager
	 * @return Shared instance
	 */
	public static synchronized MemCachedClusterThreadManager getInstance(ThreadManager threadManager){
		// Only the first call builds the instance. Later calls return it unchanged and ignore
		// their ThreadManager argument.
		if(instance==null){
			manager = threadManager;
			instance = new MemCachedClusterThreadManagerImpl(threadManager);
			// Passes the manager's member map by reference, so changes made to that map show up
			// through getHashClusterNodes.
			instance.setHashClusterNodes(threadManager.hashMemberNodes);
		}
		
		return instance;
	}
	
	@Override
	public Object store(String strObjectID, Object objectStore) throws Exception {
		
		//Check value is instance of Serializable
		if(!(objectStore instanceof Serializable)){
			// A null value fails the instanceof test, so it ends here instead of reaching the map.
			throw new Exception("Object add to memory cache cluster must implement Serializable interface");
		}
		
		// Returns the value that was stored under the ID before, or null if there was none.
		return memCached.put(strObjectID, objectStore);
	}
	
	@Override
	public void delete(String strObjectID) {
		memCached.remove(strObjectID);
	}

	public Object update(String strObjectID,Object objectUpdate) throws Exception{
		
		//Check value is instance of Serializable
		if(!(objectUpdate instanceof Serializable)){
			throw new Exception("Object add to memory cache cluster must implement Serializable interface");
		}
		
		// This is the same put as store, so an ID that is not present is inserted rather than
		// refused.
		return memCached.put(strObjectID, objectUpdate);
	}
	
	@Override
	public Object get(String strObjectID) {
		return memCached.get(strObjectID);
	}

	@Override
	public int getSize() {
		return memCached.size();
	}

	@Override
	public void clear() {
		memCached.clear();		
	}

	@Override
	public void store(Map mapObject) throws Exception {
		// putAll skips the Serializable check that store and update apply.
		memCached.putAll(mapObject);		
	}

	@Override
	public ThreadMemCached getMemCachedData() {
		// Returns the live static cache, so changes made by the caller are seen by every user of
		// this class.
		return memCached;
	}

	@Override
	public void putBytesThreadConfig(byte[] b) {
		// Only sets the bytes locally; synThreadConfig is what sends configuration to other nodes.
		memCached.setBytesThreadConfig(b);
	}

	@Override
	public void getThreadConfig() {
		
	}
	
	public void putThreadConfig(){
		
	}
	
	/**
	 * Synchronise thread pool to all node in cluster
	 */
	@Override
	public void synThreadConfig(byte []threadConfig) {		
		JChannel channel = ThreadManager.clusterChannel;
		ClusterCommand command = new ClusterCommand(ClusterCommand.SYN_THREAD_CONFIG, threadConfig);
		// When the channel is null, closed or not connected, the command is dropped without any
		// notice.
		if(channel!=null && channel.isOpen() && channel.isConnected()){
			try {
				// A null destination makes JGroups send the message to every member of the
				// cluster.
				channel.send(null, command);
			} catch (Exception e) {
				// Send failures are printed rather than rethrown, so the caller cannot detect
				// them.
				e.printStackTrace();
			}
		}
	}

	@Override
	public void synMemCached(ThreadMemCached memCached) {		
	}

	@Override
	public void setHashClusterNodes(
			ConcurrentHashMap<Address, ClusterNode> hashMemberNodes) {
		memCached.setHashClusterNodes(hashMemberNodes);
	}

	@Override
	public void setListManageableThreadSate(
			Vector<ManageableThreadSate> vtTManageableThreadSate) {
		memCached.setListManageableThreadSate(vtTManageableThreadSate);
	}

	
}
