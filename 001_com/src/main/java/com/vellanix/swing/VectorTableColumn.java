package com.vellanix.swing;

import java.text.Format;

import javax.swing.JComponent;
import javax.swing.table.TableColumn;

/**
 * A column of a VectorTable: its name (the dictionary key of its header), alignment, header sort,
 * and how its cells are edited and shown.
 */
public class VectorTableColumn extends TableColumn {
	/**
	 * Empty until set. Lookups by name ignore case.
	 */
	private String mstrName = "";
	private int miAlignment = VectorTable.ALIGN_LEFT;
	/**
	 * A header click sorts by this column unless this is turned off.
	 */
	private boolean mbHeaderSort = true;
	/**
	 * Set by VectorTable. Columns are read-only unless addColumn says otherwise.
	 */
	boolean mbEditable = false;
	Format mfmt = null;
	/**
	 * A button editor makes the cells draw as check boxes. A ControlableValue editor gives the
	 * shown text.
	 */
	JComponent mcmpEditor = null;

	public VectorTableColumn(int iModelIndex) {
		super(iModelIndex);
	}

	public void setName(String strName) {
		mstrName = strName;
	}

	public String getName() {
		return mstrName;
	}

	public void setAlignment(int iAlignment) {
		miAlignment = iAlignment;
	}

	public int getAlignment() {
		return miAlignment;
	}

	/**
	 * Whether a click on the header sorts the rows by this column
	 */
	public void setHeaderSort(boolean bHeaderSort) {
		mbHeaderSort = bHeaderSort;
	}

	public boolean getHeaderSort() {
		return mbHeaderSort;
	}

	/**
	 * The component that edits this column's cells, or null for a plain text field
	 */
	public JComponent getEditorComponent() {
		return mcmpEditor;
	}
}
