package com.vellanix.swing;

/**
 * The form a PanelControlButton works for. The actions are PanelControlButton's ACTION_ codes
 * (0 normal, 1 add, 2 modify, 3 remove, 4 search, 5 print, 6 confirm, 7 cancel, 8 exit, 9 add copy).
 */
public interface ControlButtonListener {
	/**
	 * Tells whether the form may change from one action to another
	 */
	public boolean validateInput(int iOldAction, int iNewAction);

	/**
	 * Called after the action changed
	 */
	public void onChangeAction(int iOldAction, int iNewAction);

	public boolean add();

	public boolean modify();

	public boolean remove();

	public boolean search();

	public boolean print();
}
