/*
 * Tests ThreadManager inside this JVM against a temp home named by thread.home, whose thread
 * config holds a Test thread with a one-hour delay and a DiskCleaner thread called Cleaner. One
 * test runs a Server subclass with its listener and controller to check start-up, schedules and
 * shutdown. The others load managers from the file to check that storing settings validates them
 * first and writes what a fresh load reads back.
 */
package com.vellanix.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellanix.util.AppException;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ThreadManagerTest {
	@TempDir
	Path home;

	/** Starts as DefaultManager does, on a free port and without the database */
	static class Server extends ThreadManager {
		Server() throws Exception {
			// Port 0 takes a free port, which the test reads back from serverSocket.
			serverSocket = new ServerSocket(0);
			threadServer = new ThreadServer(serverSocket, this);
			threadServer.start();
			threadController = new ThreadController(this);
			threadController.start();
		}
	}

	@BeforeEach
	void makeHome() throws Exception {
		System.setProperty("thread.home", home.toString());
		Files.write(home.resolve(ThreadConstant.THREAD_CONFIG_FILE), String.join("\n",
				"Test", "{", "Name = Sample", "Class = com.zenrador.test.ThreadManageableTest",
				"Parameter", "{", "DelayTime = 3600", "}", "}",
				"Cleaner", "{", "Name = Disk cleaner", "Class = com.vellanix.thread.DiskCleaner", "}").getBytes());
	}

	@AfterEach
	void clearHome() {
		System.clearProperty("thread.home");
	}

	/**
	 * Returns "" until the thread's log file exists, so polling can start before the thread
	 * writes.
	 */
	private String log(String strThreadID) throws Exception {
		File fl = home.resolve("Log/" + strThreadID + ".log").toFile();
		return fl.isFile() ? new String(Files.readAllBytes(fl.toPath()), "UTF-8") : "";
	}

	private static void await(BooleanSupplier cond) throws Exception {
		// Polls up to 100 times at 100 ms, about 10 seconds.
		for (int i = 0; i < 100 && !cond.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(cond.getAsBoolean());
	}

	private ThreadManager loaded() throws Exception {
		// Each call builds a new manager from the config file, so a second call sees only what was
		// written to disk.
		ThreadManager mgr = new ThreadManager();
		mgr.loadThreads();
		return mgr;
	}

	@Test
	void serverRunsThreadsAndTheirSchedules() throws Exception {
		Server srv = new Server();
		// run blocks until the server socket closes, so it gets its own thread while the test
		// acts.
		Thread thrRun = new Thread(() -> { try { srv.run(); } catch (InterruptedException e) { } });
		thrRun.start();
		await(() -> { try { return log("Test").contains("INFO started services!"); } catch (Exception e) { return false; } });
		// The listener accepts connections on the free port.
		new Socket("127.0.0.1", srv.serverSocket.getLocalPort()).close();

		// An hour of 25 is refused.
		assertThrows(AppException.class, () -> srv.addSchedule("Test", "", "Stop", "25:00:00"));
		// Two seconds ahead, so the Stop fires during the wait; the thread's first schedule gets
		// ID 1.
		String strTime = new SimpleDateFormat("HH:mm:ss").format(new Date(System.currentTimeMillis() + 2000));
		assertEquals("1", srv.addSchedule("Test", "", "Stop", strTime));
		await(() -> !srv.getThread("Test").isRunning());

		// Closing the socket ends run within 5 seconds, and the loaded threads, Cleaner too, stop.
		srv.serverSocket.close();
		thrRun.join(5000);
		assertFalse(thrRun.isAlive());
		await(() -> !srv.getThread("Cleaner").isRunning());
	}

	@Test
	void emptyMandatoryParameterFailsValidation() throws Exception {
		// The config bytes before the failing store, to show afterwards that nothing was written.
		byte[] btBefore = ManageableThread.loadByThreadConfig();
		Hashtable ht = new Hashtable();
		// One LocationList row whose first column, the folder path, is empty.
		ht.put("LocationList", new Vector(Arrays.asList(new Vector(Arrays.asList("", "*.log", "Delete", "N", "7")))));
		AppException e = assertThrows(AppException.class, () -> loaded().storeThreadSetting("Cleaner", ht));
		assertEquals("FSS-00002", e.getReason());
		// The failing field is named as list name and column name.
		assertEquals("LocationList.FolderPath", e.getParameter());
		assertEquals(new String(btBefore), new String(ManageableThread.loadByThreadConfig()));
	}

	@Test
	void storedSettingsReloadTheSame() throws Exception {
		ThreadManager mgr = loaded();
		Vector vtRows = new Vector();
		vtRows.add(new Vector(Arrays.asList(home.toString(), "*.log", "Compress", "Y", "7")));
		// An empty second column is accepted where an empty folder path is not.
		vtRows.add(new Vector(Arrays.asList("/tmp", "", "Delete", "N", "30")));
		Hashtable ht = new Hashtable();
		ht.put("LocationList", vtRows);
		ht.put("DelayTime", "15");
		mgr.storeThreadSetting("Cleaner", ht);
		mgr.addSchedule("Cleaner", "", "Start", "08:00:00");

		ThreadManager mgrReloaded = loaded();
		// Parameters, rows, the schedule with its ID and the thread's Name all survive a reload
		// from the file.
		assertEquals(mgr.getThreadParameter("Cleaner"), mgrReloaded.getThreadParameter("Cleaner"));
		assertEquals(vtRows, mgrReloaded.getThreadParameter("Cleaner").get("LocationList"));
		assertEquals(Arrays.asList(Arrays.asList("1", "Start", "08:00:00")), mgrReloaded.getScheduleList("Cleaner"));
		assertEquals("Sample", mgrReloaded.getThread("Test").mstrThreadName);
	}
}
