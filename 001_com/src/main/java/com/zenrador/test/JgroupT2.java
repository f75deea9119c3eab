/*
 * Second test member of the same "ThreadManagerCluster" group, using tcp2.xml under user.dir by
 * default. It fills a local ClusterNode with its view id, logical address and physical address but
 * sends nothing. main then keeps the JVM alive with a one-second sleep loop, so the member stays
 * in the group and prints what it receives. Like its peer, it serves and reads state as a
 * serialized ThreadMemCached.
 */
package com.zenrador.test;

import com.zenrador.ha.cluster.ClusterNode;
import com.zenrador.ha.jgroups.ClusterCommand;
import com.zenrador.ha.memory.ThreadMemCached;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import org.jgroups.Address;
import org.jgroups.Event;
import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.PhysicalAddress;
import org.jgroups.Receiver;
import org.jgroups.View;
import org.jgroups.util.Util;

public class JgroupT2 implements Receiver {

	private String mstrClusterFileConfig = "";
	/**
	 * The field is static, so the channel stored through this instance is shared by every
	 * instance.
	 */
	public static JChannel clusterChannel = null;

	JgroupT2(JChannel clusterChannel) {
		super();
		this.clusterChannel = clusterChannel;
	}

	public static void main(String[] agm) {
		try {
			JgroupT2 jgroup = new JgroupT2(null);
			jgroup.joinCluster();

			// Never exits on its own. Messages, views and state calls arrive on the channel's
			// threads while main sleeps.
			while (true) {
				try {
					Thread.sleep(1000);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			}
		} catch (Exception ex) {

			ex.printStackTrace();

		}

	}

	protected void joinCluster() throws Exception {

		File f = null;
		// A null or blank configured path leaves f null, which selects the tcp2.xml fallback.
		if ((this.mstrClusterFileConfig != null)
				&& !this.mstrClusterFileConfig.trim().equals("")) {
			f = new File(this.mstrClusterFileConfig);
		}
		String fileConfigCluster = null;
		if ((f != null) && f.exists() && f.isFile()) {

			// Use the configured cluster file
			fileConfigCluster = this.mstrClusterFileConfig;
		} else {

			// Fall back to the default config file
			fileConfigCluster = System.getProperty("user.dir")
					+ "/config/cluster/tcp/tcp2.xml";
			f = new File(fileConfigCluster);
		}

		// Also true when the fallback path was chosen; if that file is absent too, the exception
		// below is thrown.
		if (f.exists() && f.isFile()) {
			// Join channel cluster
			this.clusterChannel = new JChannel(fileConfigCluster);
			
			this.clusterChannel.setReceiver(this);
			// Drops this member's own multicasts so that only messages from other members are
			// printed.
			this.clusterChannel.setDiscardOwnMessages(true); // khong nhan ban tin cua chinh ban than
			
			this.clusterChannel.connect("ThreadManagerCluster");
			// This ClusterNode is local to the method and is dropped when joinCluster returns.
			ClusterNode clusterNode = new ClusterNode();

			// get cluster id
			clusterNode.setNodeID(this.clusterChannel.getView().getViewId()
					.getId());
			clusterNode.setAddressCluster(this.clusterChannel.getAddress());
			// get the physical address of the corresponding member (event 87)
			PhysicalAddress physicalAddress = (PhysicalAddress) this.clusterChannel
					.down(new Event(Event.GET_PHYSICAL_ADDRESS, this.clusterChannel
							.getAddress()));
			// The physical address is obtained by sending a GET_PHYSICAL_ADDRESS event down the
			// stack for this member's logical address.
			clusterNode.setPhysicalAddress(physicalAddress.toString());
			physicalAddress.toString();

		} else {
			throw new Exception(
					"Can not init Cluster because you setClusterFileConfig wrong and config '/config/cluster/tcp/tcp.xml' does not exits");
		}

	}

	@Override
	public void receive(Message message) {
		// Each payload is printed, and a ClusterCommand is printed once more after the cast.
		Object o = message.getObject();
		System.out.println(o.toString());
		if (o instanceof ClusterCommand) {
			ClusterCommand command = (ClusterCommand) o;
			try {
				System.out.println(command.toString());
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}

	}

	@Override
	public synchronized void getState(OutputStream output) throws Exception {
		// Each state request is answered with a newly constructed ThreadMemCached.
		ThreadMemCached threadMemCached = new ThreadMemCached();
		Util.objectToStream(threadMemCached, new DataOutputStream(output));
		System.out.println("GetState is called in the state provider:"
				+ threadMemCached.getHashClusterNodes());

	}

	@Override
	public synchronized void setState(InputStream input) throws Exception {

		// The cast assumes the state provider wrote a ThreadMemCached.
		Object o = Util.objectFromStream(new DataInputStream(input));
		System.out.println("setstate of object with info:" + ((ThreadMemCached) o).toString());

	}

	@Override
	public void block() {

	}

	@Override
	public synchronized void suspect(Address address) {
		// Prints a member that failure detection suspects has crashed.
		System.out.println("suspect:" + address);
	}

	@Override
	public void unblock() {

	}

	@Override
	public synchronized void viewAccepted(View view) {
		System.out.println("viewAccepted:" + view);

	}
}
