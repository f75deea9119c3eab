package com.vellanix.swing;

import com.vellanix.ddtp.DDTP;
import com.vellanix.dictionary.DictionaryNode;
import com.vellanix.util.Global;
import com.vellanix.util.StringUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This form will allow you to work with a table data, and they are implemented:
 * <ul>
 * <li>List difference kind of data in a table</li>
 * <li>Add, edit and remove item from form</li>
 * <li>Required you to have VectorTable named 'ItemList'</li>
 * <li>Required you to have PanelControlButton named 'ControlButton'</li>
 * <li>Required you to have a panel named 'Detail' containing input fields</li>
 * <li>Configure properties in XML followed:
 * <br><font color="blue"><code>&lt;Bean&gt;</code> : Name of control bean</font>
 * <br><font color="blue"><code>&lt;Logic&gt;/ListAllItemAfterBuildForm</code> : If this field is omitted or set to 0,
 *            the form will not be automatically search list of item in table when built.
 * <br><font color="blue"><code>&lt;Logic&gt;/KeyField </code>: String delimeted by commas ',' of
 *              all fields which will join to primary key for retrieving data</font>
 * <br><font color="blue"><code>&lt;Logic&gt;/Insert/DisableField</code>, <code>&lt;Logic&gt;/Update/DisableField</code> :
 *              String delimeted by commas ',' of all fields which will be disabled on ADDING/UPDATING state.</font>
 * <br><font color="blue">&lt;Logic&gt;/Insert/RetrieveField, &lt;Logic&gt;/Update/RetrieveField</font> : child nodes
 *              mapping field names to values which will be return from ADD/EDiT commands
 *              <br> If this field is omited, the form will not update any from parameter pass from
 *                    the server.
 * <li>
 * You can add other property as below
 * <br><font color="blue"><code>&lt;Logic&gt;/MandatoryCombo </code> : String delimeted by commas ',' of
              all control names which belong <code>JXCombo</code> class.
              <br>This property guide the form, not allow to user leave in blank selection items set
              regardless existing mandatory in lower layer controller.</li>
 * </ul>
 * @see JXFrame
 * @see PanelControlButton
 * @see VectorTable
 */
