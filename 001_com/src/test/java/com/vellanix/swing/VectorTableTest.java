/*
 * Exercises the swing package's table and form widgets through their public calls: vector-backed
 * tables that sort by header click, filter and delete, a table that edits with a component stored
 * in each row, a combo box filled from row vectors, a check list whose value comes from checked
 * rows, drag and drop of rows between two tables, and the add and confirm flow of the
 * control-button panel. Small static helpers build row vectors, read a column back by model index,
 * and send a synthetic click to a table header. Most tests drive unshown widgets on the calling
 * thread. The drag test alone opens a real frame and moves the mouse with Robot, so it needs a
 * display.
 */
package com.vellanix.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellanix.monitor.ParameterTable;

import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

import org.junit.jupiter.api.Test;

class VectorTableTest {

	/**
	 * Copies the arguments, in order, into a new raw Vector, so each call yields one table row.
	 */
	static Vector row(Object... obj) {
		return new Vector(Arrays.asList(obj));
	}

	/**
	 * Wraps rows the same way, giving the two-level Vector that setData and setValue take.
	 */
	static Vector rows(Vector... vt) {
		return new Vector(Arrays.asList(vt));
	}

	/**
	 * Reads a column by model index and converts it to the view index, so columns can be reordered
	 * without changing the result; rows are read in view order, so the list shows the current sort
	 * and filter. For example, after an ascending sort on Qty, column(tbl, 1) gives 1, 9, 10, 100.
	 */
	static Vector column(VectorTable tbl, int iModelIndex) {
		Vector vt = new Vector();
		for (int iRow = 0; iRow < tbl.getRowCount(); iRow++)
			vt.addElement(tbl.getValueAt(iRow, tbl.convertColumnIndexToView(iModelIndex)));
		return vt;
	}

	// A left click on the header over the column of view index iColumn
	static void clickHeader(VectorTable tbl, int iColumn) {
		JTableHeader hdr = tbl.getTableHeader();
		// Two pixels in from the left edge of the column's header rectangle, so the click lands in
		// that column and not on the border with the one before; y = 2 stays inside the 20-pixel
		// header the tests set.
		int x = hdr.getHeaderRect(iColumn).x + 2;
		// Only a MOUSE_CLICKED event with click count 1 is dispatched, straight to the header; no
		// press or release is sent.
		hdr.dispatchEvent(new MouseEvent(hdr, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, x, 2, 1, false, MouseEvent.BUTTON1));
	}

	@Test
	void tableSortsByHeaderFiltersAndDeletes() {
		VectorTable tbl = new VectorTable(2);
		tbl.addColumn("Name", 0, false, null);
		tbl.addColumn("Qty", 1, true, null);
		// The lookup below ignores case: getColumn("qty") finds this column named "Qty".
		tbl.getColumnEx(1).setName("Qty");
		// The table is never shown, so it and its header are sized by hand for the header geometry
		// that clickHeader reads.
		tbl.setSize(300, 200);
		tbl.getTableHeader().setSize(300, 20);
		// The cells are strings, yet the sort below gives 1, 9, 10, 100; in plain string order
		// "10" and "100" would come before "9".
		tbl.setData(rows(row("b", "10"), row("a", "9"), row("c", "100"), row("a", "1")));
		assertEquals("Qty", tbl.getColumnNameEx(1));
		assertSame(tbl.getColumnEx(1), tbl.getColumn("qty"));

		// The first click sorts ascending and the second descending; with header sort turned off,
		// a third click leaves "100" on top.
		clickHeader(tbl, 1);
		assertEquals(Arrays.asList("1", "9", "10", "100"), column(tbl, 1));
		clickHeader(tbl, 1);
		assertEquals(Arrays.asList("100", "10", "9", "1"), column(tbl, 1));
		tbl.getColumnEx(1).setHeaderSort(false);
		clickHeader(tbl, 1);
		assertEquals("100", tbl.getValueAt(0, 1));

		// Keeps only the two rows named a, still in descending Qty order, so Qty reads 9 then 1.
		tbl.filter(0, "a");
		assertEquals(Arrays.asList("9", "1"), column(tbl, 1));
		// The row Vector is taken before the delete so the test can check that the same object has
		// left the data and is not merely hidden; the data goes from 4 to 3 rows, and the insert
		// brings it back to 4.
		Vector vtGone = tbl.getRow(0);
		tbl.deleteRow(0);
		tbl.insertRow(1);
		assertEquals(4, tbl.getData().size());
		assertFalse(tbl.getData().contains(vtGone));
		// With the filter cleared, the remaining old rows keep their descending order and the
		// inserted row shows last, with an empty Qty.
		tbl.showAll();
		assertEquals(Arrays.asList("100", "10", "1", ""), column(tbl, 1));
		assertSame(tbl.getData(), tbl.getValue());
	}

