/*
 * Handles JGroups traffic for a thread-manager cluster. Each incoming ClusterCommand is dispatched
 * by its command code, and its payload is applied to the shared ThreadManager: the member map, the
 * thread-state list, the schedule and setting data, or the thread config file. Replies go back to
 * the sender of the message over the same channel. Membership callbacks prune departed nodes from
 * the member map and wake threads waiting on the manager's reload lock. getState and setState move
 * a full snapshot from an active node (status 1) to a joining node, and this class locks the
 * manager's thread-state list whenever it changes that list.
 */
package com.zenrador.ha.jgroups;

import com.zenrador.ha.cluster.ClusterNode;
import com.zenrador.ha.cluster.ManageableThreadSate;
import com.zenrador.ha.memory.MemCachedClusterThreadManager;
import com.zenrador.ha.memory.ThreadMemCached;
import com.zenrador.ha.memory.impl.MemCachedClusterThreadManagerImpl;
import com.vellanix.ddtp.DDTP;
import com.vellanix.thread.ManageableThread;
import com.vellanix.thread.ThreadManager;
import com.vellanix.thread.ThreadProcessor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.jgroups.Address;
import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.Receiver;
import org.jgroups.View;
import org.jgroups.util.Util;

public class ThreadManagerClusterReceiver implements Receiver{
	/**
	 * Used to send every reply and request. It stays null with the no-argument constructor, as
	 * does manager, which every handler dereferences.
	 */
	private JChannel channel = null;
	private ThreadManager manager = null;
	/**
	 * Shares the cluster logger of ThreadManager, so receiver messages appear alongside the
	 * manager's own cluster logging.
	 */
	private Logger logger = ThreadManager.clusterLogger;
	
	public ThreadManagerClusterReceiver() {
	
	}
	public ThreadManagerClusterReceiver(JChannel channel, ThreadManager threadManager) {
		this.channel = channel;
		this.manager = threadManager;
	}

