package com.zenrador.ha.memory;

import com.zenrador.ha.cluster.ClusterNode;
import com.zenrador.ha.cluster.ManageableThreadSate;

import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.jgroups.Address;

/**
 * The cache of the thread manager that the active node hands to a joining node: its objects, the
 * thread config file, the cluster nodes and the thread states
 */
public interface MemCachedClusterThreadManager extends MemCachedClusterManager {
	/**
	 * Narrows the parent's return type, so ThreadMemCached must be a ConcurrentHashMap.
	 */
	public ThreadMemCached getMemCachedData();

	/** The bytes of the thread config file to hand on */
	public void putBytesThreadConfig(byte[] b);

	public void getThreadConfig();

	/** Sends the thread config file to every other node (SYN_THREAD_CONFIG) */
	public void synThreadConfig(byte[] threadConfig);

	public void synMemCached(ThreadMemCached memCached);

	/**
	 * The cluster nodes, keyed by their JGroups address.
	 */
	public void setHashClusterNodes(ConcurrentHashMap<Address, ClusterNode> hashMemberNodes);

	/**
	 * The thread states that a node taking over uses to restart threads.
	 */
	public void setListManageableThreadSate(Vector<ManageableThreadSate> vtTManageableThreadSate);
}
