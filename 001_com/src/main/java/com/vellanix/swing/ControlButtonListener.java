package com.vellanix.swing;

/**
<<<<<<< HEAD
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

=======
 * A form driven by a PanelControlButton: it approves each change of action and does the work of
 * the buttons. The actions are PanelControlButton's ACTION_ codes (0 normal, 1 add, 2 modify,
 * 3 remove, 4 search, 5 print, 6 confirm, 7 cancel, 8 exit, 9 add copy).
 */
public interface ControlButtonListener {
	/**
	 * False keeps the panel where it is
	 */
	public boolean validateInput(int iOldAction, int iNewAction);
	public void onChangeAction(int iOldAction, int iNewAction);
	public boolean add();
	public boolean modify();
	public boolean remove();
	public boolean search();
>>>>>>> 71ee66f5b122d97fca0b47d36544580b2c59c24a
	public boolean print();
}
