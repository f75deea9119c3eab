package com.vellanix.swing;

/**
 * A control or form that keeps a backup of its value and tells whether the value changed since.
 */
public interface TrackChangeListener {
	/**
	 * Stores the current value as backup
	 */
	public void backup();

	/**
	 * Puts the backed up value back
	 */
	public void restore();

	/**
	 * Discards the backup
	 */
	public void clearBackup();

	/**
	 * Tells whether the value differs from the backup
	 */
	public boolean isChanged();
}
