package com.vellanix.swing;

/**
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
	public boolean print();
}
