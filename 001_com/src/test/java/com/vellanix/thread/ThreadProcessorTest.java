/*
 * Drives ThreadProcessor through a Transmitter against a TestServer process without a database.
 * request and await are shared with the other server tests of this package: request builds a DDTP
 * from name and value pairs, and await polls a condition for about ten seconds.
 */
package com.vellanix.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellanix.ddtp.DDTP;
import com.vellanix.ddtp.Transmitter;
import com.vellanix.monitor.MonitorProcessor;
import com.vellanix.util.AppException;

import java.nio.file.Path;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ThreadProcessorTest {
	static final String PROCESSOR = ThreadProcessor.class.getName();

	@TempDir
	Path home;

	static DDTP request(String... strPair) {
		DDTP request = new DDTP();
		// Names sit at even and values at odd indexes, so the argument count must be even.
		for (int i = 0; i < strPair.length; i += 2)
			request.setString(strPair[i], strPair[i + 1]);
		return request;
	}

	static void await(java.util.function.BooleanSupplier cond) throws Exception {
		for (int i = 0; i < 100 && !cond.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(cond.getAsBoolean());
	}

	@Test
	void monitorFunctionsThroughTransmitter() throws Exception {
		try (TestServer srv = new TestServer(home, "DatabaseExist = N\nLoadingMethod = File\n",
				"Test\n{\nName = Sample\nClass = com.zenrador.test.ThreadManageableTest\nParameter\n{\nDelayTime = 1\n}\n}\n")) {
			Transmitter trans = new Transmitter("127.0.0.1", srv.port);
			MonitorProcessor prc = new MonitorProcessor();
			// Registered under the name MonitorProcessor so the server's calls for it reach prc,
			// whose getLog the test polls.
			trans.setProcessor("MonitorProcessor", prc);
			// Functions other than login fail before a login.
			assertThrows(Exception.class, () -> trans.sendRequest(PROCESSOR, "getThreadList", null));
			// With DatabaseExist = N, admin with an empty password is accepted.
			trans.sendRequest(PROCESSOR, "login", request("UserName", "admin", "Password", ""));

			Vector vt = (Vector) trans.sendRequest(PROCESSOR, "getThreadList", null).getReturn();
			// Each row is thread ID, name, class and status, 1 while running.
			assertEquals("[[Test, Sample, com.zenrador.test.ThreadManageableTest, 1]]", vt.toString());
			await(() -> prc.getLog("Test").indexOf("INFO started services!") >= 0);

			trans.sendRequest(PROCESSOR, "stopThread", request("ThreadID", "Test"));
			// Stopping is not immediate, so the list is polled until the status is 0; an exception
			// inside the supplier counts as not yet.
			await(() -> { try { return ((Vector) trans.sendRequest(PROCESSOR, "getThreadList", null).getReturn()).toString().endsWith("0]]"); } catch (Exception e) { return false; } });
			trans.sendRequest(PROCESSOR, "startThread", request("ThreadID", "Test"));
			// startThread returns with the thread already listed as running.
			assertTrue(((Vector) trans.sendRequest(PROCESSOR, "getThreadList", null).getReturn()).toString().endsWith("1]]"));

			DDTP store = request("ThreadID", "Test");
			Hashtable ht = new Hashtable();
			ht.put("DelayTime", "5");
			store.put("Parameter", ht);
			trans.sendRequest(PROCESSOR, "storeSetting", store);
			DDTP setting = trans.sendRequest(PROCESSOR, "getThreadSetting", request("ThreadID", "Test"));
			assertEquals("5", ((Hashtable) setting.get("Parameter")).get("DelayTime"));
			// getThreadSetting returns the values and the parameter definitions, ConnectDB first.
			assertEquals("ConnectDB", ((ParameterDefinition) setting.getVector("ParameterDefinition").elementAt(0)).getName());
			assertTrue(srv.read(ThreadConstant.THREAD_CONFIG_FILE).contains("DelayTime = 5"));

			// ht is the very table inside store, so this resends store with DelayTime x, which
			// fails with FSS-00004.
			ht.put("DelayTime", "x");
			AppException e = assertThrows(AppException.class, () -> trans.sendRequest(PROCESSOR, "storeSetting", store));
			assertEquals("FSS-00004", e.getReason());
			// An unknown function reaches the client as NoSuchMethodException.
			assertThrows(NoSuchMethodException.class, () -> trans.sendRequest(PROCESSOR, "noSuchFunction", null));

			// setParameter changes a server parameter, which getParameterList then lists as a name
			// and value pair.
			trans.sendRequest(PROCESSOR, "setParameter", request("Name", "AppName", "Value", "Other"));
			assertTrue(((Vector) trans.sendRequest(PROCESSOR, "getParameterList", null).getReturn()).contains(new Vector(java.util.Arrays.asList("AppName", "Other"))));
			trans.close();
		}
	}
}
