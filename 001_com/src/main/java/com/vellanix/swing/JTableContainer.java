/*
 * Shows a VectorTable in a scroll pane with a status label beneath it. init installs the table and
 * attaches one listener to both its model and its selection, so data changes and selection changes
 * both rebuild the status text. init must run before any event, since updateStatus reads mtbl.
 */
package com.vellanix.swing;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * A VectorTable in a scroll pane, with an optional status line under it: the selected row, the
 * shown rows and, when a filter hides some, all rows ("Row 2/5 (of 9)").
 */
public class JTableContainer extends JPanel {
	private VectorTable mtbl;
	private JScrollPane mscr = new JScrollPane();
	private JLabel mlblStatus = new JLabel(" ");

	public JTableContainer() {
		super(new BorderLayout());
		add(mscr, BorderLayout.CENTER);
		add(mlblStatus, BorderLayout.SOUTH);
		// The label is hidden by default but its text is still kept current.
		mlblStatus.setVisible(false);
	}

	public void init(VectorTable tbl) {
		mtbl = tbl;
		mscr.setViewportView(tbl);
		StatusListener lsn = new StatusListener();
		tbl.getModel().addTableModelListener(lsn);
		tbl.getSelectionModel().addListSelectionListener(lsn);
		updateStatus();
	}

	public void setShowStatus(boolean bShowStatus) {
		mlblStatus.setVisible(bShowStatus);
	}

	private void updateStatus() {
		int iCount = mtbl.getRowCount();
		int iTotal = mtbl.getData().size();
		// A selected index of 1 with 5 shown rows out of 9 gives "Row 2/5 (of 9)"; with no
		// selection getSelectedRow is -1, so the text reads "Row 0/5".
		mlblStatus.setText("Row " + (mtbl.getSelectedRow() + 1) + "/" + iCount + (iTotal != iCount ? " (of " + iTotal + ")" : ""));
	}

	private class StatusListener implements TableModelListener, ListSelectionListener {
		public void tableChanged(TableModelEvent e) {
			updateStatus();
		}

		public void valueChanged(ListSelectionEvent e) {
			updateStatus();
		}
	}
}