	@Test
	void parameterTableEditsWithTheRowsOwnComponent() {
		ParameterTable tbl = new ParameterTable();
		tbl.addColumn("Name", 0, false, null);
		tbl.addColumn("Value", 1, true, null);
		JTextField txt = new JTextField();
		// Each parameter row holds name, value, description and the component that edits that
		// row's value.
		tbl.setData(rows(row("Path", "/tmp", "Where files go", txt)));

		// The renderer is prepared directly, so no display is needed; the name cell shows the
		// description as its tooltip.
		JLabel lbl = (JLabel) tbl.prepareRenderer(tbl.getCellRenderer(0, 0), 0, 0);
		assertEquals("Path", lbl.getText());
		assertEquals("Where files go", lbl.getToolTipText());
		assertTrue(tbl.editCellAt(0, 1));
		assertSame(txt, tbl.getEditorComponent());
		assertEquals("/tmp", txt.getText());
		txt.setText("/var");
		// Stopping the edit writes the text field's content back into cell 1 of the row Vector;
		// the row then holds "/var" in place of "/tmp".
		tbl.getCellEditor().stopCellEditing();
		assertEquals("/var", tbl.getRow(0).elementAt(1));
	}

	@Test
	void comboSelectsByValue() {
		JXCombo cbo = new JXCombo();
		Vector vtData = rows(row("1", "One"), row("2", "Two"));
		// The combo ends up with one item more than the two data rows, and the passed Vector is
		// left at two rows.
		cbo.fillValue(vtData, 1, 0, true);
		assertEquals(2, vtData.size());
		assertEquals(3, cbo.getItemCount());

		// The match is made on the value "2", which lands on index 2 because of the extra item at
		// index 0; getDisplayValue maps "2" to "Two".
		cbo.setSelectedValue("2");
		assertEquals(2, cbo.getSelectedIndex());
		assertEquals("2", cbo.getValue());
		assertEquals("Two", cbo.getDisplayValue("2"));
		// backup records the current selection; setValue(null) picks the first item, whose value
		// reads as an empty string, and isChanged then reports the difference until restore brings
		// back "2".
		cbo.backup();
		cbo.setValue(null);
		assertEquals(0, cbo.getSelectedIndex());
		assertEquals("", cbo.getSelectedValue());
		assertTrue(cbo.isChanged());
		cbo.restore();
		assertEquals("2", cbo.getSelectedValue());

		// A value that matches no item leaves no selection, so getSelectedValue gives null rather
		// than the empty string of the first item.
		cbo.setSelectedValue("9");
		assertNull(cbo.getSelectedValue());
		// Popup row 1 holds value "1"; after popup row 0 is deleted the item count drops to 2 and
		// the selection stays on "1".
		cbo.getPopupTable().changeSelectedRow(1);
		assertEquals("1", cbo.getSelectedValue());
		cbo.getPopupTable().deleteRow(0);
		assertEquals(2, cbo.getItemCount());
		assertEquals("1", cbo.getSelectedValue());
	}

	@Test
	void checkListValueIsCheckedKeysAndValues() {
		JXCheckList lst = new JXCheckList(4);
		lst.addColumn("Use", 2, true, null);
		lst.addColumn("Name", 1, false, null);
		lst.setCheckColumn(2);
		lst.setKeyColumn(new int[] {0});
		lst.setValueColumn(new int[] {3});
		lst.setSize(300, 200);
		lst.getTableHeader().setSize(300, 20);
		lst.setData(rows(row("k1", "A", "false", ""), row("k2", "B", "false", ""), row("k3", "C", "false", "")));

		// setValue takes key and value pairs in any order; getValue returns the checked rows in
		// data order, so k1 comes before k3.
		lst.setValue(rows(row("k3", "x3"), row("k1", "x1")));
		assertEquals(rows(row("k1", "x1"), row("k3", "x3")), lst.getValue());
		// The first row decides: it is checked, so the click unchecks all, the next checks all
		clickHeader(lst, 0);
		assertEquals(0, ((Vector) lst.getValue()).size());
		clickHeader(lst, 0);
		assertEquals(3, ((Vector) lst.getValue()).size());
		// A negative check column is refused with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> lst.setCheckColumn(-1));
	}

