package com.vellanix.swing;

/**
<<<<<<< HEAD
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
=======
 * A component that keeps a snapshot of its value and can tell or undo the change since then.
 */
public interface TrackChangeListener {
	public void backup();
	public void restore();
	public void clearBackup();
>>>>>>> 71ee66f5b122d97fca0b47d36544580b2c59c24a
	public boolean isChanged();
}
