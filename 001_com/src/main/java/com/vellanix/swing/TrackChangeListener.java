package com.vellanix.swing;

/**
 * A component that keeps a snapshot of its value and can tell or undo the change since then.
 */
public interface TrackChangeListener {
	public void backup();
	public void restore();
	public void clearBackup();
	public boolean isChanged();
}
