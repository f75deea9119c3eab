package com.vellanix.thread;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A thread-manager server (DefaultManager) started in its own process from a home made by a test
 */
public class TestServer implements AutoCloseable {
	public final Path home;
	public final int port;
	private final Process process;

	/** Writes the home's ServerConfig (the port and the extra lines) and thread config, then starts the server */
	public TestServer(Path home, String strServerConfig, String strThreadConfig, String... strProperty) throws Exception {
		this.home = home;
		// The socket is closed at once and the server binds this port later through PortID.
		try (ServerSocket srv = new ServerSocket(0)) {
			port = srv.getLocalPort();
		}
		File fl = home.resolve("resource/com/vellanix/thread/ServerConfig.txt").toFile();
		fl.getParentFile().mkdirs();
		// The log paths are relative. The process runs in home, so they land where read() looks.
		Files.write(fl.toPath(), ("AppName = Test\nPortID = " + port + "\nErrorLog = Log/error.log\nActionLog = Log/action.log\nAlertLog = Log/alert.log\n"
				+ strServerConfig).getBytes("UTF-8"));
		Files.write(home.resolve(ThreadConstant.THREAD_CONFIG_FILE), strThreadConfig.getBytes("UTF-8"));
		java.util.List<String> cmd = new java.util.ArrayList<String>();
		cmd.add(System.getProperty("java.home") + "/bin/java");
		cmd.add("-cp");
		// The same class path lets the child load test classes such as DBTestThread.
		cmd.add(System.getProperty("java.class.path"));
		cmd.add("-Dthread.home=" + home);
		// The extra properties go before the main class name, so the JVM takes them as system
		// properties.
		for (String str : strProperty)
			cmd.add(str);
		cmd.add(DefaultManager.class.getName());
		process = new ProcessBuilder(cmd).directory(home.toFile()).inheritIO().start();
		// Waits up to 200 × 100 ms = 20 s for the port to accept. If the process has died, its
		// error log goes into the exception.
		for (int i = 0; i < 200; i++) {
			try (Socket sck = new Socket("127.0.0.1", port)) {
				return;
			} catch (Exception e) {
				if (!process.isAlive())
					throw new IllegalStateException("The server ended: " + read("Log/error.log"));
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("The server did not open its port");
	}

	/** A file of the home, "" when there is none */
	public String read(String strName) throws Exception {
		File fl = home.resolve(strName).toFile();
		return fl.isFile() ? new String(Files.readAllBytes(fl.toPath()), "UTF-8") : "";
	}

	public void close() throws Exception {
		// waitFor makes close return only after the process has ended.
		process.destroy();
		process.waitFor();
	}
}
