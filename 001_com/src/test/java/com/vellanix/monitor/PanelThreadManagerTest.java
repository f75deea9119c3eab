/*
 * Hosts AppletThreadManager in a JFrame through an AppletStub that serves its parameters, answers
 * the DialogLogin it opens, then drives the thread panel against a TestServer. Every Swing call
 * goes through onEdt. await and awaitWindow poll until a server reply or dialog appears, so the
 * tests do not race them. The first test lists one configured thread, waits for its log and stores
 * an edited parameter. The second gives a wrong password against a database-backed server and
 * checks the refusal.
 */
package com.vellanix.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellanix.swing.JXCombo;
import com.vellanix.swing.JXText;
import com.vellanix.swing.VectorTable;
import com.vellanix.thread.TestServer;
import com.vellanix.thread.ThreadConstant;
import com.vellanix.util.Global;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The monitor applet against a started server, its host's part done as in examples/monitor (run
 * under Xvfb)
 */
class PanelThreadManagerTest {
	@TempDir
	Path home;

	/**
	 * Holds Global.FILE_CONFIG between keepUserConfig, which points it at a login.properties in
	 * the temporary home, and close, which puts it back.
	 */
	private String mstrConfig;
	private JFrame mfrm;
	private AppletThreadManager mapplet;

	@BeforeEach
	void keepUserConfig() {
		mstrConfig = Global.FILE_CONFIG;
		Global.FILE_CONFIG = home.resolve("login.properties").toString();
	}

	@AfterEach
	void close() throws Exception {
		Global.FILE_CONFIG = mstrConfig;
		onEdt(() -> {
			// stop and destroy both disconnect
			mapplet.stop();
			mapplet.destroy();
			mfrm.dispose();
			return null;
		});
	}

	/**
	 * Runs the job with invokeAndWait and rethrows any exception on the calling thread, since the
	 * Runnable cannot throw it; the result is cast to whatever type the caller expects.
	 */
	static <T> T onEdt(Callable<T> job) throws Exception {
		Object[] obj = new Object[2];
		SwingUtilities.invokeAndWait(() -> {
			try {
				obj[0] = job.call();
			} catch (Exception e) {
				obj[1] = e;
			}
		});
		if (obj[1] != null)
			throw (Exception) obj[1];
		return (T) obj[0];
	}

	static void await(Callable<Boolean> cond) throws Exception {
		// Checks up to 100 times at 100 ms, about 10 seconds, then asserts once more, so a
		// condition that never holds fails the test.
		for (int i = 0; i < 100 && !onEdt(cond); i++)
			Thread.sleep(100);
		assertTrue(onEdt(cond));
	}

	/** A showing window that the condition takes, once one shows */
	static Window awaitWindow(Predicate<Window> cond) throws Exception {
		Object[] obj = new Object[1];
		await(() -> {
			// Every showing window is tested on each pass, so when several match, the last one in
			// Window.getWindows order is returned.
			for (Window wnd : Window.getWindows()) {
				if (wnd.isShowing() && cond.test(wnd))
					obj[0] = wnd;
			}
			return obj[0] != null;
		});
		return (Window) obj[0];
	}

	/** Hosts the applet with these parameters, starts it and answers its log-in dialog */
	PanelThreadManager start(int iPort, String strPassword) throws Exception {
		Hashtable htParameter = new Hashtable();
		htParameter.put("Host", "127.0.0.1");
		htParameter.put("Port", String.valueOf(iPort));
		htParameter.put("UserName", "admin");
		htParameter.put("Language", "EN");
		onEdt(() -> {
			mapplet = new AppletThreadManager();
			// Only getParameter carries data, from htParameter; the bases and context are null and
			// resizing does nothing.
			mapplet.setStub(new java.applet.AppletStub() {
				public boolean isActive() {
					return true;
				}

				public java.net.URL getDocumentBase() {
					return null;
				}

				public java.net.URL getCodeBase() {
					return null;
				}

				public String getParameter(String strName) {
					return (String) htParameter.get(strName);
				}

				public java.applet.AppletContext getAppletContext() {
					return null;
				}

				public void appletResize(int iWidth, int iHeight) {
				}
			});
			mfrm = new JFrame();
			mfrm.getContentPane().add(mapplet);
			mfrm.setSize(800, 500);
			// init runs before the frame is shown and start after it; the DialogLogin awaited
			// below appears after start.
			mapplet.init();
			mfrm.setVisible(true);
			mapplet.start();
			return null;
		});
		DialogLogin dlg = (DialogLogin) awaitWindow(wnd -> wnd instanceof DialogLogin);
		onEdt(() -> {
			dlg.getFormData().setFieldValue("Password", strPassword);
			((AbstractButton) dlg.getFormData().getControl("OK")).doClick();
			return null;
		});
		return mapplet.pnlThread;
	}

