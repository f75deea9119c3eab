/*
 * Serializable record for one cluster member. It holds a JGroups address, a host and port pair, a
 * node ID, an active flag, a cluster type and a physical address. Two records count as the same
 * node when their node IDs match. The other fields hold data for each node.
 */
package com.zenrador.ha.cluster;

import java.io.Serializable;

import org.jgroups.Address;

public class ClusterNode implements Serializable {
	private static final long serialVersionUID = -3503254267075035956L;
	private long nodeID;
	private Address addressCluster;
	private int portThread;
	private String addressThread;
	private boolean activeNode;
	private int miClusterType;
	private String physicalAddress;

	public long getNodeID() {
		return nodeID;
	}

	public int getClusterType() {
		return miClusterType;
	}

	public void setClusterType(int iClusterType) {
		this.miClusterType = iClusterType;
	}

	public void setNodeID(long nodeID) {
		this.nodeID = nodeID;
	}

	public String getPhysicalAddress() {
		return physicalAddress;
	}

	public void setPhysicalAddress(String physicalAddress) {
		this.physicalAddress = physicalAddress;
	}

	public int getPortThread() {
		return portThread;
	}

	public void setPortThread(int portThread) {
		this.portThread = portThread;
	}

	public String getAddressThread() {
		return addressThread;
	}

	public void setAddressThread(String addressThread) {
		this.addressThread = addressThread;
	}

	public boolean isActiveNode() {
		return activeNode;
	}

	public void setActiveNode(boolean activeNode) {
		this.activeNode = activeNode;
	}

	public Address getAddressCluster() {
		return addressCluster;
	}

	/**
	 * Throws NullPointerException when no cluster address has been set yet.
	 */
	public String getAddressClusterString() {
		return addressCluster.toString();
	}

	public void setAddressCluster(Address addressCluster) {
		this.addressCluster = addressCluster;
	}

	/**
	 * Takes a ClusterNode rather than Object, so this overloads Object.equals instead of
	 * overriding it. Only calls whose argument has the static type ClusterNode reach it. A null
	 * argument throws NullPointerException.
	 */
	public boolean equals(ClusterNode nodeCompare) {
		if (this.nodeID == nodeCompare.getNodeID())
			return true;
		else
			return false;
	}

	/**
	 * For example, an address A, host h, port 80 and ID 5 print as "A|h:80:5". An unset address
	 * prints as "null".
	 */
	public String toString() {
		return addressCluster + "|" + addressThread + ":" + portThread + ":" + nodeID;
	}
}
