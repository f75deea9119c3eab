package com.vellanix.swing;

import javax.swing.JCheckBox;

/**
 * Check box that can snapshot its selected state and report or undo changes since then.
 */
public class JXCheckBox extends JCheckBox implements TrackChangeListener, ControlableValue {
	private boolean mbBackup = false;
	private boolean mbStored = false;

	public JXCheckBox() {
		super();
	}

	/**
	 * Takes a snapshot of the selected state; isChanged and restore only act while one is held
	 */
	public void backup() {
		mbBackup = isSelected();
		mbStored = true;
	}

	public void restore() {
		if (!mbStored) return;
		setSelected(mbBackup);
		// The snapshot is dropped, so isChanged reads false until the next backup.
		clearBackup();
	}

	public boolean isChanged() {
		if (!mbStored) return false;
		// XOR is true only when the state differs from the snapshot.
		return mbBackup ^ isSelected();
	}

	public void clearBackup() {
		mbStored = false;
	}

	/**
	 * Only a string form equal to "true" (any case) checks the box
	 */
	public void setValue(Object objValue) {
		// null or any other text, such as "1" or "yes", leaves the box unchecked.
		setSelected(objValue != null && Boolean.valueOf(objValue.toString()).booleanValue());
	}

	/**
	 * The string "true" or "false"
	 */
	public Object getValue() {
		return String.valueOf(isSelected());
	}

	public Object getDisplayValue(Object objValue) {
		return objValue;
	}
}