	/**
	 * Only ClusterCommand payloads are handled and anything else is dropped. Cluster types 1 and 2
	 * both go to the same dispatcher, and any other type ignores the command.
	 */
	public void receive(Message message) {
		Object o = message.getObject();
		if( o instanceof ClusterCommand) {
			ClusterCommand command = (ClusterCommand)o;
			try {
				if(manager.getClusterType() == 1) {
					this.processClusterActiveStandbyCommand(command, message);
				}else if(manager.getClusterType() == 2) {
					this.processClusterActiveStandbyCommand(command, message);
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Maps each command code to its handler. Codes not listed here fall through the switch and are
	 * ignored.
	 */
	public void processClusterActiveStandbyCommand(ClusterCommand command, Message message) throws Exception {
		switch(command.getCommand()) {
		case ClusterCommand.GET_CACHE_FROM_ACTIVE_NODE:
			processGetCacheFromActiveNode(command, message);
			break;
		case ClusterCommand.REPLY_GET_CACHE_FROM_ACTIVE_NODE:
			processReplyGetCacheFromActiveNode(command, message);
			break;
		case ClusterCommand.NOTIFICATION_STANDBY_NODE_START:
			processNotificationStanbyNodeStart(command, message);
			break;
		case ClusterCommand.SYN_STORE_SETTING:
			processSynStoreSetting(command, message);
			break;
		case ClusterCommand.SYN_ADD_SCHEDULE:
			processSynAddSchedule(command, message);
			break;
		case ClusterCommand.SYN_UPDATE_SCHEDULE:
			processSynUpdateSchedule(command, message);
			break;	
		case ClusterCommand.SYN_DELETE_SCHEDULE:
			processSynDeleteSchedule(command, message);
			break;	
		case ClusterCommand.SYN_THREAD_CONFIG:
			processSynThreadConfig(command, message);
			break;	
		case ClusterCommand.SYN_THREAD_STATE:
			processSynThreadState(command, message);
			break;	
		case ClusterCommand.REQUEST_NOTIFICATION_SYN_CLUSTER_NODE:
			this.notificationSynClusterNode(command, message);
			break;
		case ClusterCommand.REPLY_NOTIFICATION_SYN_CLUSTER_NODE:
			this.processSynClusterNode(command, message);
			break;
		case ClusterCommand.NOTIFICATION_ACTIVE_NODE_START:
			this.processNotificationActiveNodeStart(command, message);
			break;	
		// The FIRST variant carries a Vector of states, while SYN_THREAD_STATE carries a single
		// state.
		case ClusterCommand.SYN_THREAD_STATE_FIRST:
			this.processSynListThreadState(command, message);
			break;	
		case ClusterCommand.REPLY_GET_CACHE_STATE:
			this.processGetClusterStateReply(command, message);
			break;
		case ClusterCommand.GET_CACHE_STATE:
			this.processGetClusterState(command, message);
			break;
		}
	}
	/**
	 * Answer to GET_CACHE_STATE: records the replying node under its cluster address and sends
	 * nothing back, so the exchange ends here.
	 */
	private void processGetClusterStateReply(ClusterCommand command, Message message) throws Exception{
		logger.debug("Receive command GET_CLUSTER STATE:"+message);
		Serializable clusterObject = command.getClusterObject();
		if( clusterObject != null && clusterObject instanceof ClusterNode) {
			ClusterNode clusterNode = (ClusterNode)clusterObject;
			manager.hashMemberNodes.put(clusterNode.getAddressCluster(), clusterNode);
		}
	}
	/**
	 * Records the requesting node, then always replies with this node's own ClusterNode. Each side
	 * therefore learns the other in one round trip.
	 */
	private void processGetClusterState(ClusterCommand command, Message message) throws Exception{
		logger.debug("Receive command GET_CLUSTER STATE:"+message);
		Serializable clusterObject = command.getClusterObject();
		if( clusterObject != null && clusterObject instanceof ClusterNode) {
			ClusterNode clusterNode = (ClusterNode)clusterObject;
			manager.hashMemberNodes.put(clusterNode.getAddressCluster(), clusterNode);
		}
		{
			Address dstAddress = message.getSrc();
			ClusterCommand replyCommandData = new ClusterCommand(ClusterCommand.REPLY_GET_CACHE_STATE, manager.clusterNode);
			// The source address is set explicitly to this node's cluster address, so the receiver
			// keys the reply under the same address.
			channel.send(new Message(dstAddress, manager.clusterNode.getAddressCluster(), replyCommandData));
		}
	}
	/**
	 * Any node records the sender, but only an active node (status 1) answers with its cache. The
	 * member map is stored into the cache first so the snapshot includes it.
	 */
	private void processGetCacheFromActiveNode(ClusterCommand command, Message message) throws Exception{
		logger.debug("Receive command GET_CACHE_FROM_ACTIVE_NODE:"+message);
		Serializable clusterObject = command.getClusterObject();
		if( clusterObject != null && clusterObject instanceof ClusterNode) {
			ClusterNode clusterNode = (ClusterNode)clusterObject;
			manager.hashMemberNodes.put(clusterNode.getAddressCluster(), clusterNode);
		}
		if(manager.getClusterStatus() == 1) {
			logger.debug("Process command GET_CACHE_FROM_ACTIVE_NODE:"+message);
			Address dstAddress = message.getSrc();
			MemCachedClusterThreadManager memCached = MemCachedClusterThreadManagerImpl.getInstance(manager);
			memCached.store("HashMemberNodes", manager.hashMemberNodes);
			ClusterCommand replyCommandData = new ClusterCommand(ClusterCommand.REPLY_GET_CACHE_FROM_ACTIVE_NODE, memCached.getMemCachedData());
			channel.send(dstAddress, replyCommandData);
		}
	}
	/**
	 * The snapshot is applied before status 4 is set and waiters are notified, so a thread woken
	 * on waitActiveObject already sees the synced data.
	 */
	private void processReplyGetCacheFromActiveNode(ClusterCommand command, Message message) throws Exception{
		logger.debug("Receive REPLY_GET_CACHE_FROM_ACTIVE_NODE:"+message);
		this.synMemcached((ThreadMemCached)command.getClusterObject());
		synchronized (manager.waitActiveObject) {
			manager.changeClusterStatus(4);
			manager.waitActiveObject.notifyAll();
		}
	}
	/**
	 * Another node announced itself active. If this node is also active, it steps down to standby
	 * and stops its threads, and it holds the thread-state list lock while doing so.
	 */
	private void processNotificationActiveNodeStart(ClusterCommand command, Message message) {
		synchronized(manager.listManageableThreadSate){
			logger.debug("Receive NOTIFICATION_ACTIVE_NODE_START:"+message+", from node info="+command.toString());
			this.processSynClusterNode(command, message);
			if(manager.getClusterStatus() == 1) {
				manager.changeClusterStatusStandby();
				manager.stopThreads();
			}
		}
	}
	private void processNotificationStanbyNodeStart(ClusterCommand command, Message message) {
		logger.debug("Receive NOTIFICATION_STANDBY_NODE_START:"+message);
		this.processSynClusterNode(command, message);
	}
	/**
	 * Adds or overwrites the member entry keyed by the sender's cluster address. A null or
	 * non-ClusterNode payload changes nothing.
	 */
	private void processSynClusterNode(ClusterCommand command, Message message) {
		logger.debug("SYN NOTIFICATION_CLUSTER_NODE:"+message);
		Object o = command.getClusterObject();
		if(o != null && o instanceof ClusterNode) {
			ClusterNode nodeJoin = (ClusterNode)o;
			manager.hashMemberNodes.put(nodeJoin.getAddressCluster(), nodeJoin);
		}
	}
	/**
	 * The schedule and setting handlers below follow the same pattern: a DDTP payload is passed to
	 * the ThreadProcessor for this manager, and any other payload is ignored.
	 */
	private void processSynStoreSetting(ClusterCommand command, Message message) throws Exception{
		logger.debug("Receive SYN_STORE_SETTING:"+message);
		Object o = command.getClusterObject();
		if(o != null && o instanceof DDTP) {
			DDTP request = (DDTP)o;
			ThreadProcessor.getInstance(manager).storeSettingData(request);
		}
	}
	private void processSynAddSchedule(ClusterCommand command, Message message) throws Exception{
		logger.debug("Receive SYN_ADD_SCHEDULE:"+message);
		Object o = command.getClusterObject();
		if(o != null && o instanceof DDTP) {
			DDTP request = (DDTP)o;
			ThreadProcessor.getInstance(manager).addScheduleData(request);
		}	
	}
	private void processSynUpdateSchedule(ClusterCommand command, Message message) throws Exception{
		logger.debug("Receive SYN_UPDATE_SCHEDULE:"+message);
		Object o = command.getClusterObject();
		if(o != null && o instanceof DDTP) {
			DDTP request = (DDTP)o;
			ThreadProcessor.getInstance(manager).updateScheduleData(request);
		}	
	}
	private void processSynDeleteSchedule(ClusterCommand command, Message message) throws Exception{
		logger.debug("Receive SYN_DELETE_SCHEDULE_:"+message);
		Object o = command.getClusterObject();
		if(o != null && o instanceof DDTP) {
			DDTP request = (DDTP)o;
			ThreadProcessor.getInstance(manager).deleteScheduleData(request);
		}
		
	}	
	/**
	 * A byte array payload replaces the local thread config through ManageableThread. Other
	 * payload types are skipped.
	 */
	private void processSynThreadConfig(ClusterCommand command, Message message) throws Exception{
		logger.debug("Receive SYN_THREAD_CONFIG:"+message);
		Object o = command.getClusterObject();
		if(o != null && o instanceof byte[]) {
			byte[] byteThreadConfig = (byte[])o; 
			ManageableThread.synThreadConfigFile(byteThreadConfig);
		}	
	}	
	/**
	 * Reply half of notifyForAddressToSynCluserNode: returns this node's ClusterNode to the asker,
	 * which then records it in processSynClusterNode.
	 */
	private void notificationSynClusterNode(ClusterCommand command, Message message) throws Exception{
		logger.debug("Send REPLY_NOTIFICATION_SYN_CLUSTER_NODE:"+message);
		ClusterCommand replyCommand = new ClusterCommand(ClusterCommand.REPLY_NOTIFICATION_SYN_CLUSTER_NODE, manager.clusterNode);
		channel.send(message.getSrc(), replyCommand);		
	}	
	/**
	 * Each state in the list is merged one by one through synThreadState, so entries already known
	 * are updated in place rather than the list being replaced.
	 */
	private void processSynListThreadState(ClusterCommand command, Message message) throws Exception{
		logger.debug("Receive SYN_THREAD_STATE:"+message);
		Object o = command.getClusterObject();
		if(o != null && o instanceof Vector) {
			Vector<ManageableThreadSate> vtThreadState = (Vector<ManageableThreadSate>)o; 
			Iterator<ManageableThreadSate> itr = vtThreadState.iterator();
			while(itr.hasNext()) {
				ManageableThreadSate threadState = itr.next();
				this.synThreadState(threadState);
			}
		}else {
			return;
		}
	}	
	private void processSynThreadState(ClusterCommand command, Message message) throws Exception{
		logger.debug("Receive SYN_THREAD_STATE:"+message);
		Object o = command.getClusterObject();
		if(o != null && o instanceof ManageableThreadSate) {
			ManageableThreadSate threadState = (ManageableThreadSate)o; 
			logger.debug("Receive SYN_THREAD_STATE:ID="+threadState.getThreadID()+",state="+threadState.getThreadState());
			this.synThreadState(threadState);
		}
	}
	/**
	 * Returns false as soon as one managed thread reports running, and true if none do. If reading
	 * the list throws, it also returns true.
	 */
	private boolean isThreadStoped() {
		try {
			ManageableThread thread = null;
			Vector<ManageableThread> vtListThread = manager.getThreadList();
			java.util.Iterator<ManageableThread> itr = vtListThread.iterator();
			while(itr.hasNext()) {
				thread = itr.next();
				if(thread.isRunning()) {
					return false;
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	/**
	 * Applies a snapshot in a fixed order: members, then thread states, then data chosen by
	 * loading method. Method 1 (file) and method 3 (database and file) both sync the config file.
	 * A method outside 1 to 3 syncs only members and states.
	 */
	public void synMemcached(ThreadMemCached threadMemcached) throws IOException{
		this.synHashMemberNodes(threadMemcached);
		this.synManageableThreadSate(threadMemcached);
		if(manager.getLoadingMethod() == 2) {
			this.synMemcachedDatabase(threadMemcached);
		}else if(manager.getLoadingMethod() == 3) {
			this.synMemcachedDatabaseAndFile(threadMemcached);
		}else if(manager.getLoadingMethod() == 1) {
			this.synMemcachedFile(threadMemcached);
		}
	}
	/**
	 * This node's own address is removed from the received map before merging, so the local entry
	 * for itself is never overwritten by a peer's copy. The removal alters the snapshot's map
	 * itself.
	 */
	public void synHashMemberNodes(ThreadMemCached threadMemcached) {
		ConcurrentHashMap<Address, ClusterNode> hash = threadMemcached.getHashClusterNodes();
		logger.debug("GetState:"+hash);
		hash.remove(manager.clusterNode.getAddressCluster());
		manager.hashMemberNodes.putAll(hash);
	}
	/**
	 * Unlike synThreadState, this replaces the whole list. The clear and addAll run under one
	 * lock, so no reader sees the list half filled.
	 */
	public void synManageableThreadSate(ThreadMemCached threadMemcached) {
		Vector<ManageableThreadSate> list = threadMemcached.getListManageableThreadSate();
		Iterator<ManageableThreadSate> itr = list.iterator();
		while(itr.hasNext()) {
			ManageableThreadSate thread = itr.next();
			logger.debug("RECEIVE ID="+thread.getThreadID()+",RECEIVE State="+thread.getThreadState());
		}
		logger.debug("GetState:ListManageableThreadSate:"+list);
		synchronized(manager.listManageableThreadSate) {
			manager.listManageableThreadSate.clear();
			manager.listManageableThreadSate.addAll(list);
		}
	}
	public void synMemcachedDatabase(ThreadMemCached threadMemcached) {
		
	}
	/**
	 * Database-and-file mode reuses the file path, since the database step adds nothing here.
	 */
	public void synMemcachedDatabaseAndFile(ThreadMemCached threadMemcached) throws IOException{
		this.synMemcachedFile(threadMemcached);
	}
	public void synMemcachedFile(ThreadMemCached threadMemcached) throws IOException{
		this.synThreadConfigFile(threadMemcached);
	}
	public void synThreadConfigFile(ThreadMemCached threadMemcached) throws IOException {
		byte[] byteThreadConfig = threadMemcached.getBytesThreadConfig();
		ManageableThread.synThreadConfigFile(byteThreadConfig);
	}
	/**
	 * Merges one state by thread ID through a linear search. Example: the list holds IDs A and B.
	 * Receiving B with state X sets B's state to X and keeps the existing object. Receiving C
	 * appends the received object, giving A, B, C.
	 */
	public void synThreadState(ManageableThreadSate threadState) throws IOException {
		ManageableThreadSate historyThreadState = null;
		synchronized(manager.listManageableThreadSate) {
			Iterator<ManageableThreadSate> itr = manager.listManageableThreadSate.iterator();
			boolean found = false;
			while(itr.hasNext()) {
				historyThreadState = itr.next();
				if(historyThreadState.getThreadID().equals(threadState.getThreadID())) {
					logger.debug("FOUND SYN_THREAD_STATE:ID="+threadState.getThreadID()+",state="+threadState.getThreadState());
					historyThreadState.setThreadState(threadState.getThreadState());
					found = true;
					break;
				}
			}
			if(found == false) {
				manager.listManageableThreadSate.addElement(threadState);
			}
		}
	}
	@Override
	public synchronized void viewAccepted(View view) {
		synchronized (manager.lockReloadCluster) {
			manager.lockReloadCluster.notifyAll();
		}
		List<Address> listNewMembers = view.getMembers();
		Address old , newJoin;
		// Every node that left is taken out, also when others joined in the same view
		this.correctHashMemberNodes(view);
		if(listNewMembers.size() < manager.clusterMembers.size()) {		
			Iterator<Address> itr = manager.clusterMembers.iterator();
			while(itr.hasNext()) {
				old = itr.next();
				if(listNewMembers.contains(old)) {
					continue;
				}
				// By this point correctHashMemberNodes has already removed this address, so this
				// call only logs. The break reports just the first departed member.
				this.nodeLeave(old);
				break;
			}
		}else if(listNewMembers.size() > manager.clusterMembers.size()) {
			Iterator<Address> itr = listNewMembers.iterator();
			while(itr.hasNext()) {
				newJoin = itr.next();
				if(manager.clusterMembers.contains(newJoin)) {
					continue;
				}
				this.nodeJoin(newJoin);
				break;
			}
		}
		// The stored member list is replaced only after the comparisons, because both branches
		// compare against the previous view.
		manager.clusterMembers.clear();
		manager.clusterMembers.addAll(view.getMembers());
		logger.info("viewAccepted:"+view);
	}
	private void nodeJoin(Address newJoin) {
		System.out.println("viewAccepted:node join:"+newJoin);
		logger.info("viewAccepted:node join:"+newJoin);
	}
	private void nodeLeave(Address address) {
		logger.warn("viewAccepted:node leave:"+address);
		@SuppressWarnings("unused")
		ClusterNode nodeLeave = manager.hashMemberNodes.remove(address);
	}
	/**
	 * Every known node missing from the view is removed and announced to the monitors. The
	 * announcement is a vector of six strings in this order: node ID, cluster address, thread
	 * address, thread port, physical address and active flag. If a send fails, the error is
	 * printed and the loop continues.
	 */
	private void correctHashMemberNodes(View view) {
		Iterator<Map.Entry<Address, ClusterNode>> itr = manager.hashMemberNodes.entrySet().iterator();
		boolean found;
		while(itr.hasNext()) {
			Map.Entry<Address, ClusterNode> entry = itr.next();
			Address key = entry.getKey();
			found = false;
			for(int i=0; i< view.getMembers().size(); i++) {
				Address address = view .getMembers().get(i);
				if(address.equals(key)) {
					found = true;
					break;
				}
			}
			if(!found) {
				logger.warn("viewAccepted:node leave:"+key);
				ClusterNode nodeLeave = manager.hashMemberNodes.remove(key);
				if(nodeLeave != null) {
					Vector oneNode = new Vector();
					oneNode.addElement(String.valueOf(nodeLeave.getNodeID()));
					oneNode.addElement(nodeLeave.getAddressClusterString());
					oneNode.addElement(nodeLeave.getAddressThread());
					oneNode.addElement(String.valueOf(nodeLeave.getPortThread()));
					oneNode.addElement(nodeLeave.getPhysicalAddress());
					oneNode.addElement(String.valueOf(nodeLeave.isActiveNode()));
					
					DDTP request = new DDTP();
					request.setVector("vtNodeLeave", oneNode);
					try {
						this.manager.sendRequestToAll(request, "nodeLeaveCluster", "MonitorProcessor");
					}catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		// Logs only the first view member that has no entry yet. No entry is added here; entries
		// arrive later through the cluster commands.
		for(int i=0; i< view.getMembers().size(); i++) {
			Address address = view .getMembers().get(i);
			ClusterNode node = this.manager.hashMemberNodes.get(address);
			if(node == null) {
				logger.info("viewAccepted:node join:"+address);
				break;
			}
		}
	}
	/**
	 * Starts a REQUEST/REPLY_NOTIFICATION_SYN_CLUSTER_NODE round trip, after which the target's
	 * ClusterNode is stored in the member map.
	 */
	public void notifyForAddressToSynCluserNode(Address address) throws Exception{
		ClusterCommand command = new ClusterCommand(ClusterCommand.REQUEST_NOTIFICATION_SYN_CLUSTER_NODE);
		channel.send(address, command);	
	}
	@Override
	public synchronized void suspect(Address address) {
		logger.warn("suspect:"+address);
		synchronized (manager.lockReloadCluster) {
			manager.lockReloadCluster.notifyAll();
		}
	}

	@Override
	public void block() {
	}

	@Override
	public void getState(OutputStream output) throws Exception {
		// The wait loop rechecks only when lockWaitNodeActive is notified, so code that makes this
		// node active must notify that lock or the requester stays blocked.
		MemCachedClusterThreadManager memCached = MemCachedClusterThreadManagerImpl.getInstance(manager);
		// Only an active node provides state; otherwise wait until it becomes active, without
		// holding this receiver
		synchronized(manager.lockWaitNodeActive) {
			while(manager.getClusterStatus() != 1) {
				manager.lockWaitNodeActive.wait();
			}
		}
		// A fresh thread-state list is built for each request. Config bytes are added only for
		// loading methods 1 and 3, matching the cases where synMemcached reads them back.
		Vector<ManageableThreadSate> vtListThreadState = manager.buildListManageableThreadSate();
		memCached.setListManageableThreadSate(vtListThreadState);
		if(manager.getLoadingMethod() == 1 || 
				manager.getLoadingMethod() == 3) {
			memCached.putBytesThreadConfig(ManageableThread.loadByThreadConfig());
		}
		Util.objectToStream(memCached.getMemCachedData(), new DataOutputStream(output));
		logger.info("GetState is called in the state provider:"+memCached.getMemCachedData());
	}

	@Override
	public synchronized void setState(InputStream input) throws Exception {
		manager.miWaitStateFinish = 2;
		Object o=Util.objectFromStream(new DataInputStream(input));
		logger.info("setState() called on the state requester:"+o);
        this.synMemcached((ThreadMemCached)o);
        manager.miWaitStateFinish = 3;
        synchronized(manager.waitStateObject) {
	        manager.waitStateObject.notifyAll();
        }
	}
	@Override
	public void unblock() {
	}

}
