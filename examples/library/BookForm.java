import com.vellanix.ddtp.DDTP;
import com.vellanix.ddtp.Transmitter;
import com.vellanix.swing.AbstractSimpleListForm;

import javax.swing.SwingUtilities;

/**
 * The books of BookBean in a list form (resource/BookForm.properties, labels in
 * resource/BookFormEN.txt): search, add, modify and remove them on the running server.
 * Arguments: host, port, user name, password (localhost 8338 admin admin).
 */
public class BookForm extends AbstractSimpleListForm
{
	public static void main(final String[] args) throws Exception
	{
		// Defaults are localhost and 8338; a non-numeric port throws NumberFormatException before
		// any connection.
		final Transmitter trans = new Transmitter(args.length > 0 ? args[0] : "localhost", args.length > 1 ? Integer.parseInt(args[1]) : 8338);
		DDTP request = new DDTP();
		request.setString("UserName", args.length > 2 ? args[2] : "admin");
		request.setString("Password", args.length > 3 ? args[3] : "admin");
		// Logs in before the form opens; the form then uses this transmitter for its requests.
		trans.sendRequest("com.vellanix.thread.ThreadProcessor", "login", request);
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				try
				{
					BookForm frm = new BookForm();
					frm.setTransmitter(trans);
					frm.jbInit();
					frm.setLocationRelativeTo(null);
					frm.setVisible(true);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					// Ends the process with status 1 if the form can not be built.
					System.exit(1);
				}
			}
		});
	}
}