	@Test
	void listsThreadsShowsTheirPushedLogAndStoresAParameter() throws Exception {
		try (TestServer srv = new TestServer(home, "DatabaseExist = N\nLoadingMethod = File\n",
				"Test\n{\nName = Sample\nClass = com.zenrador.test.ThreadManageableTest\nParameter\n{\nDelayTime = 1\n}\n}\n")) {
			PanelThreadManager pnl = start(srv.port, "");
			VectorTable tblThread = (VectorTable) pnl.formData.getControl("ThreadList");
			// The thread list fills from the server after log-in, so its row is awaited.
			await(() -> tblThread.getRowCount() == 1);
			assertEquals("[[Test, Sample, com.zenrador.test.ThreadManageableTest, 1]]", onEdt(() -> tblThread.getData().toString()));

			// The selected thread's log shows the lines pushed to the monitor
			JTextComponent txtLog = (JTextComponent) pnl.formData.getControl("Log");
			onEdt(() -> {
				tblThread.changeSelectedRow(0);
				return null;
			});
			// The log text arrives from the server after the row is selected, so it is polled for.
			await(() -> txtLog.getText().contains("INFO started services!"));

			// Each parameter row has the editor of its type; an edit is stored in the thread config file
			ParameterTable tblParameter = (ParameterTable) pnl.formData.getControl("Parameter");
			// Column 3 of each parameter row holds the editor; ConnectDB and LogLevel appear
			// although the configuration names only DelayTime, and DelayTime is row 1, which is
			// why cell (1, 1) is edited next.
			assertEquals("[ConnectDB JXCombo, DelayTime JXText, LogLevel JXCombo]", onEdt(() -> {
				Vector vt = new Vector();
				for (int i = 0; i < tblParameter.getRowCount(); i++)
					vt.add(tblParameter.getRow(i).elementAt(0) + " " + tblParameter.getRow(i).elementAt(3).getClass().getSimpleName());
				return vt.toString();
			}));
			onEdt(() -> {
				tblParameter.editCellAt(1, 1);
				((JXText) tblParameter.getEditorComponent()).setText("5");
				((AbstractButton) pnl.formData.getControl("Store")).doClick();
				return null;
			});
			assertTrue(srv.read(ThreadConstant.THREAD_CONFIG_FILE).contains("DelayTime = 5"));
		}
	}

	@Test
	void wrongPasswordIsRefusedWithAMessage() throws Exception {
		Files.write(home.resolve("users.sql"), ("INSERT INTO APP_USER VALUES ('1', 'admin', 'secret', '1');\n"
				+ "INSERT INTO APP_USER_RIGHT VALUES ('1', 'mnuThreadProcessor', 'SIUD');\n").getBytes("UTF-8"));
		String strConfig = "DatabaseExist = Y\nDefaultDatabase = MAIN\nLoadingMethod = File\nTimeZone\n{\nDescription = GMT+07:00\n}\n"
				+ "Connection\n{\nMAIN\n{\nUrl = jdbc:oracle:thin:@localhost:1521:MAIN\nUserName = u\nPassword = p\nMinLimit = 1\n}\n}\n";
		try (TestServer srv = new TestServer(home, strConfig, "", "-Doracle.stub.dir=" + home.resolve("db"),
				"-Doracle.stub.init=classpath:/resource/com/vellanix/util/DBTable.sql,users.sql")) {
			PanelThreadManager pnl = start(srv.port, "wrong");
			// A message dialog is recognised by a JOptionPane as the first component of its
			// content pane.
			JDialog dlgMessage = (JDialog) awaitWindow(wnd -> wnd instanceof JDialog && ((JDialog) wnd).getContentPane().getComponent(0) instanceof JOptionPane);
			assertEquals("The user name or the password is not correct", onEdt(() -> {
				JOptionPane opt = (JOptionPane) dlgMessage.getContentPane().getComponent(0);
				dlgMessage.dispose();
				return opt.getMessage();
			}));
			// The log-in is asked for again; cancelled, the monitor stays empty
			DialogLogin dlg = (DialogLogin) awaitWindow(wnd -> wnd instanceof DialogLogin);
			onEdt(() -> {
				((AbstractButton) dlg.getFormData().getControl("Cancel")).doClick();
				return null;
			});
			assertEquals(0, (int) onEdt(() -> ((VectorTable) pnl.formData.getControl("ThreadList")).getRowCount()));
		}
	}
}