	@Test
	void dragMovesRowsToAnotherTable() throws Exception {
		// The arrays let the lambda run on the event thread hand its widgets back to the test
		// thread.
		DnDVectorTable[] tbl = new DnDVectorTable[2];
		JFrame[] frm = new JFrame[1];
		// The frame is built and shown on the event thread, and invokeAndWait blocks until then,
		// so Robot can read screen positions afterwards.
		SwingUtilities.invokeAndWait(() -> {
			frm[0] = new JFrame();
			frm[0].getContentPane().setLayout(new GridLayout(1, 2));
			for (int iIndex = 0; iIndex < 2; iIndex++) {
				tbl[iIndex] = new DnDVectorTable(2);
				tbl[iIndex].addColumn("Name", 0, false, null);
				frm[0].getContentPane().add(tbl[iIndex]);
			}
			tbl[0].setData(rows(row("a", "1"), row("b", "2")));
			// The source allows rows to be moved out, and the target accepts drops coming from
			// another table.
			tbl[0].setAllowMove(true);
			tbl[1].setAllowExternalDrop(true);
			tbl[1].setData(rows(row("c", "3")));
			frm[0].setSize(400, 200);
			frm[0].setLocation(50, 50);
			frm[0].setVisible(true);
		});
		try {
			Robot robot = new Robot();
			robot.setAutoDelay(30);
			robot.waitForIdle();
			Point pt = tbl[0].getLocationOnScreen();
			Point ptTo = tbl[1].getLocationOnScreen();
			// Half a row height down puts the pointer on the first row, "a".
			int y = tbl[0].getRowHeight() / 2;
			// The click selects row a; the second press, held down, starts the drag.
			robot.mouseMove(pt.x + 20, pt.y + y);
			robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
			robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			// Twenty small steps give intermediate drag events. x ends 20 pixels into the target
			// table, and y ends 2*(y+40) below the start; with a 16-pixel row that is 96 pixels
			// further down, well below the target's single row "c", so the dropped row goes after
			// it.
			for (int i = 1; i <= 20; i++)
				robot.mouseMove(pt.x + 20 + (ptTo.x + 20 - pt.x - 20) * i / 20, pt.y + y + 2 * (y + 40) * i / 20);
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
			// The drop finishes asynchronously, so the test polls for up to about five seconds
			// until the source is down to one row.
			for (int i = 0; i < 50 && tbl[0].getRowCount() != 1; i++)
				Thread.sleep(100);
			robot.waitForIdle();
			assertEquals(rows(row("b", "2")), tbl[0].getData());
			assertEquals(rows(row("c", "3"), row("a", "1")), tbl[1].getData());
		} finally {
			// Disposed on the event thread in finally, so a failed assertion does not leave the
			// window open.
			SwingUtilities.invokeAndWait(() -> frm[0].dispose());
		}
	}

	/**
	 * Records every callback in call order in mstrLog, and mbValid lets a test make validateInput
	 * refuse.
	 */
	static class Listener implements ControlButtonListener {
		StringBuilder mstrLog = new StringBuilder();
		boolean mbValid = true;

		public boolean validateInput(int iOldAction, int iNewAction) {
			mstrLog.append("validate " + iOldAction + ">" + iNewAction + ";");
			return mbValid;
		}

		public void onChangeAction(int iOldAction, int iNewAction) {
			mstrLog.append("change " + iOldAction + ">" + iNewAction + ";");
		}

		public boolean add() {
			mstrLog.append("add;");
			return true;
		}

		public boolean modify() {
			return true;
		}

		public boolean remove() {
			return true;
		}

		public boolean search() {
			return true;
		}

		public boolean print() {
			return true;
		}
	}

	@Test
	void controlButtonsGoThroughAddAndConfirm() {
		PanelControlButton pnl = new PanelControlButton();
		Listener lsn = new Listener();
		pnl.init(lsn);
		// With continuous adding off, the confirmed add is logged as change 1>0, and the Add
		// button shows again.
		pnl.setCountinuousAdding(false);
		pnl.btnAdd.doClick();
		assertTrue(pnl.btnOK.isVisible());
		assertFalse(pnl.btnAdd.isVisible());
		// The refused confirm logs its validation and leaves the panel on OK; only the second
		// confirm runs add.
		lsn.mbValid = false;
		pnl.btnOK.doClick();
		assertTrue(pnl.btnOK.isVisible());
		lsn.mbValid = true;
		pnl.btnOK.doClick();
		assertEquals("validate 0>1;change 0>1;validate 1>6;validate 1>6;add;change 1>0;", lsn.mstrLog.toString());
		assertFalse(pnl.btnOK.isVisible());
		assertTrue(pnl.btnAdd.isVisible());
	}
}
