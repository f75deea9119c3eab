package com.vellanix.swing;

import com.vellanix.util.Global;
import com.vellanix.util.NumberUtil;
import com.vellanix.util.StringUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.PrintWriter;
import java.text.Format;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.AbstractCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.text.JTextComponent;

/**
 * A table over rows held as Vectors. A column reads the cell at its model index in each row; the
 * view shows the rows that pass the filter, sorted by a header click. Its value is its data.
 */
public class VectorTable extends JTable implements ControlableValue {
	public static final int ALIGN_LEFT = SwingConstants.LEFT;
	public static final int ALIGN_RIGHT = SwingConstants.RIGHT;
	public static final int ALIGN_CENTER = SwingConstants.CENTER;

	private VectorModel mmdlData;
	// {Integer model index, String value} pairs a row must match to be shown
	private Vector mvtFilter = new Vector();
	private Vector mvtHiddenColumn = new Vector();
	private int miDisplayIndex = 0;
	private int miValueIndex = 0;
	private int miSortIndex = -1;
	private boolean mbSortAscending = true;
	private boolean mbAllowDelete = false;
	private boolean mbAllowExport = false;
	private boolean mbAllowFilter = false;
	private boolean mbAllowHideColumn = false;
	private boolean mbAllowInsert = false;
	private CellRenderer mrenderer = new CellRenderer();
	private CellEditor meditor = new CellEditor();

	public VectorTable() {
		this(1);
	}

