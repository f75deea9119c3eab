/*
 * Background daemon loop that keeps this node's active or standby role in step with the cluster
 * view held by ThreadManager. On each pass it fetches cache state from members that have no
 * ClusterNode entry yet. Then it acts on the manager's cluster status. With status 1 it waits up
 * to 10s and drops to standby if an active node outranks it. With status 4 it becomes active if it
 * is the first member and no duplicate active nodes are reported. Otherwise it logs the view and
 * waits. A node's rank is its index in manager.clusterMembers, and a lower index wins.
 */
package com.zenrador.ha.cluster;

import com.zenrador.util.Tools;
import com.vellanix.thread.ThreadManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jgroups.Address;

public class ThreadCluster implements Runnable {
	protected ThreadManager manager;
	/**
	 * The thread running this loop. It is replaced on each call to start().
	 */
	private Thread mthrMain;

	public ThreadCluster(ThreadManager mgr) {
		this.manager = mgr;
	}

	public void run() {
		// An exception in a pass is printed, and the loop sleeps 1s before trying again so that a
		// repeating failure does not spin.
		while (manager.isOpen()) {
			try {
				if (manager.getClusterStatus() == 1) {
					syn();
					// ngu 10s
					synchronized (manager.lockReloadCluster) {
						// Returns early when notifyAll is called on lockReloadCluster, as
						// changeNodeToActive does.
						manager.lockReloadCluster.wait(10000);
					}
					// kiem tra su bat thuong
					if (validateNetworkBroken()) {
						changeNodeToStandby();
					}
				} else if (manager.getClusterStatus() == 4) {
					syn();
					if (checkMeCoordinator()) {
						changeNodeToActive();
					} else {
						synchronized (manager.lockReloadCluster) {
							standbyDoWait();
							manager.lockReloadCluster.wait(10000);
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				Tools.sleep(1000);
			}
		}
	}

	public void start() {
		if (mthrMain != null) {
			// Halts an earlier loop thread so that calling start() twice never leaves two loops
			// running.
			mthrMain.stop();
		}
		mthrMain = new Thread(this);
		// As a daemon thread, it does not keep the JVM alive on shutdown.
		mthrMain.setDaemon(true);
		mthrMain.setName("ThreadCluster: FPT Thread manager framework");
		mthrMain.start();
	}

	private void syn() {
		List<Address> lsAddress = findUnsynMembers();
		// Runs only when some member has no ClusterNode entry. A failed request is only printed,
		// and the member is picked up again on the next pass because the list is rebuilt each
		// time.
		if (lsAddress != null && lsAddress.size() > 0) {
			try {
				traceCluster();
				for (Address address : lsAddress) {
					manager.getCacheState(address);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Returns true when this node should give up the active role.
	 */
	private boolean validateNetworkBroken() {
		List<ClusterNode> lsActiveNode = manager.findActiveMode();
		// A null list from findActiveMode keeps this node active.
		if (lsActiveNode == null) {
			return false;
		} else if (lsActiveNode != null && lsActiveNode.size() > 0) {
			// A type-2 node yields to any active type-2 node ahead of it. Otherwise any active
			// type-2 node makes this node yield.
			if (manager.clusterNode.getClusterType() == 2) {
				for (ClusterNode clusterNode : lsActiveNode) {
					if (clusterNode.getClusterType() == 2) {
						int priorityCurrent = getPriority(manager.clusterNode.getAddressCluster());
						int priorityOther = getPriority(clusterNode.getAddressCluster());
						// For example, if this node is at index 2 and another type-2 node is at
						// index 0, then 2 > 0 and this node yields. An address missing from
						// clusterMembers gets -1 and so outranks every listed member.
						if (priorityCurrent > priorityOther)
							return true;
					}
				}
			} else {
				// tinh do uu tien
				for (ClusterNode clusterNode : lsActiveNode) {
					// Equal indexes never trigger a yield, so an entry for this node itself in the
					// list is harmless.
					if (clusterNode.getClusterType() == 2) {
						return true;
					}
					int priorityCurrent = getPriority(manager.clusterNode.getAddressCluster());
					int priorityOther = getPriority(clusterNode.getAddressCluster());
					if (priorityCurrent > priorityOther)
						return true;
				}
			}
		}
		return false;// conitue to active
	}

	/**
	 * get the position
	 */
	private int getPriority(Address addressFind) {
		// Linear scan that returns the member's position, or -1 if it is absent.
		int i = 0;
		for (Address address : manager.clusterMembers) {
			if (address.equals(addressFind)) {
				return i;
			}
			i++;
		}
		return -1;
	}

	private List<Address> findUnsynMembers() {
		// Scans every time: a node may join while another leaves, with the counts still equal.
		List<Address> lsAddress = new ArrayList<Address>();
		for (Address address : manager.clusterMembers) {
			ClusterNode clusterNode = manager.hashMemberNodes.get(address);
			if (clusterNode == null) {
				lsAddress.add(address);
			}
		}
		return lsAddress;
	}

	private void standbyDoWait() {
		traceCluster();
	}

	private void traceCluster() {
		ThreadManager.clusterLogger.debug("**VIEW:" + this.manager.clusterMembers);
		for (Address address : this.manager.clusterMembers) {
			System.out.println("**VIEW:ADDRESS" + address);
		}
		ThreadManager.clusterLogger.debug("============================================");
		// Uses a raw iterator, so each entry is cast back to Address and ClusterNode.
		Iterator itr = this.manager.hashMemberNodes.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<Address, ClusterNode> entry = (Map.Entry<Address, ClusterNode>) itr.next();
			ThreadManager.clusterLogger.debug("**CLUSTER NODE:" + entry.getValue());
			System.out.println(
					"**CLUSTE KEY:" + entry.getKey() + ",**CLUSTE Value:" + entry.getValue().getPhysicalAddress());
		}
		ThreadManager.clusterLogger.debug("============================================");
	}

	private void changeNodeToStandby() {
		manager.changeClusterStatusStandby();
		// The status changes before the threads stop.
		manager.stopThreads();
	}

	private void changeNodeToActive() {
		manager.changeClusterStatusActive();

		synchronized (manager.lockReloadCluster) {
			// Wakes every thread waiting on lockReloadCluster so it sees the new active status.
			manager.lockReloadCluster.notifyAll();
		}
	}

	/**
	 * Returns true if this node is the first cluster member and no duplicated
	 * active nodes are found.
	 */
	private boolean checkMeCoordinator() {
		try {
			// An empty member list throws here. The exception is caught, and the method returns
			// false, which keeps the node in standby.
			Address first = manager.clusterMembers.get(0);
			if (ThreadManager.clusterChannel.getAddress().equals(first)) {
				List<ClusterNode> acticeNode = this.manager.checkDuplicatedActiveNodes();
				// Only null counts as no duplicates. Any returned list, even an empty one, keeps
				// this node in standby.
				if (acticeNode == null) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;// stanby
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

}
