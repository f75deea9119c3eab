package com.vellanix.swing;

import com.vellanix.ddtp.DDTP;
import com.vellanix.ddtp.Transmitter;
import com.vellanix.dictionary.Dictionary;

/**
 * A form built by FormAssistant from its configuration and dictionary.
 */
public interface UIConfigurable {
	public FormData getFormData();

	/**
	 * The form description (layout, fields, validation)
	 */
	public Dictionary getConfig();

	/**
	 * The labels of the current language
	 */
	public Dictionary getDictionary();

	/**
	 * The connection that combo data is queried through
	 */
	public Transmitter getTransmitter();

	/**
	 * The request sent with queryComboData, or null
	 */
	public DDTP getQueryComboDataRequest();
}