	/**
	 * @param iRowSize the number of cells of a new row
	 */
	public VectorTable(int iRowSize) {
		super();
		mmdlData = new VectorModel(iRowSize);
		// Columns come only from addColumn. Columns built from the model would not be
		// VectorTableColumns, and getColumn(int) casts every column to one.
		setAutoCreateColumnsFromModel(false);
		setModel(mmdlData);
		// Stores the edit when focus leaves the table instead of leaving the cell open.
		putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		getTableHeader().addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON1)
					onHeaderClicked(e);
			}
		});
		// A popup trigger comes on press on some platforms and on release on others, so both are
		// checked.
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				showPopupMenu(e);
			}

			public void mouseReleased(MouseEvent e) {
				showPopupMenu(e);
			}
		});
	}

	// ######## Rows ########

	public int getRowSize() {
		return mmdlData.miRowSize;
	}

	public void setRowSize(int iRowSize) {
		// Sets only the reported column count and the size of new rows. Existing rows are not
		// padded.
		mmdlData.miRowSize = iRowSize;
	}

	/**
	 * Every row, the filtered ones included
	 */
	public Vector getData() {
		return mmdlData.mvtData;
	}

	/**
	 * The rows shown, in the shown order; a view row index reads this vector
	 */
	public Vector getFilteredData() {
		return mmdlData.mvtFilteredData;
	}

	/**
	 * Replaces the rows (the vector itself is kept, not copied) and drops the filter and the sort.
	 */
	public void setData(Vector vtData) {
		// Drops an open edit unsaved, so it is not written into a row of the new data.
		removeEditor();
		// Null becomes an empty vector, so the rest of the class never meets null data.
		mmdlData.mvtData = vtData == null ? new Vector() : vtData;
		mvtFilter.removeAllElements();
		// The sort is forgotten, so the next header click sorts ascending.
		miSortIndex = -1;
		applyFilter();
	}

	public Vector getRow(int iRow) {
		return (Vector) mmdlData.mvtFilteredData.elementAt(iRow);
	}

	public Vector getRowData(int[] iRows) {
		Vector vtReturn = new Vector();
		for (int iIndex = 0; iIndex < iRows.length; iIndex++)
			vtReturn.addElement(getRow(iRows[iIndex]));
		return vtReturn;
	}

	public void addRow(Vector vtRow) {
		insertRow(getRowCount(), vtRow);
	}

	/**
	 * Inserts a row of getRowSize() empty strings before the shown row iIndex
	 */
	public void insertRow(int iIndex) {
		Vector vtRow = new Vector();
		for (int iColumn = 0; iColumn < getRowSize(); iColumn++)
			vtRow.addElement("");
		insertRow(iIndex, vtRow);
	}

	/**
	 * Inserts before the shown row iIndex (in the data too, before that row), or last.
	 */
	public void insertRow(int iIndex, Vector vtRow) {
		Vector vtFiltered = mmdlData.mvtFilteredData;
		Vector vtData = mmdlData.mvtData;
		// Finds, by identity, where the shown row now at iIndex sits in the data. For example, if
		// the shown rows are data rows 0, 3 and 5, inserting at shown index 1 goes before data row
		// 3. At or past the end the row is appended.
		int iDataIndex = iIndex < vtFiltered.size() ? indexOfRow(vtData, vtFiltered.elementAt(iIndex)) : -1;
		vtData.insertElementAt(vtRow, iDataIndex < 0 ? vtData.size() : iDataIndex);
		// The new row is shown even if it does not match the filter, until the filter is applied
		// again.
		vtFiltered.insertElementAt(vtRow, iIndex);
		mmdlData.fireTableRowsInserted(iIndex, iIndex);
	}

	public void deleteRow(int iIndex) {
		// Read before removal, to find the same object in the data.
		Object objRow = mmdlData.mvtFilteredData.elementAt(iIndex);
		if (isEditing())
			removeEditor();
		mmdlData.mvtFilteredData.removeElementAt(iIndex);
		int iDataIndex = indexOfRow(mmdlData.mvtData, objRow);
		if (iDataIndex >= 0)
			mmdlData.mvtData.removeElementAt(iDataIndex);
		mmdlData.fireTableRowsDeleted(iIndex, iIndex);
	}

	/**
	 * Deletes this very row object, shown or filtered out
	 */
	public void deleteRow(Vector vtRow) {
		int iIndex = indexOfRow(mmdlData.mvtFilteredData, vtRow);
		if (iIndex >= 0) {
			deleteRow(iIndex);
		} else {
			// A filtered-out row leaves only the data. No event is fired, since no shown row
			// changes.
			iIndex = indexOfRow(mmdlData.mvtData, vtRow);
			if (iIndex >= 0)
				mmdlData.mvtData.removeElementAt(iIndex);
		}
	}

	/**
	 * Sets one cell of every row, the filtered ones included
	 */
	public void setAllValueEx(int iModelIndex, Object objValue) {
		Vector vtData = mmdlData.mvtData;
		for (int iIndex = 0; iIndex < vtData.size(); iIndex++) {
			Vector vtRow = (Vector) vtData.elementAt(iIndex);
			while (vtRow.size() <= iModelIndex)
				vtRow.addElement("");
			vtRow.setElementAt(objValue, iModelIndex);
		}
		// Reports only the shown rows, and nothing when none are shown.
		if (getRowCount() > 0)
			mmdlData.fireTableRowsUpdated(0, getRowCount() - 1);
	}

	public void changeSelectedRow(int iRow) {
		setRowSelectionInterval(iRow, iRow);
		scrollRectToVisible(getCellRect(iRow, 0, true));
	}

	// The index of this very object, not of an equal row
	private static int indexOfRow(Vector vt, Object objRow) {
		for (int iIndex = 0; iIndex < vt.size(); iIndex++)
			if (vt.elementAt(iIndex) == objRow)
				return iIndex;
		return -1;
	}

	// ######## Filter and sort ########

	/**
	 * Shows only the rows whose cell at iModelIndex reads as objValue (null as empty); each call
	 * narrows the rows further.
	 */
	public void filter(int iModelIndex, Object objValue) {
		removeEditor();
		// The value is kept as text, null as "", and compared with the cell's text. Filters add
		// up, so a row must match every one.
		mvtFilter.addElement(new Object[] {Integer.valueOf(iModelIndex), StringUtil.nvl(objValue, "")});
		applyFilter();
	}

	/**
	 * Drops the filter and shows the hidden columns again
	 */
	public void showAll() {
		// Hidden columns come back at the end of the column order, not where they were.
		for (int iIndex = 0; iIndex < mvtHiddenColumn.size(); iIndex++)
			addColumn((TableColumn) mvtHiddenColumn.elementAt(iIndex));
		mvtHiddenColumn.removeAllElements();
		// Refilters only when a filter was set, since refiltering fires a data change that clears
		// the selection.
		if (mvtFilter.size() > 0) {
			mvtFilter.removeAllElements();
			applyFilter();
		}
	}

	private void applyFilter() {
		Vector vtFiltered = new Vector();
		Vector vtData = mmdlData.mvtData;
		for (int iIndex = 0; iIndex < vtData.size(); iIndex++) {
			Vector vtRow = (Vector) vtData.elementAt(iIndex);
			boolean bMatch = true;
			for (int iFilter = 0; iFilter < mvtFilter.size() && bMatch; iFilter++) {
				Object[] obj = (Object[]) mvtFilter.elementAt(iFilter);
				int iModelIndex = ((Integer) obj[0]).intValue();
				// A cell past the end of a short row reads as "", so a filter on "" matches it.
				bMatch = obj[1].equals(StringUtil.nvl(iModelIndex < vtRow.size() ? vtRow.elementAt(iModelIndex) : null, ""));
			}
			if (bMatch)
				vtFiltered.addElement(vtRow);
		}
		// A new vector each time, so a vector taken earlier from getFilteredData is no longer the
		// shown one.
		mmdlData.mvtFilteredData = vtFiltered;
		mmdlData.fireTableDataChanged();
	}

	/**
	 * Sorts the rows by the clicked column when it allows a header sort; a second click on the same
	 * column reverses the order. Nothing happens while the table is disabled.
	 */
	protected void onHeaderClicked(MouseEvent evt) {
		// A view index, or -1 when the click is past the last column.
		int iColumn = getColumnModel().getColumnIndexAtX(evt.getX());
		if (!isEnabled() || iColumn < 0 || !getColumn(iColumn).getHeaderSort())
			return;
		int iModelIndex = getColumn(iColumn).getModelIndex();
		// For example, A sorts ascending, A again descending, then B ascending.
		mbSortAscending = iModelIndex == miSortIndex ? !mbSortAscending : true;
		miSortIndex = iModelIndex;
		sort(iModelIndex, mbSortAscending);
	}

	private void sort(final int iModelIndex, final boolean bAscending) {
		removeEditor();
		// The selection is kept as row objects, since the sort moves the view indexes.
		Vector vtSelected = getRowData(getSelectedRows());
		// The whole data is sorted, so rows hidden by the filter are in order when it is dropped.
		// Collections.sort is stable, so equal cells keep their previous order.
		Collections.sort(mmdlData.mvtData, new Comparator() {
			public int compare(Object obj1, Object obj2) {
				int iResult = compareCell(cell((Vector) obj1, iModelIndex), cell((Vector) obj2, iModelIndex));
				return bAscending ? iResult : -iResult;
			}
		});
		applyFilter();
		for (int iIndex = 0; iIndex < vtSelected.size(); iIndex++) {
			// Reselects each row where it now is, found by identity. A row not found is skipped.
			int iRow = indexOfRow(mmdlData.mvtFilteredData, vtSelected.elementAt(iIndex));
			if (iRow >= 0)
				addRowSelectionInterval(iRow, iRow);
		}
	}

	private static Object cell(Vector vtRow, int iIndex) {
		return iIndex < vtRow.size() ? vtRow.elementAt(iIndex) : null;
	}

	// Numbers compare by value, other cells by their text; null reads as empty
	private static int compareCell(Object obj1, Object obj2) {
		String str1 = StringUtil.nvl(obj1, "");
		String str2 = StringUtil.nvl(obj2, "");
		// Two numbers compare by value, so "9" comes before "10", where text order would put "10"
		// first. If either cell is not a number, both compare as text.
		if (NumberUtil.isNumber(str1) && NumberUtil.isNumber(str2))
			return Double.compare(NumberUtil.toNumber(str1), NumberUtil.toNumber(str2));
		return str1.compareTo(str2);
	}

	// ######## Columns ########

	/**
	 * Adds a column showing the cell at iModelIndex of each row
	 */
	public void addColumn(String strHeader, int iModelIndex, boolean bEditable, Format fmt) {
		// The name stays "" until setName. getColumn(String) looks up columns by that name, not by
		// the header.
		VectorTableColumn col = new VectorTableColumn(iModelIndex);
		col.setHeaderValue(strHeader);
		col.mbEditable = bEditable;
		col.mfmt = fmt;
		addColumn(col);
	}

	public void removeAllColumn() {
		removeEditor();
		// Hidden columns are forgotten too, so showAll will not bring them back.
		while (getColumnCount() > 0)
			removeColumn(getColumnModel().getColumn(0));
		mvtHiddenColumn.removeAllElements();
	}

	/**
	 * The column at view index iIndex
	 */
	public VectorTableColumn getColumn(int iIndex) {
		return (VectorTableColumn) getColumnModel().getColumn(iIndex);
	}

	/**
	 * The column with this name (ignoring case), hidden or not; null if none
	 */
	public VectorTableColumn getColumn(String strName) {
		Vector vt = getAllColumn();
		for (int iIndex = 0; iIndex < vt.size(); iIndex++)
			if (((VectorTableColumn) vt.elementAt(iIndex)).getName().equalsIgnoreCase(strName))
				return (VectorTableColumn) vt.elementAt(iIndex);
		return null;
	}

	/**
	 * The column of model index iModelIndex, hidden or not; null if none
	 */
	public VectorTableColumn getColumnEx(int iModelIndex) {
		Vector vt = getAllColumn();
		for (int iIndex = 0; iIndex < vt.size(); iIndex++)
			if (((VectorTableColumn) vt.elementAt(iIndex)).getModelIndex() == iModelIndex)
				return (VectorTableColumn) vt.elementAt(iIndex);
		return null;
	}

	private Vector getAllColumn() {
		// Hidden columns come first, so a lookup that matches a hidden column and a shown one
		// returns the hidden one.
		Vector vt = new Vector(mvtHiddenColumn);
		for (int iIndex = 0; iIndex < getColumnCount(); iIndex++)
			vt.addElement(getColumnModel().getColumn(iIndex));
		return vt;
	}

	/**
	 * Sets the header text of the column of model index iModelIndex
	 */
	public void setColumnNameEx(String strHeader, int iModelIndex) {
		VectorTableColumn col = getColumnEx(iModelIndex);
		if (col != null) {
			col.setHeaderValue(strHeader);
			getTableHeader().repaint();
		}
	}

	public String getColumnNameEx(int iModelIndex) {
		VectorTableColumn col = getColumnEx(iModelIndex);
		return col == null ? "" : StringUtil.nvl(col.getHeaderValue(), "");
	}

	/**
	 * The component that edits the cells of the column of model index iModelIndex
	 */
	public void setColumnEditorEx(JComponent cmp, int iModelIndex) {
		VectorTableColumn col = getColumnEx(iModelIndex);
		if (col != null)
			col.mcmpEditor = cmp;
	}

	/**
	 * Selects the row and edits its cell of model index iModelIndex
	 */
	public boolean editCellAtEx(int iRow, int iModelIndex) {
		// -1 when the column is hidden or absent, and then nothing is edited.
		int iColumn = convertColumnIndexToView(iModelIndex);
		if (iColumn < 0 || iRow < 0 || iRow >= getRowCount())
			return false;
		changeSelectedRow(iRow);
		boolean bEditing = editCellAt(iRow, iColumn);
		if (bEditing)
			getEditorComponent().requestFocus();
		return bEditing;
	}

	/**
	 * The column of the row that a combo shows
	 */
	public void setDisplayIndex(int iDisplayIndex) {
		miDisplayIndex = iDisplayIndex;
		// Grows the row size so new rows have this cell. The row size never shrinks here.
		if (iDisplayIndex >= getRowSize())
			setRowSize(iDisplayIndex + 1);
	}

	public int getDisplayIndex() {
		return miDisplayIndex;
	}

	/**
	 * The column of the row that is a combo's value
	 */
	public void setValueIndex(int iValueIndex) {
		miValueIndex = iValueIndex;
		if (iValueIndex >= getRowSize())
			setRowSize(iValueIndex + 1);
	}

	public int getValueIndex() {
		return miValueIndex;
	}

	// ######## What the user may do from the popup menu ########

	public void setAllowDelete(boolean bAllowDelete) {
		mbAllowDelete = bAllowDelete;
	}

	public void setAllowExport(boolean bAllowExport) {
		mbAllowExport = bAllowExport;
	}

	public void setAllowFilter(boolean bAllowFilter) {
		mbAllowFilter = bAllowFilter;
	}

	public void setAllowHideColumn(boolean bAllowHideColumn) {
		mbAllowHideColumn = bAllowHideColumn;
	}

	public void setAllowInsert(boolean bAllowInsert) {
		mbAllowInsert = bAllowInsert;
	}

	private void showPopupMenu(MouseEvent e) {
		if (!e.isPopupTrigger() || !isEnabled())
			return;
		// -1 when the click is below the last row or outside any column.
		int iRow = rowAtPoint(e.getPoint());
		int iColumn = columnAtPoint(e.getPoint());
		MenuHandler lsn = new MenuHandler(iRow, iColumn);
		JPopupMenu mnu = new JPopupMenu();
		if (mbAllowInsert)
			lsn.add(mnu, "Insert row");
		// Delete is offered only when rows are selected. It acts on the selection, not on the
		// clicked row.
		if (mbAllowDelete && getSelectedRowCount() > 0)
			lsn.add(mnu, "Delete rows");
		// Filtering needs a cell under the pointer.
		if (mbAllowFilter && iRow >= 0 && iColumn >= 0)
			lsn.add(mnu, "Filter by this value");
		if (mbAllowHideColumn && iColumn >= 0)
			lsn.add(mnu, "Hide column");
		// Offered only when a filter or a hidden column is there to undo.
		if ((mbAllowFilter || mbAllowHideColumn) && (mvtFilter.size() > 0 || mvtHiddenColumn.size() > 0))
			lsn.add(mnu, "Show all");
		if (mbAllowExport)
			lsn.add(mnu, "Export");
		// An empty menu is not shown.
		if (mnu.getComponentCount() > 0)
			mnu.show(this, e.getX(), e.getY());
	}

	private class MenuHandler implements ActionListener {
		private int miRow;
		private int miColumn;

		/**
		 * The cell under the pointer when the menu opened is the one the chosen item acts on.
		 */
		MenuHandler(int iRow, int iColumn) {
			miRow = iRow;
			miColumn = iColumn;
		}

		void add(JPopupMenu mnu, String strText) {
			JMenuItem mni = new JMenuItem(strText);
			mni.addActionListener(this);
			mnu.add(mni);
		}

		public void actionPerformed(ActionEvent e) {
			String str = e.getActionCommand();
			try {
				if (str.equals("Insert row")) {
					// A click below the rows appends a row.
					insertRow(miRow < 0 ? getRowCount() : miRow);
				} else if (str.equals("Delete rows")) {
					// Rows are collected as objects first, since each deletion shifts the view
					// indexes of the rows after it.
					Vector vt = getRowData(getSelectedRows());
					for (int iIndex = 0; iIndex < vt.size(); iIndex++)
						deleteRow((Vector) vt.elementAt(iIndex));
				} else if (str.equals("Filter by this value")) {
					// Filters on the cell's stored value, not on its shown text.
					filter(getColumn(miColumn).getModelIndex(), getValueAt(miRow, miColumn));
				} else if (str.equals("Hide column")) {
					removeEditor();
					TableColumn col = getColumnModel().getColumn(miColumn);
					// The hidden column is kept so that showAll and the column lookups still find
					// it.
					mvtHiddenColumn.addElement(col);
					removeColumn(col);
				} else if (str.equals("Show all")) {
					showAll();
				} else if (str.equals("Export")) {
					export();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				// Any failure of a menu action is shown to the user and does not propagate
				// further.
				MessageBox.showMessageDialog(VectorTable.this, ex, Global.APP_NAME, JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	// Writes the shown columns and rows to a CSV file the user picks
	private void export() throws Exception {
		JFileChooser dlg = new JFileChooser();
		if (dlg.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
			return;
		// Writes in Global.ENCODE and replaces an existing file.
		PrintWriter out = new PrintWriter(dlg.getSelectedFile(), Global.ENCODE);
		try {
			// Pass -1 writes the header line.
			for (int iRow = -1; iRow < getRowCount(); iRow++) {
				StringBuilder str = new StringBuilder();
				for (int iColumn = 0; iColumn < getColumnCount(); iColumn++) {
					Object obj = iRow < 0 ? getColumn(iColumn).getHeaderValue() : getValueAt(iRow, iColumn);
					// Every field is quoted, and quotes inside are doubled, so a"b is written as
					// "a""b". Only the shown columns are written, in view order, with their stored
					// values rather than formatted text.
					str.append(iColumn > 0 ? "," : "").append('"').append(StringUtil.replaceAll(StringUtil.nvl(obj, ""), "\"", "\"\"")).append('"');
				}
				out.println(str);
			}
		} finally {
			// The file is closed even when writing fails.
			out.close();
		}
	}

	// ######## Cells ########

	public boolean isCellEditable(int iRow, int iColumn) {
		// Editability belongs to the column. The row is not consulted.
		return getColumn(iColumn).mbEditable;
	}

	public TableCellRenderer getCellRenderer(int iRow, int iColumn) {
		// One renderer and one editor serve every cell.
		return mrenderer;
	}

	public TableCellEditor getCellEditor(int iRow, int iColumn) {
		return meditor;
	}

	/**
	 * The component that edits this one cell (view indexes), or null for the column's editor
	 */
	public JComponent getCellEditorComponent(int iRowIndex, int iColIndex) {
		// Subclasses may return a component for one cell. Here every cell uses its column's
		// editor.
		return null;
	}

	/**
	 * The component that draws this one cell (view indexes), or null for the table's own
	 */
	public JComponent getCellRendererComponent(int iRowIndex, int iColIndex) {
		return null;
	}

	/**
	 * Puts the cell's value into the component that edits it
	 */
	public void applyCellEditorComponent(JComponent cmp, int iRowIndex, int iColIndex) {
		setComponentValue(cmp, iRowIndex, iColIndex);
	}

	/**
	 * Puts the cell's value into the component that draws it, a label with the column's alignment
	 */
	public void applyCellRendererComponent(JComponent cmp, int iRowIndex, int iColIndex) {
		setComponentValue(cmp, iRowIndex, iColIndex);
		if (cmp instanceof JLabel)
			((JLabel) cmp).setHorizontalAlignment(getColumn(iColIndex).getAlignment());
	}

	// A ControlableValue takes the value, a button its check state, a label the shown text
	private void setComponentValue(JComponent cmp, int iRow, int iColumn) {
		// JTable maps the view column to the model index before reading the row.
		Object objValue = getValueAt(iRow, iColumn);
		// ControlableValue is tested first, so such a component takes the raw value even if it is
		// also a button or a text component.
		if (cmp instanceof ControlableValue)
			((ControlableValue) cmp).setValue(objValue);
		else if (cmp instanceof AbstractButton)
			((AbstractButton) cmp).setSelected(Boolean.valueOf(StringUtil.nvl(objValue, "")).booleanValue());
		else if (cmp instanceof JLabel)
			((JLabel) cmp).setText(getDisplayText(objValue, getColumn(iColumn)));
		else if (cmp instanceof JTextComponent)
			((JTextComponent) cmp).setText(StringUtil.nvl(objValue, ""));
	}

	// The editor's display value (a combo shows the text of a code), else the column's format
	private static String getDisplayText(Object objValue, VectorTableColumn col) {
		if (objValue == null)
			return "";
		// An editor that is a ControlableValue gives the text, and the column format is then not
		// used.
		if (col.mcmpEditor instanceof ControlableValue)
			return StringUtil.nvl(((ControlableValue) col.mcmpEditor).getDisplayValue(objValue), "");
		if (col.mfmt != null) {
			try {
				// A NumberFormat can't format a String, so numeric text is converted to a Double
				// first.
				if (col.mfmt instanceof NumberFormat && objValue instanceof String)
					return col.mfmt.format(Double.valueOf(NumberUtil.toNumber((String) objValue)));
				return col.mfmt.format(objValue);
			} catch (Exception e) {
				// a value the format can not take is shown as it is
			}
		}
		// Used when there is no format or the format fails on the value.
		return objValue.toString();
	}

	private class CellRenderer extends DefaultTableCellRenderer {
		private JCheckBox mchk = new JCheckBox();

		CellRenderer() {
			mchk.setHorizontalAlignment(SwingConstants.CENTER);
		}

		public Component getTableCellRendererComponent(JTable tbl, Object objValue, boolean bSelected, boolean bFocus, int iRow, int iColumn) {
			JComponent cmp = getCellRendererComponent(iRow, iColumn);
			if (cmp == null) {
				// A column edited by a check box is drawn as one
				if (getColumn(iColumn).mcmpEditor instanceof AbstractButton) {
					// One check box is shared by all such cells. Its background is set here, since
					// the label renderer's selection colors do not reach it.
					cmp = mchk;
					mchk.setBackground(bSelected ? getSelectionBackground() : getBackground());
				} else {
					// DefaultTableCellRenderer returns itself, a JLabel.
					cmp = (JComponent) super.getTableCellRendererComponent(tbl, objValue, bSelected, bFocus, iRow, iColumn);
				}
			}
			// Runs after the default renderer, replacing its text with the column's display text
			// and alignment.
			applyCellRendererComponent(cmp, iRow, iColumn);
			return cmp;
		}
	}

	private class CellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {
		private JTextField mtxt = new JTextField();
		private JComponent mcmp;

		CellEditor() {
			mtxt.setBorder(new LineBorder(Color.black));
		}

		public Component getTableCellEditorComponent(JTable tbl, Object objValue, boolean bSelected, int iRow, int iColumn) {
			// Detaches the previous component first, so setting the new value (a combo fires on
			// selection) does not end the edit at once.
			setActionListener(false);
			mcmp = getCellEditorComponent(iRow, iColumn);
			if (mcmp == null)
				mcmp = getColumn(iColumn).mcmpEditor;
			if (mcmp == null) {
				mcmp = mtxt;
				mtxt.setHorizontalAlignment(getColumn(iColumn).getAlignment());
			}
			applyCellEditorComponent(mcmp, iRow, iColumn);
			// Attached only after the value is in place.
			setActionListener(true);
			return mcmp;
		}

		// A check box or a combo ends the edit as soon as it is used
		private void setActionListener(boolean bAdd) {
			if (mcmp instanceof AbstractButton) {
				((AbstractButton) mcmp).removeActionListener(this);
				if (bAdd)
					((AbstractButton) mcmp).addActionListener(this);
			} else if (mcmp instanceof JComboBox) {
				((JComboBox) mcmp).removeActionListener(this);
				if (bAdd)
					((JComboBox) mcmp).addActionListener(this);
			}
		}

		public Object getCellEditorValue() {
			if (mcmp instanceof ControlableValue)
				return ((ControlableValue) mcmp).getValue();
			if (mcmp instanceof AbstractButton)
				return String.valueOf(((AbstractButton) mcmp).isSelected());
			if (mcmp instanceof JTextComponent)
				return ((JTextComponent) mcmp).getText();
			// Any other component yields null as the cell's value.
			return null;
		}

		public void actionPerformed(ActionEvent e) {
			stopCellEditing();
		}
	}

	// ######## Value ########

	/**
	 * A Vector becomes the data; anything else empties the table
	 */
	public void setValue(Object objValue) {
		setData(objValue instanceof Vector ? (Vector) objValue : null);
	}

	/**
	 * The data, with the cell being edited stored first
	 */
	public Object getValue() {
		if (isEditing())
			getCellEditor().stopCellEditing();
		return getData();
	}

	public Object getDisplayValue(Object objValue) {
		return objValue;
	}
}
