package com.vellanix.swing;

import com.vellanix.dictionary.Dictionary;
import com.vellanix.dictionary.ErrorDictionary;
import com.vellanix.util.AppException;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Message dialogs of the application; the type is a JOptionPane message type (0 error).
 */
public class MessageBox {
	public static void showMessageDialog(Component parent, String strMessage, String strTitle, int iType) {
		JOptionPane.showMessageDialog(parent, strMessage, strTitle, iType);
	}

	/**
	 * An AppException shows its code's text from the error dictionary of the current language,
	 * with its parameter, where the dictionary has one; other exceptions show their message.
	 */
	public static void showMessageDialog(Component parent, Exception e, String strTitle, int iType) {
		showMessageDialog(parent, getMessage(e), strTitle, iType);
	}

	static String getMessage(Exception e) {
		if (e instanceof AppException) {
			AppException ae = (AppException) e;
			Dictionary dic = ErrorDictionary.getDictionary(ErrorDictionary.getCurrentLanguage());
			// Codes match ignoring case; a code without an entry falls through to the exception's
			// message.
			if (dic.getChildIgnoreCase(ae.getReason()) != null) return dic.getStringIgnoreCase(ae.getReason(), ae.getParameter());
		}
		// Without a message the exception's toString is shown, which then holds only its class
		// name.
		return e.getMessage() == null ? e.toString() : e.getMessage();
	}
}
