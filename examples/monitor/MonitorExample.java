import com.vellanix.monitor.AppletThreadManager;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * The applet host's part for the monitor applet AppletThreadManager: a frame, an AppletStub that
 * gives the applet parameters of the arguments (Host=localhost Port=8338 UserName=admin
 * Language=EN), init and start; closing the frame stops and destroys the applet.
 */
public class MonitorExample
{
	public static void main(String[] args)
	{
		final Hashtable htParameter = new Hashtable();
		for (int iIndex = 0; iIndex < args.length; iIndex++)
		{
			// Arguments without '=' or starting with it are dropped; only the first '=' splits, so
			// a value may itself contain '='.
			int iPos = args[iIndex].indexOf('=');
			if (iPos > 0)
				htParameter.put(args[iIndex].substring(0, iPos), args[iIndex].substring(iPos + 1));
		}
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				final AppletThreadManager applet = new AppletThreadManager();
				applet.setStub(new AppletStub()
				{
					public boolean isActive()
					{
						return true;
					}

					// There is no document base, code base or applet context; the parameters are
					// the applet's only input.
					public URL getDocumentBase()
					{
						return null;
					}

					public URL getCodeBase()
					{
						return null;
					}

					public String getParameter(String strName)
					{
						// null for any parameter not given as an argument.
						return (String)htParameter.get(strName);
					}

					public AppletContext getAppletContext()
					{
						return null;
					}

					public void appletResize(int iWidth, int iHeight)
					{
					}
				});
				JFrame frm = new JFrame("Thread Manager");
				frm.getContentPane().add(applet);
				frm.setSize(900, 600);
				// The frame does not close itself; windowClosing stops and destroys the applet
				// first, then exits.
				frm.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
				frm.addWindowListener(new WindowAdapter()
				{
					public void windowClosing(WindowEvent e)
					{
						applet.stop();
						applet.destroy();
						System.exit(0);
					}
				});
				// Applet order: init before the frame shows, start after it.
				applet.init();
				frm.setVisible(true);
				applet.start();
			}
		});
	}
}
