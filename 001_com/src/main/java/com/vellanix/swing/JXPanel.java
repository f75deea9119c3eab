/*
 * Root-pane counterpart of JXFrame for embedded forms. It builds, relabels and validates its
 * fields through a FormAssistant created on first use, passing itself both as the owner and as the
 * root pane. The config and language dictionary paths come from the subclass name and are looked
 * up through a static cache used by all JXPanel instances, kept apart from the one JXFrame uses.
 * There is no window-event handling here; backup, restore and change tracking delegate to
 * formData.
 */
package com.vellanix.swing;

import com.vellanix.ddtp.DDTP;
import com.vellanix.ddtp.Transmitter;
import com.vellanix.dictionary.DefaultDictionary;
import com.vellanix.dictionary.Dictionary;
import com.vellanix.util.Global;
import com.vellanix.util.StringUtil;

import java.util.LinkedHashMap;

import javax.swing.JOptionPane;
import javax.swing.JRootPane;

public class JXPanel extends JRootPane implements LanguageUpdatable, UIConfigurable, TrackChangeListener {

	/**
	 * Static, so every JXPanel subclass instance passes this same map to
	 * Dictionary.getCachedDictionary.
	 */
	private static LinkedHashMap mapCache;
	
	static {
		mapCache = new LinkedHashMap();
	}

	public FormData formData = new FormData();
	private FormAssistant formAssistant;
	private Transmitter transmitter;

	public FormAssistant getFormAssistant() {
		if (formAssistant == null)
			formAssistant = new FormAssistant(this);

		return formAssistant;
	}
	
	
	public String getDictionaryBase() {
		return "resource/";
	}

	public String getConfigBase() {
		return "resource/";
	}

	public String getKey() {
		// Example: a.b.PanelOrder gives a/b/PanelOrder, and the config is read from
		// resource/a/b/PanelOrder.properties.
		return StringUtil.replaceAll(getClass().getName(), ".", "/");
	}

	public Dictionary getDictionary() {

		Dictionary dic = Dictionary.getCachedDictionary(getDictionaryBase() + getKey() + DefaultDictionary.getCurrentLanguage() + ".txt", mapCache);
		
		// An absent dictionary yields an empty one, so callers never receive null from this
		// method.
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

		// The panel itself is both the target and the root pane, whereas JXFrame passes its
		// getRootPane().
		if (dic != null)
			getFormAssistant().buildForm(formData, this, this, dic, getDictionary());
	}

	public void updateLanguage() throws Exception {
		if (formData == null)
			return;

		Dictionary dic = getConfig();

		if (dic != null)
			getFormAssistant().updateLanguage(this, this, formData, dic, getDictionary());
	}

	public boolean validateInput() {

		try {
			// Missing form data or a missing config counts as valid; exceptions are printed, shown
			// in a dialog and count as invalid.
			if (formData == null)
				return true;

			Dictionary dic = getConfig();

			if (dic == null)
				return true;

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

			// The field list is passed on to FormAssistant.validate along with the usual
			// dictionaries.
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

		// isRestorable is false here, so only formData decides unless a subclass overrides it.
		if (isRestorable())
			return true;

		return formData.isChanged();
	}

	public boolean isRestorable() {
		return false;
	}

	public boolean print() {
		print(getGraphics());
		return true;
	}
	
	public String getModuleName() {
		// Example: a.b.PanelOrder becomes PanelOrder, then Order, and is returned as mnuOrder.
		String strClass = getClass().getName();
		int iIndex = strClass.lastIndexOf('.');
		if(iIndex >= 0)
			strClass = strClass.substring(iIndex + 1, strClass.length());
		
		if(strClass.startsWith("Panel"))
			strClass = strClass.substring("Panel".length(), strClass.length());
		
		return "mnu" + strClass;
	}
	
	public Transmitter getTransmitter() {
		return this.transmitter;
	}
	
	public void setTransmitter(Transmitter transmitter) {
		this.transmitter = transmitter;
	}
	
	public DDTP getQueryComboDataRequest() {
		
		// Null unless a subclass overrides it.
		return null;
	}
	
}
