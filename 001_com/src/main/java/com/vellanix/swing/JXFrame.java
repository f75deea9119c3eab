/*
 * Base window for forms. It builds, relabels and validates its fields through a FormAssistant
 * created on first use, reading a config and a language dictionary from paths derived from the
 * subclass name. Both dictionaries go through one static cache that every JXFrame instance uses.
 * Window events are routed so that closing calls exit, and closed unregisters the frame from
 * WindowManager. Opening registers the frame, keeping one per class, and then runs afterOpen.
 * Subclasses override hooks such as afterOpen, exit, isRestorable and the base paths.
 */
package com.vellanix.swing;

import com.vellanix.ddtp.DDTP;
import com.vellanix.ddtp.Transmitter;
import com.vellanix.dictionary.DefaultDictionary;
import com.vellanix.dictionary.Dictionary;
import com.vellanix.util.Global;
import com.vellanix.util.StringUtil;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.LinkedHashMap;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class JXFrame extends JFrame implements LanguageUpdatable, UIConfigurable, TrackChangeListener {
	
	/**
	 * Static, so it is shared by all instances and subclasses of this class and handed to
	 * Dictionary.getCachedDictionary on every config and dictionary lookup.
	 */
	private static LinkedHashMap mapCache;
	
	static {
		mapCache = new LinkedHashMap();
	}

	/**
	 * Holds the form's field state; backup, restore, clearBackup and isChanged all delegate to it.
	 */
	public FormData formData = new FormData();

	private FormAssistant formAssistant;
	
	private Transmitter transmitter;
	
	public FormAssistant getFormAssistant() {
		// Created on first use, and the same assistant bound to this frame is reused afterwards.
		if (formAssistant == null)
			formAssistant = new FormAssistant(this);

		return formAssistant;
	}
	
	protected JXFrame() {
		super();
		// Close requests do nothing by themselves: processWindowEvent turns WINDOW_CLOSING into
		// onClosing, so exit decides whether the frame is disposed.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
	}
	
	/**
	 * The listeners hear each event first, then closing, closed and opened call their handlers.
	 */
	protected void processWindowEvent(WindowEvent e) {
		super.processWindowEvent(e);
		if (e.getID() == WindowEvent.WINDOW_CLOSING)
			onClosing();
		else if (e.getID() == WindowEvent.WINDOW_CLOSED)
			onClosed();
		else if (e.getID() == WindowEvent.WINDOW_OPENED)
			onOpened();
	}
	
	/**
	 * Only one window per class is kept: if the manager already holds one, it gets focus and this
	 * new one is disposed without running afterOpen.
	 */
	public void onOpened() {
		
		WindowManager.refresh();
		Window wnd = WindowManager.getWindow(this.getClass());
		if(wnd != null) {
			wnd.requestFocus();
			dispose();
			return;
		} else {
			WindowManager.addWindow(this);
		}
		try {
			afterOpen();
		} catch (Exception e) {
			// A failing afterOpen is reported and the frame disposed; disposal fires
			// WINDOW_CLOSED, which unregisters the frame through onClosed.
			MessageBox.showMessageDialog(this, e, Global.APP_NAME, JOptionPane.ERROR_MESSAGE);
			dispose();
		}
	}
	
	public void onClosed() {
		WindowManager.removeWindow(this);
	}
	public void onClosing() {
		exit();
	}
	
	/**
	 * Hook run once the window is open and registered; an exception thrown here closes the frame.
	 */
	protected void afterOpen() throws Exception {
	}
	
	public String getDictionaryBase() {
		return "resource/";
	}

	public String getConfigBase() {
		return "resource/";
	}

	public String getKey() {
		// Example: class a.b.FormCustomer gives the key a/b/FormCustomer, so the config path is
		// resource/a/b/FormCustomer.properties.
		return StringUtil.replaceAll(getClass().getName(), ".", "/");
	}

	public Dictionary getDictionary() {

		// The current language is appended straight to the key, so a language xx gives
		// resource/a/b/FormCustomerxx.txt.
		Dictionary dic = Dictionary.getCachedDictionary(getDictionaryBase() + getKey() + DefaultDictionary.getCurrentLanguage() + ".txt", mapCache);
		
		// A missing dictionary becomes an empty one, so callers never get null here, unlike
		// getConfig.
		if(dic==null) {
			return new Dictionary();
		}
		
		return dic;
	}
		
	public Dictionary getConfig() {
		return Dictionary.getCachedDictionary(getConfigBase() + getKey() + ".properties", mapCache);
	}

	public void buildForm() throws Exception {

		Dictionary dic = getConfig();

		// Without a config the form is left unbuilt and no error is raised.
		if (dic != null)
			getFormAssistant().buildForm(formData, this, getRootPane(), dic, getDictionary());
	}

	public void updateLanguage() throws Exception {
		if (formData == null)
			return;

		Dictionary dic = getConfig();

		if (dic != null)
			getFormAssistant().updateLanguage(this, this.getRootPane(), formData, dic, getDictionary());
	}

	public boolean validateInput() {

		try {
			// No form data or no config means there is nothing to check, so the input passes.
			if (formData == null)
				return true;

			Dictionary dic = getConfig();

			if (dic == null)
				return true;

			// Errors are worded from the error dictionary for the current error language; any
			// exception is printed, shown in a dialog and counts as invalid.
			return getFormAssistant().validate(this, formData, dic, getDictionary(), com.vellanix.dictionary.ErrorDictionary.getDictionary(com.vellanix.dictionary.ErrorDictionary.getCurrentLanguage()));
		} catch (Exception e) {
			e.printStackTrace();
			MessageBox.showMessageDialog(this, e, Global.APP_NAME, JOptionPane.ERROR_MESSAGE);
		}
		return false;
	}

	public boolean validateInput(String[] strFieldList) {
		try {

			if (formData == null)
				return true;

			Dictionary dic = getConfig();

			if (dic == null)
				return true;

			// Same as validateInput, but the field list is also handed to FormAssistant.validate.
			return getFormAssistant().validate(this, formData, dic, getDictionary(), com.vellanix.dictionary.ErrorDictionary.getDictionary(com.vellanix.dictionary.ErrorDictionary.getCurrentLanguage()), strFieldList);
		} catch (Exception e) {
			e.printStackTrace();
			MessageBox.showMessageDialog(this, e, Global.APP_NAME, JOptionPane.ERROR_MESSAGE);
		}
		return false;
	}

	public boolean validateInputExclude(String[] strFieldList) {
		try {

			if (formData == null)
				return true;

			Dictionary dic = getConfig();

			if (dic == null)
				return true;

			// The list goes to validateExclude instead of validate.
			return getFormAssistant().validateExclude(this, formData, dic, getDictionary(), com.vellanix.dictionary.ErrorDictionary.getDictionary(com.vellanix.dictionary.ErrorDictionary.getCurrentLanguage()), strFieldList);
		} catch (Exception e) {
			e.printStackTrace();
			MessageBox.showMessageDialog(this, e, Global.APP_NAME, JOptionPane.ERROR_MESSAGE);
		}
		return false;
	}

	public FormData getFormData() {
		return formData;
	}

	public void backup() {
		formData.backup();
	}

	public void restore() {
		formData.restore();
	}

	public void clearBackup() {
		formData.clearBackup();
	}

	public boolean isChanged() {

		// isRestorable is false here; a subclass that returns true makes every isChanged call
		// report a change.
		if (isRestorable())
			return true;

		return formData.isChanged();
	}

	public boolean isRestorable() {
		return false;
	}

	public boolean print() {
		// Paints the frame into its own graphics context and always reports success.
		print(getGraphics());
		return true;
	}

	public void exit() {
		// The default exit only disposes the frame; overriding it changes what the close button
		// does.
		dispose();
	}
	
	public String getModuleName() {
		String strClass = getClass().getName();
		// Example: a.b.FormCustomer becomes FormCustomer, then Customer, and is returned as
		// mnuCustomer; a name without a package is kept whole because lastIndexOf returns -1.
		int iIndex = strClass.lastIndexOf('.');
		if(iIndex >= 0)
			strClass = strClass.substring(iIndex + 1, strClass.length());
		
		if(strClass.startsWith("Form"))
			strClass = strClass.substring("Form".length(), strClass.length());
		
		return "mnu" + strClass;
	}
	
	public Transmitter getTransmitter() {
		return this.transmitter;
	}
	
	public void setTransmitter(Transmitter transmitter) {
		this.transmitter = transmitter;
	}
	
	public DDTP getQueryComboDataRequest() {
		
		// Returns null unless a subclass overrides it.
		return null;
	}		
}
