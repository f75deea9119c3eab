package com.vellanix.swing;

/**
 * A window or panel that relabels its controls from the dictionary of the current language.
 */
public interface LanguageUpdatable {
	/**
	 * Relabels from the current language; failures are thrown to the caller.
	 */
	public void updateLanguage() throws Exception;
}
