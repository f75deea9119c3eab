/*
 * Serializable cluster message that pairs an int command code with an optional Serializable
 * payload. The constants name the codes. Their values are all distinct but are not declared in
 * numeric order.
 */
package com.zenrador.ha.jgroups;

import java.io.Serializable;

public class ClusterCommand  implements Serializable{ 
	private static final long serialVersionUID = -7756974989048245636L;
	/**
	 * Codes cover 1 to 17 except 15. A new code must not reuse an existing value.
	 */
	public final static int GET_CACHE_FROM_ACTIVE_NODE = 1;
	public final static int ACTIVE_NODE_SEND_MEM_CACHED_DATA = 2;
	public final static int REPLY_GET_CACHE_FROM_ACTIVE_NODE = 3;
	public final static int REPLY_GET_CACHE_STATE = 16;
	public final static int GET_CACHE_STATE = 17;
	public final static int NOTIFICATION_STANDBY_NODE_START = 4;
	public final static int NOTIFICATION_ACTIVE_NODE_START = 13;
	public final static int SYN_STORE_SETTING = 5;
	public final static int SYN_ADD_SCHEDULE = 6;
	public final static int SYN_UPDATE_SCHEDULE = 7;
	public final static int SYN_DELETE_SCHEDULE = 8;
	public final static int SYN_THREAD_CONFIG = 9;
	public final static int SYN_THREAD_STATE = 10;
	public final static int SYN_THREAD_STATE_FIRST = 14;
	public final static int REQUEST_NOTIFICATION_SYN_CLUSTER_NODE = 11;
	public final static int REPLY_NOTIFICATION_SYN_CLUSTER_NODE = 12;

	private int command;
	/**
	 * Must be Serializable so that the whole command can be serialized along with it.
	 */
	private Serializable clusterObject;

	/**
	 * Leaves the payload null, for commands that carry no data.
	 */
	public ClusterCommand(int para_command) {
		this.command = para_command;
	}

	public ClusterCommand(int para_command, Serializable para_clusterObjectSerializable) {
		this.command = para_command;
		this.clusterObject = para_clusterObjectSerializable;
	}

	public void setCommand(int para_command) {
		this.command = para_command;
	}

	public int getCommand() {
		return command;
	}

	public void setClusterObject(Serializable para_clusterObjectSerializable) {
		this.clusterObject = para_clusterObjectSerializable;
	}

	public Serializable getClusterObject() {
		return clusterObject;
	}

}
