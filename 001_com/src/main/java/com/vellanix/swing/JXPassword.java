/*
 * Password field with change tracking: backup stores the typed text, isChanged compares the
 * current text with it, and restore puts it back and clears it. getValue builds a new String from
 * getPassword, so it is never null.
 */
package com.vellanix.swing;

import java.awt.Color;

import javax.swing.JPasswordField;

/**
 * Password field with change tracking; its value is the typed text.
 */
public class JXPassword extends JPasswordField implements TrackChangeListener, ControlableValue {
	private String mstrBackup = null;
	/**
	 * Kept apart from the backup so that restore and isChanged can tell whether backup was ever
	 * called.
	 */
	private boolean mbStored = false;

	public JXPassword() {
		super();
		setDisabledTextColor(Color.BLACK);
	}

	public void backup() {
		mstrBackup = (String) getValue();
		mbStored = true;
	}

	public void restore() {
		if (!mbStored) return;
		setValue(mstrBackup);
		clearBackup();
	}

	public void clearBackup() {
		mstrBackup = null;
		mbStored = false;
	}

	public boolean isChanged() {
		if (!mbStored) return false;
		// Both sides are Strings from getValue, so equals compares the text.
		return !getValue().equals(mstrBackup);
	}

	/**
	 * null is shown as an empty field
	 */
	public void setValue(Object objValue) {
		setText(objValue == null ? "" : objValue.toString());
	}

	public Object getValue() {
		return new String(getPassword());
	}

	public Object getDisplayValue(Object objValue) {
		return objValue;
	}
}
