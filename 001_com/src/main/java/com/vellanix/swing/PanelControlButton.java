package com.vellanix.swing;

import com.vellanix.util.Global;

import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The add, add copy, modify, remove, search, print and exit buttons of a form, and the OK and
 * cancel buttons of an action in progress. Its ControlButtonListener approves each change of
 * action (validateInput) and does the work (add, modify, ...).
 * <ul>
 * <li>PROCESS_DIRECT: the button does the work at once</li>
 * <li>PROCESS_DIRECT_WITH_WARNING: the same after the user agrees to the warning message</li>
 * <li>PROCESS_INDIRECT: the button starts the action (onChangeAction), OK does the work and goes
 * back to the normal state, or stays for the next item with countinuous adding</li>
 * <li>PROCESS_INDIRECT_WITH_WARNING: the same, with the warning message on OK</li>
 * </ul>
 */
public class PanelControlButton extends JPanel implements ActionListener {
	public static final int PROCESS_DIRECT = 0;
	public static final int PROCESS_DIRECT_WITH_WARNING = 1;
	public static final int PROCESS_INDIRECT = 2;
	public static final int PROCESS_INDIRECT_WITH_WARNING = 3;

	// The actions handed to the listener
	public static final int ACTION_NORMAL = 0;
	public static final int ACTION_ADD = 1;
	public static final int ACTION_MODIFY = 2;
	public static final int ACTION_REMOVE = 3;
	public static final int ACTION_SEARCH = 4;
	public static final int ACTION_PRINT = 5;
	public static final int ACTION_CONFIRM = 6;
	public static final int ACTION_CANCEL = 7;
	public static final int ACTION_EXIT = 8;
	/**
	 * The highest action. The per-action arrays have length 10, so a new action needs them
	 * enlarged.
	 */
	public static final int ACTION_ADD_COPY = 9;

	public JButton btnAdd = new JButton("Add");
	public JButton btnAddCopy = new JButton("Add copy");
	public JButton btnModify = new JButton("Modify");
	public JButton btnRemove = new JButton("Remove");
	public JButton btnSearch = new JButton("Search");
	public JButton btnPrint = new JButton("Print");
	public JButton btnOK = new JButton("OK");
	public JButton btnCancel = new JButton("Cancel");
	public JButton btnExit = new JButton("Exit");

	private ControlButtonListener mlsn = null;
	private int miAction = ACTION_NORMAL;
	// Indexed by action
	private JButton[] mbtnAction = new JButton[10];
	private int[] miProcessType = new int[10];
	private String[] mstrWarningMessage = new String[10];
	private boolean[] mbAllow = new boolean[10];
	private boolean mbCountinuousAdding = true;
	private boolean mbCountinuousAddingCopy = true;

	public PanelControlButton() {
		super(new FlowLayout(FlowLayout.CENTER, 4, 2));
		// The buttons appear in this order.
		JButton[] btn = {btnAdd, btnAddCopy, btnModify, btnRemove, btnSearch, btnPrint, btnOK, btnCancel, btnExit};
		String[] strName = {"Add", "AddCopy", "Modify", "Remove", "Search", "Print", "OK", "Cancel", "Exit"};
		for (int iIndex = 0; iIndex < btn.length; iIndex++) {
			btn[iIndex].setName(strName[iIndex]);
			btn[iIndex].addActionListener(this);
			add(btn[iIndex]);
		}
		// Exit is listed only for visibility and allowance. actionPerformed handles its press
		// before the action loop, so its process type is never used.
		int[] iAction = {ACTION_ADD, ACTION_ADD_COPY, ACTION_MODIFY, ACTION_REMOVE, ACTION_SEARCH, ACTION_PRINT, ACTION_EXIT};
		JButton[] btnAction = {btnAdd, btnAddCopy, btnModify, btnRemove, btnSearch, btnPrint, btnExit};
		for (int iIndex = 0; iIndex < iAction.length; iIndex++) {
			mbtnAction[iAction[iIndex]] = btnAction[iIndex];
			mbAllow[iAction[iIndex]] = true;
			miProcessType[iAction[iIndex]] = PROCESS_INDIRECT;
		}
		// Defaults: print hidden and done at once, remove done at once after the warning, every
		// other action started and finished with OK.
		mbAllow[ACTION_PRINT] = false;
		miProcessType[ACTION_REMOVE] = PROCESS_DIRECT_WITH_WARNING;
		miProcessType[ACTION_PRINT] = PROCESS_DIRECT;
		mstrWarningMessage[ACTION_ADD] = "Do you want to add this item?";
		mstrWarningMessage[ACTION_ADD_COPY] = "Do you want to add this copy?";
		mstrWarningMessage[ACTION_MODIFY] = "Do you want to save the changes?";
		mstrWarningMessage[ACTION_REMOVE] = "Do you want to remove the selected items?";
		mstrWarningMessage[ACTION_SEARCH] = "Do you want to search?";
		mstrWarningMessage[ACTION_PRINT] = "Do you want to print?";
		// Works before init, as setNormalState does not call the listener.
		setNormalState();
	}

