/*
 * Applet that hosts a PanelThreadManager as its content pane, queues the panel's login on the
 * Swing event thread once the applet starts, and on stop or destroy clears auto-login and
 * disconnects.
 */
package com.vellanix.monitor;

import com.vellanix.swing.MessageBox;
import com.vellanix.util.Global;

import javax.swing.JApplet;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class AppletThreadManager extends JApplet
{
	public PanelThreadManager pnlThread = new PanelThreadManager();

	public AppletThreadManager()
	{
		pnlThread.setAppletMain(this);
		try
		{
			jbInit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			MessageBox.showMessageDialog(this, e, Global.APP_NAME, JOptionPane.ERROR_MESSAGE);
		}
	}

	public void start()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				pnlThread.login();
			}
		});
	}

	public void stop()
	{
		onExit();
	}

	public void destroy()
	{
		onExit();
	}

	private void jbInit() throws Exception
	{
		this.setContentPane(pnlThread);
	}

	private void onExit()
	{
		// Runs from both stop and destroy, so disconnect can be called twice in one applet
		// lifetime.
		if (pnlThread != null)
		{
			pnlThread.mbAutoLogIn = false;
			pnlThread.disconnect();
		}
	}
}
