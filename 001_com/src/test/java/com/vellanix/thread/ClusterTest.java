package com.vellanix.thread;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellanix.ddtp.DDTP;
import com.vellanix.ddtp.Transmitter;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Two servers of ClusterType 1 on loopback, through the shipped stack config/cluster/tcp/tcp.xml */
class ClusterTest {
	@TempDir
	Path dir;

	/**
	 * Polls every 100 ms for up to iSeconds * 10 tries, then asserts once more, so a condition met
	 * on the last poll still passes.
	 */
	static void await(int iSeconds, Callable<Boolean> cond) throws Exception {
		for (int i = 0; i < iSeconds * 10 && !cond.call(); i++)
			Thread.sleep(100);
		assertTrue(cond.call());
	}

	/** The status of the thread Test: 1 running, 0 stopped */
	static String status(Transmitter trans) throws Exception {
		// Only the thread Test is configured, so row 0 is Test, and column 3 of that row is its
		// status.
		Vector vt = (Vector) trans.sendRequest(ThreadProcessorTest.PROCESSOR, "getThreadList", null).getReturn();
		return (String) ((Vector) vt.elementAt(0)).elementAt(3);
	}

	static Transmitter login(TestServer srv) throws Exception {
		Transmitter trans = new Transmitter("127.0.0.1", srv.port);
		trans.sendRequest(ThreadProcessorTest.PROCESSOR, "login", ThreadProcessorTest.request("UserName", "admin", "Password", ""));
		return trans;
	}

	/** A free port whose next one is free too (the stack binds the first node to it, the second to the next) */
	static int freePortPair() throws Exception {
		while (true) {
			// If the next port is taken, the IOException is swallowed and another ephemeral port
			// is tried. Both sockets are closed before the port is returned.
			try (ServerSocket srv = new ServerSocket(0); ServerSocket srvNext = new ServerSocket(srv.getLocalPort() + 1)) {
				return srv.getLocalPort();
			} catch (java.io.IOException e) {
			}
		}
	}

	@Test
	void activeStandbyTakeOver() throws Exception {
		String strConfig = "DatabaseExist = N\nClusterType = 1\n";
		String strThread = "Test\n{\nName = Sample\nClass = com.zenrador.test.ThreadManageableTest\nParameter\n{\nDelayTime = 1\n}\n}\n";
		// Both servers get the same property: the stack binds the first node to this port and the
		// second to the next one.
		String strPort = "-Djgroups.tcp.bind_port=" + freePortPair();
		try (TestServer srv1 = new TestServer(dir.resolve("1"), strConfig, strThread, strPort)) {
			// srv2 is started only once srv1 reports itself active, so srv1 is the active node.
			await(20, () -> srv1.read("Log/error.log").contains("is active"));
			try (TestServer srv2 = new TestServer(dir.resolve("2"), strConfig, strThread, strPort)) {
				// one active node runs the thread, the other stands by
				await(20, () -> srv2.read("Log/error.log").contains("stands by"));
				// ThreadProcessor refuses getThreadList before login.
				Transmitter trans1 = login(srv1), trans2 = login(srv2);
				await(5, () -> status(trans1).equals("1"));
				assertTrue(status(trans2).equals("0") && srv2.read("Log/Test.log").isEmpty());

				// a setting stored on the active node reaches the standby's thread config file
				DDTP store = ThreadProcessorTest.request("ThreadID", "Test");
				Hashtable ht = new Hashtable();
				ht.put("DelayTime", "7");
				store.put("Parameter", ht);
				trans1.sendRequest(ThreadProcessorTest.PROCESSOR, "storeSetting", store);
				await(10, () -> srv2.read(ThreadConstant.THREAD_CONFIG_FILE).contains("DelayTime = 7"));

				// the active node goes: the standby takes over and runs the thread
				trans1.close();
				// close destroys srv1's process and waits for it. The standby gets up to 30 s to
				// notice and take over.
				srv1.close();
				await(30, () -> status(trans2).equals("1"));
				await(5, () -> srv2.read("Log/Test.log").contains("started services!"));
				assertTrue(srv2.read("Log/action.log").contains("takes over"));
				trans2.close();
			}
		}
	}
}
