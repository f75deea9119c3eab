package com.vellanix.swing;

import com.vellanix.util.StringUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicComboPopup;
import javax.swing.plaf.basic.ComboPopup;

/**
 * A combo box whose rows are held by a VectorTable: the drop-down shows that table, the selected
 * row is the table's selected row, the box shows its display column and the value is its value
 * column.
 */
public class JXCombo extends JComboBox implements ControlableValue, TrackChangeListener {
	// No initializer: the UI asks for the table while JComboBox's constructor runs
	private VectorTable mtblPopup;
	private Object mobjBackup = null;
	private boolean mbStored = false;

	public JXCombo() {
		super();
		// The table model replaces the default one, so the combo's items and selection both come
		// from the popup table.
		setModel(new TableComboModel());
		setRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList list, Object objValue, int iIndex, boolean bSelected, boolean bFocus) {
				// Items are row Vectors. Anything else is shown as it is, with null shown as
				// empty.
				Object objText = objValue instanceof Vector ? cell((Vector) objValue, getPopupTable().getDisplayIndex()) : objValue;
				return super.getListCellRendererComponent(list, StringUtil.nvl(objText, ""), iIndex, bSelected, bFocus);
			}
		});
	}

	public void updateUI() {
		// JComboBox calls this from its constructor and on look-and-feel changes, and the table UI
		// is always installed.
		setUI(new TableComboUI());
	}

	public VectorTable getPopupTable() {
		// The table is created on first use by whichever caller comes first, including the UI
		// during super().
		if (mtblPopup == null) {
			mtblPopup = new VectorTable();
			mtblPopup.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			mtblPopup.setFocusable(false);
		}
		return mtblPopup;
	}

	public int getSelectedIndex() {
		int iIndex = getPopupTable().getSelectedRow();
		// A selected row beyond the shown rows counts as no selection.
		return iIndex < getPopupTable().getRowCount() ? iIndex : -1;
	}

	/**
	 * Fills the rows (a copy of the vector, the rows themselves are shared), with a blank first
	 * row when bAddNullValue is set; nothing is selected afterwards.
	 */
	public void fillValue(Vector vtData, int iDisplayIndex, int iValueIndex, boolean bAddNullValue) {
		VectorTable tbl = getPopupTable();
		tbl.setDisplayIndex(iDisplayIndex);
		tbl.setValueIndex(iValueIndex);
		// A null vector gives an empty combo.
		tbl.setData(vtData == null ? new Vector() : new Vector(vtData));
		if (bAddNullValue)
			tbl.insertRow(0);
	}

	/**
	 * The value column of the selected row, or null when none is selected
	 */
	public Object getSelectedValue() {
		int iIndex = getSelectedIndex();
		return iIndex < 0 ? null : cell(getPopupTable().getRow(iIndex), getPopupTable().getValueIndex());
	}

	/**
	 * Selects the first row whose value column reads as objValue (null as empty, so a blank row
	 * takes null); with no such row nothing is selected.
	 */
	public void setSelectedValue(Object objValue) {
		int iIndex = indexOfValue(objValue);
		if (iIndex < 0)
			getPopupTable().clearSelection();
		else
			getPopupTable().changeSelectedRow(iIndex);
	}

	private int indexOfValue(Object objValue) {
		VectorTable tbl = getPopupTable();
		String strValue = StringUtil.nvl(objValue, "");
		// This is a linear scan, so the first match wins when a value repeats.
		for (int iIndex = 0; iIndex < tbl.getRowCount(); iIndex++)
			if (strValue.equals(StringUtil.nvl(cell(tbl.getRow(iIndex), tbl.getValueIndex()), "")))
				return iIndex;
		return -1;
	}

	private static Object cell(Vector vtRow, int iIndex) {
		// A row shorter than the column index yields null instead of throwing.
		return iIndex < vtRow.size() ? vtRow.elementAt(iIndex) : null;
	}

	public void setValue(Object objValue) {
		setSelectedValue(objValue);
	}

	public Object getValue() {
		return getSelectedValue();
	}

	/**
	 * The display column of the row holding this value, or the value itself
	 */
	public Object getDisplayValue(Object objValue) {
		int iIndex = indexOfValue(objValue);
		return iIndex < 0 ? objValue : cell(getPopupTable().getRow(iIndex), getPopupTable().getDisplayIndex());
	}

	public void backup() {
		mobjBackup = getSelectedValue();
		mbStored = true;
	}

	public void restore() {
		if (!mbStored)
			return;
		setSelectedValue(mobjBackup);
		clearBackup();
	}

	public void clearBackup() {
		mbStored = false;
	}

	public boolean isChanged() {
		// Values are compared as text like indexOfValue, so null and a blank value count as
		// unchanged.
		return mbStored && !StringUtil.nvl(mobjBackup, "").equals(StringUtil.nvl(getSelectedValue(), ""));
	}

	/**
	 * The combo's items are the table's shown rows; its selection is the table's.
	 */
	private class TableComboModel extends AbstractListModel implements ComboBoxModel, ListSelectionListener, TableModelListener {
		TableComboModel() {
			// The listeners go on the table's current selection and data models. Replacing either
			// model later cuts the link.
			getPopupTable().getSelectionModel().addListSelectionListener(this);
			getPopupTable().getModel().addTableModelListener(this);
		}

		public int getSize() {
			return getPopupTable().getRowCount();
		}

		public Object getElementAt(int iIndex) {
			return getPopupTable().getRow(iIndex);
		}

		public Object getSelectedItem() {
			int iIndex = getSelectedIndex();
			return iIndex < 0 ? null : getPopupTable().getRow(iIndex);
		}

		public void setSelectedItem(Object obj) {
			VectorTable tbl = getPopupTable();
			for (int iIndex = 0; iIndex < tbl.getRowCount(); iIndex++) {
				// Rows are matched by identity, not equals, so two rows with equal contents are
				// still told apart.
				if (tbl.getRow(iIndex) == obj) {
					tbl.changeSelectedRow(iIndex);
					return;
				}
			}
			tbl.clearSelection();
		}

		public void valueChanged(ListSelectionEvent e) {
			// Only the final event of an adjusting selection repaints the combo.
			if (!e.getValueIsAdjusting())
				fireContentsChanged(this, -1, -1);
		}

		public void tableChanged(TableModelEvent e) {
			// JComboBox reads -1, -1 as a possible selection change and fires its item and action
			// events when the selected row differs.
			fireContentsChanged(this, -1, -1);
		}
	}

	private class TableComboUI extends BasicComboBoxUI {
		protected ComboPopup createPopup() {
			return new TablePopup(comboBox);
		}
	}

	/**
	 * The drop-down: the popup table in a scroll pane, closed by a click on a row
	 */
	private class TablePopup extends BasicComboPopup {
		private JScrollPane mscr;

		TablePopup(JComboBox cbo) {
			super(cbo);
			// This drops the list and scroller that BasicComboPopup built, so only the table is
			// shown.
			removeAll();
			mscr = new JScrollPane(getPopupTable());
			add(mscr);
			getPopupTable().addMouseListener(new MouseAdapter() {
				public void mouseReleased(MouseEvent e) {
					// Any mouse release over the table closes the drop-down, and the row was
					// already selected on press.
					JXCombo.this.setPopupVisible(false);
				}
			});
		}

		public void show() {
			VectorTable tbl = getPopupTable();
			// A combo without column definitions shows its display column
			if (tbl.getColumnCount() == 0)
				tbl.addColumn("", tbl.getDisplayIndex(), false, null);
			// The row count is clamped between 1 and the combo's maximum. Example: 20 rows with a
			// maximum of 8 gives 8, and no rows gives 1.
			int iRows = Math.max(1, Math.min(tbl.getRowCount(), comboBox.getMaximumRowCount()));
			// The popup is at least as wide as the combo. Example height: 8 rows of 16 plus a
			// 20-pixel header plus 4 gives 152.
			mscr.setPreferredSize(new Dimension(Math.max(JXCombo.this.getWidth(), tbl.getPreferredSize().width + 4),
					iRows * tbl.getRowHeight() + tbl.getTableHeader().getPreferredSize().height + 4));
			super.show();
			// Scrolling happens after show, once the table has its size, so the selected row comes
			// into view.
			if (tbl.getSelectedRow() >= 0)
				tbl.scrollRectToVisible(tbl.getCellRect(tbl.getSelectedRow(), 0, true));
		}
	}
}
