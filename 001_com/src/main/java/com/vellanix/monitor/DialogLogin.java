/*
 * Modal login dialog for connection settings. Construction builds the form and fills user name,
 * host, port, algorithm and language from the saved config table; any non-empty applet parameter
 * then replaces one of these values and hides its field. OK validates the input and merges the
 * five values back into the config file. It switches the dictionary if the language changed, then
 * sets miReturn to OK_OPTION and disposes.
 */
package com.vellanix.monitor;

import com.vellanix.dictionary.DefaultDictionary;
import com.vellanix.swing.FormAssistant;
import com.vellanix.swing.JXDialog;
import com.vellanix.swing.JXText;
import com.vellanix.swing.MessageBox;
import com.vellanix.swing.Skin;
import com.vellanix.util.Global;
import com.vellanix.util.StringUtil;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.WindowConstants;

public class DialogLogin extends JXDialog
{
	/**
	 * Starts at CANCEL_OPTION and is set to OK_OPTION only after input validates and OK completes.
	 */
	public int miReturn = JOptionPane.CANCEL_OPTION;
	private JApplet mappletMain;

	public DialogLogin(Component parent, JApplet appletMain) throws Exception
	{
		super(parent, true);
		mappletMain = appletMain;
		jbInit();
		// Sizing comes after pack, so the packed width and height are passed as the fallbacks when
		// the config root lacks Width or Height.
		pack();
		setSize(FormAssistant.getIntegerValue(getConfig().mndRoot, "Width", getWidth()), FormAssistant.getIntegerValue(getConfig().mndRoot, "Height", getHeight()));
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
	}

	private void jbInit() throws Exception
	{
		buildForm();

		// A config file that fails to load is treated as an empty table, so the dialog still
		// opens.
		Hashtable prt = null;
		try
		{
			prt = Global.loadHashtable(Global.FILE_CONFIG);
		}
		catch (Exception e)
		{
			prt = new Hashtable();
		}

		formData.setControlValue("UserName", StringUtil.nvl(prt.get("UserName"), ""));
		formData.setControlValue("Host", StringUtil.nvl(prt.get("Host"), ""));
		formData.setControlValue("Port", StringUtil.nvl(prt.get("Port"), ""));
		// The form's EncryptAlgorithm field maps to the config key Algorithm, and onOK writes it
		// back under that same key.
		formData.setControlValue("EncryptAlgorithm", StringUtil.nvl(prt.get("Algorithm"), ""));
		formData.setControlValue("Language", StringUtil.nvl(prt.get("Language"), ""));

		// Values passed as applet parameters override the stored ones and hide their fields
		if (mappletMain != null)
		{
			String str = null;

			// Each parameter check works alike: a Host parameter of db1 fills the field and
			// removes its control and layout, so the user cannot edit it, yet onOK still saves db1
			// to the config. A missing or empty parameter leaves the stored value visible.
			str = mappletMain.getParameter("UserName");
			if (str != null && !str.equals(""))
			{
				formData.setControlValue("UserName", str);
				getContentPane().remove(formData.getControl("UserName"));
				getContentPane().remove(formData.getLayout("UserName"));
			}
			str = mappletMain.getParameter("Host");
			if (str != null && !str.equals(""))
			{
				formData.setControlValue("Host", str);
				getContentPane().remove(formData.getControl("Host"));
				getContentPane().remove(formData.getLayout("Host"));
			}
			str = mappletMain.getParameter("Port");
			if (str != null && !str.equals(""))
			{
				formData.setControlValue("Port", str);
				getContentPane().remove(formData.getControl("Port"));
				getContentPane().remove(formData.getLayout("Port"));
			}
			str = mappletMain.getParameter("EncryptAlgorithm");
			if (str != null && !str.equals(""))
			{
				formData.setControlValue("EncryptAlgorithm", str);
				getContentPane().remove(formData.getControl("EncryptAlgorithm"));
				getContentPane().remove(formData.getLayout("EncryptAlgorithm"));
			}
			str = mappletMain.getParameter("Language");
			if (str != null && !str.equals(""))
			{
				formData.setControlValue("Language", str);
				getContentPane().remove(formData.getControl("Language"));
				getContentPane().remove(formData.getLayout("Language"));
			}
		}

		((JXText)formData.getField("UserName")).removeKeyListener(Skin.LANGUAGE_KEY_LISTENER);
		// Focus goes to Password when a user name is already filled in from the config or a
		// parameter.
		if (formData.getFieldString("UserName").equals(""))
			formData.getField("UserName").requestFocus();
		else
			formData.getField("Password").requestFocus();
		((JButton)formData.getControl("OK")).addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				onOK();
			}
		});
		((JButton)formData.getControl("Cancel")).addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				onClosing();
			}
		});
	}

	public void onOK()
	{
		try
		{
			// On failed validation the dialog stays open and miReturn stays CANCEL_OPTION.
			if (!validateInput())
				return;

			Hashtable prt = null;
			try
			{
				// The file is reloaded rather than rebuilt, so any other keys it holds survive the
				// save.
				prt = Global.loadHashtable(Global.FILE_CONFIG);
			}
			catch (Exception e)
			{
				prt = new Hashtable();
			}
			prt.put("UserName", formData.getFieldString("UserName"));
			prt.put("Host", formData.getFieldString("Host"));
			prt.put("Port", formData.getFieldString("Port"));
			prt.put("Algorithm", formData.getFieldString("EncryptAlgorithm"));
			prt.put("Language", formData.getFieldString("Language"));
			try
			{
				// A failed save is ignored, so login still goes ahead.
				Global.storeHashtable(prt, Global.FILE_CONFIG);
			}
			catch (Exception e)
			{
			}

			// The dictionary is switched only when a change listener is registered and the chosen
			// language differs from the current one.
			if (Skin.LANGUAGE_CHANGE_LISTENER != null && !DefaultDictionary.getCurrentLanguage().equals(formData.getFieldString("Language")))
				Skin.LANGUAGE_CHANGE_LISTENER.changeDictionary(formData.getFieldString("Language"));

			miReturn = JOptionPane.OK_OPTION;
			dispose();
		}
		catch (Exception e)
		{
			// Errors raised before dispose are reported, and focus returns to the user name field
			// with the dialog still open for another try.
			e.printStackTrace();
			MessageBox.showMessageDialog(this, e, Global.APP_NAME, JOptionPane.ERROR_MESSAGE);
			((JXText)formData.mmapFieldList.get("UserName")).requestFocus();
		}
	}
}
