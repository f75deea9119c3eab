/*
 * A concurrent map that also carries three side values: a byte array, a map from JGroups Address
 * to ClusterNode, and a Vector of ManageableThreadSate. Each setter stores the reference it is
 * given, and each getter returns that same reference.
 */
package com.zenrador.ha.memory;

import com.zenrador.ha.cluster.ClusterNode;
import com.zenrador.ha.cluster.ManageableThreadSate;

import java.io.Serializable;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.jgroups.Address;

public class ThreadMemCached extends ConcurrentHashMap implements Serializable{

	private static final long serialVersionUID = -9069461181628070728L;
	/**
	 * Stays null unless the byte-array constructor or setBytesThreadConfig supplies a value.
	 */
	private byte[] bytesThreadConfig = null;
	/**
	 * Stays null until setHashClusterNodes is called, and it is not one of this map's own entries.
	 */
	private ConcurrentHashMap<Address,ClusterNode>hashClusterNodes;
	private Vector<ManageableThreadSate>listManageableThreadSate;
	
	
	public ThreadMemCached(){
		
	}

	public ThreadMemCached(byte[] arrayByteThreadConfig){
		bytesThreadConfig = arrayByteThreadConfig;
	}
	
	
	public byte[] getBytesThreadConfig() {
		return bytesThreadConfig;
	}

	public void setBytesThreadConfig(byte[] bytesThreadConfig) {
		this.bytesThreadConfig = bytesThreadConfig;
	}

	

	public void setHashClusterNodes(ConcurrentHashMap<Address, ClusterNode> hashClusterNodes) {
		this.hashClusterNodes = hashClusterNodes;
	}

	public ConcurrentHashMap<Address, ClusterNode> getHashClusterNodes() {
		return hashClusterNodes;
	}

	public void setListManageableThreadSate(
			Vector<ManageableThreadSate> vtTManageableThreadSate) {
		this.listManageableThreadSate = vtTManageableThreadSate;
	}

	public Vector<ManageableThreadSate> getListManageableThreadSate() {
		return listManageableThreadSate;
	}

	
}
