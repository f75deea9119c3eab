package com.vellanix.swing;

/**
 * The form a PanelControlButton works for. Actions: 0 normal, 1 add, 9 add copy, 2 modify,
 * 3 remove, 4 search, 6 confirm.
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
