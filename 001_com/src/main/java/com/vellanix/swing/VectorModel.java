package com.vellanix.swing;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * The model of a VectorTable. mvtData holds every row, each a Vector indexed by model index;
 * mvtFilteredData holds the same row objects that pass the table's filter, in the shown order.
 */
public class VectorModel extends AbstractTableModel {
	Vector mvtData = new Vector();
	Vector mvtFilteredData = new Vector();
	/**
	 * The model's column count. A row may hold fewer or more cells than this.
	 */
	int miRowSize;

	VectorModel(int iRowSize) {
		miRowSize = iRowSize;
	}

	public int getRowCount() {
		// Counts the shown rows only, so a table row index is an index into mvtFilteredData.
		return mvtFilteredData.size();
	}

	public int getColumnCount() {
		return miRowSize;
	}

	/**
	 * A cell past the end of a short row reads as null
	 */
	public Object getValueAt(int iRow, int iColumn) {
		Vector vtRow = (Vector) mvtFilteredData.elementAt(iRow);
		return iColumn < vtRow.size() ? vtRow.elementAt(iColumn) : null;
	}

	public void setValueAt(Object objValue, int iRow, int iColumn) {
		Vector vtRow = (Vector) mvtFilteredData.elementAt(iRow);
		// Pads a short row with empty strings up to the column. For example, setting column 4 of a
		// 2-cell row adds cells 2 and 3 as "" first. The row object is shared with mvtData, so the
		// change shows there too.
		while (vtRow.size() <= iColumn)
			vtRow.addElement("");
		vtRow.setElementAt(objValue, iColumn);
		fireTableCellUpdated(iRow, iColumn);
	}
}
