/*
 * Example Swing window. main builds the form on the event thread, wires the OK and Exit controls
 * that buildForm created, then centres and shows the frame. onOK stops when validateInput fails;
 * otherwise it copies the field values into a TreeMap, so they print sorted by key. Any exception
 * is printed rather than thrown.
 */
import com.vellanix.swing.JXFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.TreeMap;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/**
 * A window built from resource/FormExample.properties and labelled from
 * resource/FormExampleEN.txt: OK validates the fields and prints their values.
 */
public class FormExample extends JXFrame
{
	public static void main(String[] args)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				try
				{
					// frm is final so the anonymous listeners can use it. buildForm has to run
					// before getControl, which looks the OK and Exit buttons up in formData.
					final FormExample frm = new FormExample();
					frm.buildForm();
					((AbstractButton)frm.formData.getControl("OK")).addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							frm.onOK();
						}
					});
					((AbstractButton)frm.formData.getControl("Exit")).addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							frm.exit();
						}
					});
					frm.setLocationRelativeTo(null);
					frm.setVisible(true);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	private void onOK()
	{
		try
		{
			if (!validateInput())
				return;
			TreeMap map = new TreeMap();
			formData.storeFieldValue(map);
			System.out.println("Stored: " + map);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
