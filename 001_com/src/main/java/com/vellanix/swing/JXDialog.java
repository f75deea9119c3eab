/*
 * Dialog whose form is built, relabelled and validated by a FormAssistant that is made on first
 * use, fed with two dictionaries found through the class name and held in one cache shared by
 * every dialog. buildForm, updateLanguage and validateInput each fetch the config first and skip
 * the assistant when there is none. The title-bar close is turned off, so a WINDOW_CLOSING event
 * reaches onClosing, then exit, then dispose.
 */
package com.vellanix.swing;

import com.vellanix.ddtp.DDTP;
import com.vellanix.ddtp.Transmitter;
import com.vellanix.dictionary.DefaultDictionary;
import com.vellanix.dictionary.Dictionary;
import com.vellanix.dictionary.ErrorDictionary;
import com.vellanix.util.Global;
import com.vellanix.util.StringUtil;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.LinkedHashMap;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Dialog counterpart of JXFrame: built from resource/<class path>.properties and labelled from
 * resource/<class path><LANG>.txt; closing it goes through onClosing and exit.
 */
public class JXDialog extends JDialog implements LanguageUpdatable, UIConfigurable {

	/**
	 * Static, so every dialog of any subclass hands this same map to getCachedDictionary for both
	 * its config and its language dictionary.
	 */
	private static LinkedHashMap mapCache = new LinkedHashMap();

	/**
	 * The same object is passed to buildForm, updateLanguage and validate, so they all work on one
	 * form state.
	 */
	public FormData formData = new FormData();

	private FormAssistant formAssistant;

	private Transmitter transmitter;

	/**
	 * The owner is the window of the parent component (the parent itself when it is a window)
	 */
	public JXDialog(Component parent, boolean modal) {
		// A null parent is cast to Window and so picks the Window constructor, which gives a
		// dialog with no owner; modal maps to Dialog.DEFAULT_MODALITY_TYPE.
		super(parent == null || parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent), modal ? DEFAULT_MODALITY_TYPE : ModalityType.MODELESS);
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
	}

	public FormAssistant getFormAssistant() {
		if (formAssistant == null)
			formAssistant = new FormAssistant(this);

		return formAssistant;
	}

	protected void processWindowEvent(WindowEvent e) {
		// super runs first, so registered WindowListeners see the closing event before onClosing
		// may dispose the dialog.
		super.processWindowEvent(e);
		if (e.getID() == WindowEvent.WINDOW_CLOSING)
			onClosing();
	}

	public void onClosing() {
		exit();
	}

	public void exit() {
		dispose();
	}

	public String getDictionaryBase() {
		return "resource/";
	}

	public String getConfigBase() {
		return "resource/";
	}

	public String getKey() {
		// For example, a class com.app.EditDialog gives com/app/EditDialog, so each subclass finds
		// its own resources.
		return StringUtil.replaceAll(getClass().getName(), ".", "/");
	}

	public Dictionary getDictionary() {
		Dictionary dic = Dictionary.getCachedDictionary(getDictionaryBase() + getKey() + DefaultDictionary.getCurrentLanguage() + ".txt", mapCache);
		// A missing language file gives an empty Dictionary, so the form can still be built
		// without labels.
		return dic == null ? new Dictionary() : dic;
	}

	public Dictionary getConfig() {
		// Unlike getDictionary, null is returned as it is; the callers take it to mean the dialog
		// has no configured form.
		return Dictionary.getCachedDictionary(getConfigBase() + getKey() + ".properties", mapCache);
	}

	public void buildForm() throws Exception {
		Dictionary dic = getConfig();

		if (dic != null)
			getFormAssistant().buildForm(formData, this, getRootPane(), dic, getDictionary());
	}

	public void updateLanguage() throws Exception {
		Dictionary dic = getConfig();

		if (dic != null)
			getFormAssistant().updateLanguage(this, getRootPane(), formData, dic, getDictionary());
	}

	/**
	 * Valid with no config; an exception is shown and counts as invalid
	 */
	public boolean validateInput() {
		try {
			Dictionary dic = getConfig();

			if (dic == null)
				return true;

			return getFormAssistant().validate(this, formData, dic, getDictionary(), ErrorDictionary.getDictionary(ErrorDictionary.getCurrentLanguage()));
		} catch (Exception e) {
			e.printStackTrace();
			MessageBox.showMessageDialog(this, e, Global.APP_NAME, JOptionPane.ERROR_MESSAGE);
		}
		// Reached only after an exception has been shown.
		return false;
	}

	public FormData getFormData() {
		return formData;
	}

	public Transmitter getTransmitter() {
		return transmitter;
	}

	public void setTransmitter(Transmitter transmitter) {
		this.transmitter = transmitter;
	}

	public DDTP getQueryComboDataRequest() {
		return null;
	}
}