abstract public class AbstractSimpleListForm
		extends JXFrame
		implements ControlButtonListener {

	protected VectorTable tblItemList;
	protected PanelControlButton pnlButton;
	protected Container pnlDetail;

	public AbstractSimpleListForm() {
	}

	/**
	 * Build form programmatically
	 * @throws Exception
	 */
	public void jbInit() throws Exception {
		buildForm();
		// Specify table
		tblItemList = (VectorTable) formData.getControl("ItemList");
		if (tblItemList == null)
			throw new Exception(
					"The form should define a Table named 'ItemList' for store item list");
		// Specify control button panel
		pnlButton = (PanelControlButton) formData.getLayout("ControlButton");
		if (pnlButton == null)
			throw new Exception(
					"The form should define a PanelControlButton named 'ControlButton' for controlling form");

		// Specify detail form
		pnlDetail = formData.getLayout("Detail");
		if (pnlDetail == null)
			throw new Exception(
					"The form should define a Panel named 'Detail' contain input controls for item detail data");

		// Listen to detail menu button
		pnlButton.setNormalState();
		// Starts the form in the normal state: fields disabled, table enabled, detail filled from
		// the current selection.
		onChangeAction(PanelControlButton.ACTION_NORMAL, PanelControlButton.ACTION_NORMAL);
		tblItemList.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// A double click on an enabled table acts as pressing the modify button; while the
				// table is disabled during editing, double clicks do nothing.
				if (e.getClickCount() > 1 && tblItemList.isEnabled()) {
					pnlButton.btnModify.doClick();
				}
			}
		});
		// Add list selection listener
		tblItemList.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Skips intermediate events while a selection drag is still adjusting, so the
				// detail is loaded once per final selection.
				if (e.getValueIsAdjusting()) return;
				try {
					fillDetailValue();
				} catch (Exception ex) {
					ex.printStackTrace();
					MessageBox.showMessageDialog(AbstractSimpleListForm.this, ex, Global.APP_NAME,
							JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		// Listing only runs when the node exists and its value is not "0"; an absent node means no
		// automatic search.
		if (this.getConfig().getChildIgnoreCase("Logic.ListAllItemAfterBuildForm") != null
				&&
				!"0".equals(this.getConfig().getStringIgnoreCase("Logic.ListAllItemAfterBuildForm", "1"))) {
			// Set default in combo
			this.removeNullValue();
			// The blank row is removed before it is added so a combo never holds two blank rows.
			this.addNullValue();
			this.search();
		}
	}

	/**
	 * Filling data to detail control
	 * @throws Exception
	 */
	protected void fillDetailValue() throws Exception {
		int iSelected = tblItemList.getSelectedRow();
		if (iSelected < 0) {
			clearDetailValue();
			return;
		}
		Vector vtRowData = tblItemList.getRow(iSelected);
		formData.loadFieldValue(vtRowData);
	}

	/**
	 * Clear value on each detail control component
	 * @throws Exception
	 */
	protected void clearDetailValue() throws Exception {
		formData.clearFieldValue();
	}

	/**
	 * Fill default value into the controls
	 * @throws Exception
	 */
	protected void fillDefaultValue() throws Exception {
		formData.loadFieldDefaultValue();
	}

	/**
	 * Check necessary context for changing action button
	 * @param iOldAction action before change
	 * @param iNewAction action after changing
	 * @return true/false is valid for changing or not
	 */
	public boolean validateInput(int iOldAction, int iNewAction) {
		// Leaving the normal state for actions 9, 2 or 3 needs a selected row; confirming with 6
		// from actions 1, 9 or 2 runs the field validation. Every other pair is allowed.
		if (iOldAction == PanelControlButton.ACTION_NORMAL &&
				(iNewAction == PanelControlButton.ACTION_ADD_COPY ||
				 iNewAction == PanelControlButton.ACTION_MODIFY ||
				 iNewAction == PanelControlButton.ACTION_REMOVE)) {
			// Check for having selected item
			if (tblItemList.getSelectedRow() < 0) return false;
		} else
		if ((iOldAction == PanelControlButton.ACTION_ADD ||
			 iOldAction == PanelControlButton.ACTION_ADD_COPY ||
			 iOldAction == PanelControlButton.ACTION_MODIFY) &&
			iNewAction == PanelControlButton.ACTION_CONFIRM) {
			// User has data on form
			return this.validateInput();
		}
		return true;
	}

	/**
	 * Change action proceduce
	 * @param iOldAction action before change
	 * @param iNewAction action after changing
	 */
	public void onChangeAction(int iOldAction, int iNewAction) {
		try {
			// Action 0 is the normal state; actions 1, 9, 2 and 4 enable the detail fields and
			// lock the table.
			if (iNewAction == PanelControlButton.ACTION_NORMAL) {
				// Add blank row in mandatory combo list
				this.removeNullValue();
				this.addNullValue();
				this.formData.setFieldEnabled(false);
				this.tblItemList.setEnabled(true);
				this.tblItemList.requestFocus();
				fillDetailValue();
			} else if (iNewAction == PanelControlButton.ACTION_ADD ||
					   iNewAction == PanelControlButton.ACTION_ADD_COPY ||
					   iNewAction == PanelControlButton.ACTION_MODIFY ||
					   iNewAction == PanelControlButton.ACTION_SEARCH) {
				// Disable key field
				if (iNewAction == PanelControlButton.ACTION_SEARCH) {
					this.formData.setFieldEnabled(true);
				} else if (iNewAction == PanelControlButton.ACTION_MODIFY){
					// Action 2 keeps the Update disable list off; actions 1 and 9 use the Insert
					// list instead.
					this.formData.setFieldEnabledExclude(true,
							StringUtil.toStringArray(
							this.getConfig().getStringIgnoreCase("Logic.Update.DisableField")));
					// The row's values are what modify() compares the changed fields with
					backup();
				} else {
					this.formData.setFieldEnabledExclude(true,
							StringUtil.toStringArray(
							this.getConfig().getStringIgnoreCase("Logic.Insert.DisableField")));
				}
				this.tblItemList.setEnabled(false);
				pnlDetail.transferFocus();
				// Action 4 keeps the blank combo row so a mandatory combo may stay empty as a
				// search condition; the other editing actions remove it.
				if (iNewAction != PanelControlButton.ACTION_SEARCH) {
					// Disable blank row
					this.removeNullValue();
				}
				// Fill default value
				if (iNewAction == PanelControlButton.ACTION_ADD) {
					fillDefaultValue();
				} else
				if (iNewAction == PanelControlButton.ACTION_SEARCH) { // Search
					// clear all value in detail region
					clearDetailValue();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			MessageBox.showMessageDialog(this, ex, Global.APP_NAME, JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * This method will be overriden to assign a row of data (render), its value
	 * will be drawed in table. This method is used in two cases:
	 * <ul>
	 * <li>Case ADD: the data is added, this method will receive one empty row of result and
	 *               DDTP's request and response. Depend on the logic, user will decide
	 *               which fields in request and/or response will be put in result object.
	 * <li>Case MODIFY: the data was modified, this method will receive one modified row of result and
	 *                  DDTP's request and response. Depend on the logic, user will decide
	 *                  which fields in request and/or response will be put in result object.
	 * </ul>
	 *
	 * @param vtRowData Vector An empty or modified row of result
	 * @param request The DDTP request object
	 * @param response The DDTP response object
	 * @throws Exception
	 */
	protected void fillRowData(Vector vtRowData, DDTP request, DDTP response) throws Exception {
		// Create default procedure
		formData.storeFieldValue(vtRowData);
	}

	/**
	 * Prepare request object which used to send to server.
	 * By default, the system will store all fields on screen to a ddtp object,
	 * you can override this method to custom for special cases.
	 * @return the DDTP request object
	 */
	public DDTP prepareAddRequest() throws Exception {
		DDTP request = new DDTP();
		// Create default procedure
		formData.storeFieldValue(request);
		return request;
	}

	/**
	 * Update the code after adding a new item, this method will add a new row
	 * to end of table and change selection to this row
	 * @param request the DDTP request object
	 * @param response the DDTP response object
	 * @throws Exception
	 */
	public void updateUIAfterAdd(DDTP request, DDTP response) throws Exception {
		// Append to list
		Vector vtRowData = new Vector();
		fillRowData(vtRowData, request, response);
		tblItemList.addRow(vtRowData);
		// The new row is appended last, so selecting the last index selects it.
		tblItemList.changeSelectedRow(tblItemList.getRowCount() - 1);
	}

	/**
	 * Add new item
	 * @return true if this process is successful and vice versa
	 */
	public boolean add() {
		try {
			DDTP request = this.prepareAddRequest();
			// The bean name comes from the Bean config node and the command is always "insert".
			DDTP response = this.getTransmitter().sendRequest(
					this.getConfig().getStringIgnoreCase("Bean"), "insert", request);
			DictionaryNode nd = this.getConfig().getChildIgnoreCase("Logic.Insert.RetrieveField");
			if (nd != null) {
				// Values returned by the server are copied into the form before the row is built,
				// so fillRowData sees them.
				updateFieldList(nd, response);
			}
			updateUIAfterAdd(request, response);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			MessageBox.showMessageDialog(this, e, Global.APP_NAME, JOptionPane.ERROR_MESSAGE);
			pnlDetail.transferFocus();
			return false;
		}
	}

	/**
	 * Prepare request object which used to send to server.
	 * By default, the system will store all changed fields on screen to a ddtp object,
	 * you can override this method to custom for special cases. Remember: always
	 * keep at least one primary key when you create the request, depend on that, the server
	 * bean knows which row in database will be affected. If this is ommited, the ERROR will be occurred
	 *
	 * @return The DDTP request object
	 */
	public DDTP prepareModifyRequest() throws Exception {
		DDTP request = new DDTP();
		// Create default procedure
		formData.storeChangedFieldValue(request);
		// Add primary key
		formData.storeFieldValue(request,
								 StringUtil.toStringArray(
				getConfig().getStringIgnoreCase("Logic.KeyField")));
		return request;
	}

	/**
	 * Update UI after modification, by default, the system will retrieve additional
	 * information from the response object and update data into its table
	 * @param request the DDTP request object
	 * @param response the DDTP response object
	 * @param vtSelected the modified row
	 * @throws Exception
	 */
	public void updateUIAfterModify(DDTP request, DDTP response, Vector vtSelected) throws Exception {
		// Update data
		fillRowData(vtSelected, request, response);
		// The row is looked up in the filtered data; if a filter hides it no update event is
		// fired.
		int iSelected = tblItemList.getFilteredData().indexOf(vtSelected);
		if (iSelected >= 0) {
			((VectorModel)tblItemList.getModel()).fireTableRowsUpdated(iSelected, iSelected);
		}
	}

	/**
	 * Modify selected item
	 * @return true if this process is successful and vice versa
	 */
	public boolean modify() {
		try {
			int iSelected = tblItemList.getSelectedRow();
			// Returns false with no request sent when no row is selected.
			if (iSelected < 0) return false;
			// Get the selected row
			Vector vtSelected = tblItemList.getRow(iSelected);

			DDTP request = this.prepareModifyRequest();
			// Send modify request
			DDTP response = this.getTransmitter().sendRequest(
					this.getConfig().getStringIgnoreCase("Bean"), "update", request);
			DictionaryNode nd = this.getConfig().getChildIgnoreCase("Logic.Update.RetrieveField");
			if (nd != null) {
				updateFieldList(nd, response);
			}
			updateUIAfterModify(request, response, vtSelected);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			MessageBox.showMessageDialog(this, e, Global.APP_NAME, JOptionPane.ERROR_MESSAGE);
			pnlDetail.transferFocus();
			return false;
		}
	}

	/**
	 * Prepare request object which used to send to server for removing a row in table.
	 * By default, the system will store the key fields on screen to a ddtp object,
	 * you can override this method to custom for special cases. Remember: always
	 * keep at least one primary key when you create the request, depend on that, the server
	 * bean knows which row in database will be affected. If this is ommited, the ERROR will be occurred
	 * @return the DDTP request object
	 * @throws Exception
	 */
	public DDTP prepareRemoveRequest() throws Exception {
		DDTP request = new DDTP();
		// Create default procedure
		formData.storeFieldValue(request,
								 StringUtil.toStringArray(
				this.getConfig().getStringIgnoreCase("Logic.KeyField")));
		return request;
	}

	/**
	 * Update the code after removing one row in table.
	 * By default, the system will delete the selected row from the table.
	 * @param request the DDTP request object
	 * @param response the DDTP response object
	 * @param vtSelected a selected row for removing
	 * @throws Exception
	 */
	public void updateUIAfterRemove(DDTP request, DDTP response, Vector vtSelected) throws Exception {
		// Delete selected row
		tblItemList.deleteRow(vtSelected);
	}

	/**
	 * Remove selected item
	 * @return true if this process is successful and vice versa
	 */
	public boolean remove() {
		try {
			// The selected rows are copied before any delete so the loop is not disturbed by rows
			// leaving the table.
			Vector vtSelectedData = tblItemList.getRowData(tblItemList.getSelectedRows());
			int iSelected = tblItemList.getSelectedRow();
			Vector vtSelected;
			for (int iSelectedIndex = 0; iSelectedIndex < vtSelectedData.size();
					 iSelectedIndex++) {
				vtSelected = (Vector)vtSelectedData.elementAt(iSelectedIndex);
				// The request is built from the key fields on screen, not from vtSelected.
				DDTP request = this.prepareRemoveRequest();

				DDTP response = this.getTransmitter().sendRequest(
					this.getConfig().getStringIgnoreCase("Bean"), "delete", request);
				updateUIAfterRemove(request, response, vtSelected);
			}
			// Change row selection
			if (tblItemList.getRowCount() > 0) {
				// Keeps the old selection index when it is still in range, else selects the last
				// row; e.g. with 5 rows and index 4 removed, 4 rows remain and row 3 is selected.
				if (iSelected < 0 || iSelected >= tblItemList.getRowCount()) {
					iSelected = tblItemList.getRowCount() - 1;
				}
				tblItemList.changeSelectedRow(iSelected);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			MessageBox.showMessageDialog(this, e, Global.APP_NAME, JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	/**
	 * Prepare data to search.
	 * By default, the system will store all fields on screen to a ddtp object,
	 * you can override this method to custom for special cases.
	 * @return the DDTP request object
	 * @throws Exception
	 */
	public DDTP prepareSearchRequest() throws Exception {
		DDTP request = new DDTP();
		// Create default procedure
		formData.storeFieldValue(request);
		return request;
	}

	/**
	 * Update data to table after retrieving data from server
	 * @param request the DDTP request object
	 * @param response the DDTP response object
	 * @throws Exception
	 */
	public void updateUIAfterSearch(DDTP request, DDTP response)
			throws Exception {
		Vector vtResult = (Vector) response.getReturn();
		// The selection index is read before setData replaces the rows.
		int iSelected = tblItemList.getSelectedRow();
		tblItemList.setData(vtResult);
		// Change row selection
		if (tblItemList.getRowCount() > 0) {
			// An index out of range after the new data falls back to the first row.
			if (iSelected < 0 || iSelected >= tblItemList.getRowCount()) {
				iSelected = 0;
			}
			tblItemList.changeSelectedRow(iSelected);
		}
	}

	/**
	 * Search for data from beaner
	 * @return true if this process is successful and vice versa
	 */
	public boolean search() {
		try {
			DDTP request = this.prepareSearchRequest();
			DDTP response = this.getTransmitter().sendRequest(
					this.getConfig().getStringIgnoreCase("Bean"), "query", request);
			updateUIAfterSearch(request, response);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			MessageBox.showMessageDialog(this, e, Global.APP_NAME, JOptionPane.ERROR_MESSAGE);
			return false;
		}
	}

	/**
	 * Handle when user closing this form
	 */
	public void onClosing() {
		if (pnlButton.exit())
			exit();
	}

	/********
	 * Others
	 */
	private void updateFieldList(DictionaryNode nd, Map map) throws Exception {
		// Each child node maps a form field name to a key in the response map; the form field
		// receives the value stored under that key.
		Vector vt = nd.getChildList();
		for (int iIndex = 0; iIndex < vt.size(); iIndex++) {
			nd = (DictionaryNode)vt.elementAt(iIndex);
			formData.setFieldValue(nd.mstrName, map.get(nd.getValue()));
		}

	}

	private void addNullValue() throws Exception {
		String str = this.getConfig().getStringIgnoreCase("Logic.MandatoryCombo");
		// A missing or empty MandatoryCombo list means no combo gets a blank row.
		if (str == null || str.equals("")) return;
		Vector vt = StringUtil.toStringVector(str);
		for (int iIndex = 0; iIndex < vt.size(); iIndex++) {
			String strName = (String)vt.elementAt(iIndex);
			Component cmp = this.formData.getControl(strName);
			// Any listed name that is not a JXCombo stops the whole call with an exception; combos
			// earlier in the list have already received their blank row.
			if (!(cmp instanceof JXCombo)) {
				throw new Exception("Control '" + strName +
						"' is not a combobox, can not be listed in MandatoryCombo list");
			}
			((JXCombo)cmp).getPopupTable().insertRow(0);
			((JXCombo)cmp).setSelectedIndex(0);
		}
	}

	private void removeNullValue() throws Exception {
		String str = this.getConfig().getStringIgnoreCase("Logic.MandatoryCombo");
		if (str == null || str.equals("")) return;
		Vector vt = StringUtil.toStringVector(str);
		for (int iIndex = 0; iIndex < vt.size(); iIndex++) {
			String strName = (String)vt.elementAt(iIndex);
			Component cmp = this.formData.getControl(strName);
			if (!(cmp instanceof JXCombo)) {
				throw new Exception("Control '" + strName +
						"' is not a combobox, can not be listed in MandatoryCombo list");
			}
			// Every row whose value column holds an empty string is removed, not only the first.
			clearBlankItem(((JXCombo)cmp).getPopupTable());
		}
	}

	/**
	 * Remove blank item
	 */
	public static void clearBlankItem(VectorTable tbl) {
		int iValueIndex = tbl.getValueIndex();
		// The row count is read again on each pass because rows are deleted inside the loop.
		for (int iIndex = 0; iIndex < tbl.getRowCount(); iIndex++) {
			if (tbl.getRow(iIndex).elementAt(iValueIndex).equals("")) {
				// The index is stepped back after a delete so the row that moved into this place
				// is checked too.
				tbl.deleteRow(iIndex--);
			}
		}
	}
}