	/**
	 * Must be called before any button is pressed; apart from exit(), the button handling calls
	 * the listener without a null check.
	 */
	public void init(ControlButtonListener lsn) {
		mlsn = lsn;
	}

	public boolean isInitialized() {
		return mlsn != null;
	}

	/**
	 * Shows the allowed action buttons and hides OK and cancel; the listener is not called.
	 */
	public void setNormalState() {
		miAction = ACTION_NORMAL;
		showButtons();
	}

	private void showButtons() {
		for (int iAction = 0; iAction < mbtnAction.length; iAction++)
			if (mbtnAction[iAction] != null)
				mbtnAction[iAction].setVisible(mbAllow[iAction] && (miAction == ACTION_NORMAL || iAction == ACTION_EXIT));
		btnOK.setVisible(miAction != ACTION_NORMAL);
		btnCancel.setVisible(miAction != ACTION_NORMAL);
		// Visibility changes need a new layout.
		revalidate();
		repaint();
	}

	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		if (src == btnOK) {
			confirm();
		} else if (src == btnCancel) {
			// The listener gets the current action and ACTION_CANCEL; false keeps the action open.
			if (mlsn.validateInput(miAction, ACTION_CANCEL))
				changeAction(ACTION_NORMAL);
		} else if (src == btnExit) {
			// The window decides: a JXFrame's onClosing, a list form's asking exit() first
			Window wnd = SwingUtilities.getWindowAncestor(this);
			// Without a window ancestor the exit button does nothing.
			if (wnd != null)
				wnd.dispatchEvent(new WindowEvent(wnd, WindowEvent.WINDOW_CLOSING));
		} else {
			for (int iAction = 0; iAction < mbtnAction.length; iAction++)
				if (src == mbtnAction[iAction])
					startAction(iAction);
		}
	}

	private void startAction(int iAction) {
		// The listener may refuse to leave the current action for the new one; nothing changes
		// then.
		if (!mlsn.validateInput(miAction, iAction))
			return;
		int iProcessType = miProcessType[iAction];
		if (iProcessType == PROCESS_INDIRECT || iProcessType == PROCESS_INDIRECT_WITH_WARNING)
			changeAction(iAction);
		else if (iProcessType == PROCESS_DIRECT || confirmWarning(iAction))
			process(iAction);
	}

	private void confirm() {
		// Read once, so the checks after process use the action OK was pressed for.
		int iAction = miAction;
		if (!mlsn.validateInput(iAction, ACTION_CONFIRM))
			return;
		// Answering No leaves the action open.
		if (miProcessType[iAction] == PROCESS_INDIRECT_WITH_WARNING && !confirmWarning(iAction))
			return;
		// A failed action keeps its state, so the user can correct the input
		if (!process(iAction))
			return;
		// The same action starts again, and the listener gets onChangeAction with equal old and
		// new actions.
		if ((iAction == ACTION_ADD && mbCountinuousAdding) || (iAction == ACTION_ADD_COPY && mbCountinuousAddingCopy))
			changeAction(iAction);
		else
			changeAction(ACTION_NORMAL);
	}

	private boolean process(int iAction) {
		switch (iAction) {
			case ACTION_ADD:
			case ACTION_ADD_COPY:
				return mlsn.add();
			case ACTION_MODIFY:
				return mlsn.modify();
			case ACTION_REMOVE:
				return mlsn.remove();
			case ACTION_SEARCH:
				return mlsn.search();
			case ACTION_PRINT:
				return mlsn.print();
		}
		// Actions with no work count as failed.
		return false;
	}

	private void changeAction(int iAction) {
		int iOldAction = miAction;
		// The buttons show the new state before the listener hears of it.
		miAction = iAction;
		showButtons();
		mlsn.onChangeAction(iOldAction, iAction);
	}

	private boolean confirmWarning(int iAction) {
		// Only Yes goes ahead; closing the dialog counts as No.
		return JOptionPane.showConfirmDialog(this, mstrWarningMessage[iAction], Global.APP_NAME,
				JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION;
	}

	/**
	 * Whether the form may close now, as the listener's validateInput(action, ACTION_EXIT) says
	 */
	public boolean exit() {
		// Without a listener the form may always close.
		return mlsn == null || mlsn.validateInput(miAction, ACTION_EXIT);
	}

	public void setAllowAdd(boolean bAllow) {
		setAllow(ACTION_ADD, bAllow);
	}

	public void setAllowAddCopy(boolean bAllow) {
		setAllow(ACTION_ADD_COPY, bAllow);
	}

	public void setAllowModify(boolean bAllow) {
		setAllow(ACTION_MODIFY, bAllow);
	}

	public void setAllowRemove(boolean bAllow) {
		setAllow(ACTION_REMOVE, bAllow);
	}

	public void setAllowSearch(boolean bAllow) {
		setAllow(ACTION_SEARCH, bAllow);
	}

	public void setAllowPrint(boolean bAllow) {
		setAllow(ACTION_PRINT, bAllow);
	}

	public void setAllowExit(boolean bAllow) {
		setAllow(ACTION_EXIT, bAllow);
	}

	private void setAllow(int iAction, boolean bAllow) {
		mbAllow[iAction] = bAllow;
		// A button allowed during an action stays hidden until the normal state.
		showButtons();
	}

	/**
	 * Any value other than the four process types acts on a press like
	 * PROCESS_DIRECT_WITH_WARNING.
	 */
	public void setAddProcessType(int iProcessType) {
		miProcessType[ACTION_ADD] = iProcessType;
	}

	public void setAddCopyProcessType(int iProcessType) {
		miProcessType[ACTION_ADD_COPY] = iProcessType;
	}

	public void setModifyProcessType(int iProcessType) {
		miProcessType[ACTION_MODIFY] = iProcessType;
	}

	public void setRemoveProcessType(int iProcessType) {
		miProcessType[ACTION_REMOVE] = iProcessType;
	}

	public void setSearchProcessType(int iProcessType) {
		miProcessType[ACTION_SEARCH] = iProcessType;
	}

	public void setPrintProcessType(int iProcessType) {
		miProcessType[ACTION_PRINT] = iProcessType;
	}

	public void setAddWarningMessage(String strMessage) {
		mstrWarningMessage[ACTION_ADD] = strMessage;
	}

	public void setAddCopyWarningMessage(String strMessage) {
		mstrWarningMessage[ACTION_ADD_COPY] = strMessage;
	}

	public void setModifyWarningMessage(String strMessage) {
		mstrWarningMessage[ACTION_MODIFY] = strMessage;
	}

	public void setRemoveWarningMessage(String strMessage) {
		mstrWarningMessage[ACTION_REMOVE] = strMessage;
	}

	public void setSearchWarningMessage(String strMessage) {
		mstrWarningMessage[ACTION_SEARCH] = strMessage;
	}

	public void setPrintWarningMessage(String strMessage) {
		mstrWarningMessage[ACTION_PRINT] = strMessage;
	}

	/**
	 * After an add confirmed with OK, stay in the adding state for the next item
	 */
	public void setCountinuousAdding(boolean bCountinuousAdding) {
		mbCountinuousAdding = bCountinuousAdding;
	}

	/**
	 * Same for add copy.
	 */
	public void setCountinuousAddingCopy(boolean bCountinuousAddingCopy) {
		mbCountinuousAddingCopy = bCountinuousAddingCopy;
	}
}
