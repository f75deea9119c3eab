package com.vellanix.monitor;

import com.vellanix.ddtp.DDTP;
import com.vellanix.ddtp.Transmitter;
import com.vellanix.swing.ContraintableTextComponent;
import com.vellanix.swing.ControlableValue;
import com.vellanix.swing.FormData;
import com.vellanix.swing.JXCombo;
import com.vellanix.swing.JXPanel;
import com.vellanix.swing.JXPassword;
import com.vellanix.swing.JXText;
import com.vellanix.swing.JXTextArea;
import com.vellanix.swing.LimitedDocument;
import com.vellanix.swing.MessageBox;
import com.vellanix.swing.VectorTable;
import com.vellanix.thread.ParameterDefinition;
import com.vellanix.thread.ParameterType;
import com.vellanix.util.Global;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The monitor: logs in to a thread-manager server (its ThreadProcessor), lists the threads with
 * their status, starts and stops them, shows each thread's live log and edits its parameters and
 * schedules, and the server parameters. Built from PanelThreadManager.properties.
 */
public class PanelThreadManager extends JXPanel
{
	/**
	 * The class name sent with every request; the server's processor for this monitor.
	 */
	private static final String PROCESSOR = "com.vellanix.thread.ThreadProcessor";
	/**
	 * The names of the form's buttons. onAction receives each button's component name, so the two
	 * must match.
	 */
	private static final String[] ACTION_LIST = {"Start", "Stop", "Refresh", "Store", "AddSchedule", "UpdateSchedule", "DeleteSchedule", "SetParameter"};
	/** While set, a lost connection asks for the log-in again */
	public boolean mbAutoLogIn = false;
	private JApplet mappletMain;
	private Transmitter mtrans;
	/**
	 * One processor for every connection, so the logs collected survive a new log-in.
	 */
	private PanelMonitorProcessor mprcMonitor = new PanelMonitorProcessor();
	private String mstrThreadID;
	private VectorTable mtblThread;
	private VectorTable mtblSchedule;
	private VectorTable mtblServer;
	private VectorTable mtblCluster;
	private ParameterTable mtblParameter;
	private JXTextArea mtxtLog;

	public PanelThreadManager()
	{
		try
		{
			jbInit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			MessageBox.showMessageDialog(this, e, Global.APP_NAME, JOptionPane.ERROR_MESSAGE);
		}
	}

	private void jbInit() throws Exception
	{
		buildForm();
		mtblThread = (VectorTable)formData.getControl("ThreadList");
		mtblSchedule = (VectorTable)formData.getControl("Schedule");
		mtblServer = (VectorTable)formData.getControl("ServerParameter");
		mtblCluster = (VectorTable)formData.getControl("ClusterNode");
		mtblParameter = (ParameterTable)formData.getControl("Parameter");
		// Rows as tall as a combo box, so every kind of editor fits in a cell.
		mtblParameter.setRowHeight(new JXCombo().getPreferredSize().height);
		mtxtLog = (JXTextArea)formData.getControl("Log");
		mtblThread.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				// Only the final selection counts, so a drag sends one request, not one per row.
				if (!e.getValueIsAdjusting())
					onSelectThread();
			}
		});
		mtblSchedule.getSelectionModel().addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				// Runs on every selection change; it only fills the Command and Time fields.
				onSelectSchedule();
			}
		});
		ActionListener lsn = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				onAction(((JComponent)e.getSource()).getName());
			}
		};
		for (int iIndex = 0; iIndex < ACTION_LIST.length; iIndex++)
			((AbstractButton)formData.getControl(ACTION_LIST[iIndex])).addActionListener(lsn);
		// A connection the server closed asks for the log-in again
		new Timer(1000, new ActionListener()
		{
			// The Swing timer runs on the event thread. login first clears mtrans, so the timer
			// stays quiet during the dialog and after a cancel.
			public void actionPerformed(ActionEvent e)
			{
				if (mbAutoLogIn && mtrans != null && !mtrans.isConnected())
					login();
			}
		}).start();
	}

	public void setAppletMain(JApplet appletMain)
	{
		mappletMain = appletMain;
	}

	/**
	 * Asks for the log-in (DialogLogin) until the server takes it or the user cancels, then shows
	 * the threads and the server parameters
	 */
	public void login()
	{
		// Any earlier connection is dropped first.
		disconnect();
		while (true)
		{
			DialogLogin dlg;
			try
			{
				dlg = new DialogLogin(this, mappletMain);
			}
			catch (Exception e)
			{
				showError(e);
				return;
			}
			dlg.setLocationRelativeTo(this);
			dlg.setVisible(true);
			// A cancel leaves no connection.
			if (dlg.miReturn != JOptionPane.OK_OPTION)
				return;
			try
			{
				FormData data = dlg.getFormData();
				// A port that is not a number throws here. The catch shows it and the dialog opens
				// again.
				mtrans = new Transmitter(data.getFieldString("Host"), Integer.parseInt(data.getFieldString("Port")));
				// The key must equal the class name the server puts in its pushes.
				mtrans.setProcessor("MonitorProcessor", mprcMonitor);
				DDTP request = createRequest("UserName", data.getFieldString("UserName"));
				request.setString("Password", data.getFieldString("Password"));
				send("login", request);
				// Set only after the log-in and the first refresh request succeed.
				mbAutoLogIn = true;
				refresh();
				return;
			}
			catch (Exception e)
			{
				disconnect();
				showError(e);
			}
		}
	}

	/**
	 * Logs out and closes the connection; without a connection it does nothing, so it may run twice
	 */
	public void disconnect()
	{
		// The field is cleared before logging out, so the timer and send do not use the closing
		// connection.
		Transmitter trans = mtrans;
		mtrans = null;
		if (trans == null)
			return;
		try
		{
			// Blocks until the server answers or the connection closes; either ends it.
			trans.sendRequest(PROCESSOR, "logout", null);
		}
		catch (Exception e)
		{
			// the connection is gone already
		}
		trans.close();
	}

	private DDTP send(String strFunction, DDTP request) throws Exception
	{
		if (mtrans == null)
			throw new Exception("You have not logged in");
		return mtrans.sendRequest(PROCESSOR, strFunction, request);
	}

	private static DDTP createRequest(String strName, String strValue)
	{
		DDTP request = new DDTP();
		request.setString(strName, strValue);
		return request;
	}

	private void showError(Exception e)
	{
		MessageBox.showMessageDialog(this, e, Global.APP_NAME, JOptionPane.ERROR_MESSAGE);
	}

	private void onAction(String strAction)
	{
		try
		{
			// With no thread selected, the id is sent as a null value.
			DDTP request = createRequest("ThreadID", mstrThreadID);
			if (strAction.equals("Start") || strAction.equals("Stop"))
			{
				send(strAction.equals("Start") ? "startThread" : "stopThread", request);
				refresh();
			}
			else if (strAction.equals("Refresh"))
				refresh();
			else if (strAction.equals("Store"))
			{
				// A table parameter's value is its Vector of rows
				Vector vt = (Vector)mtblParameter.getValue();
				Hashtable htParameter = new Hashtable();
				for (int iIndex = 0; iIndex < vt.size(); iIndex++)
				{
					Vector vtRow = (Vector)vt.elementAt(iIndex);
					// Hashtable refuses null values, so an empty cell is sent as "".
					htParameter.put(vtRow.elementAt(0), vtRow.elementAt(1) == null ? "" : vtRow.elementAt(1));
				}
				request.put("Parameter", htParameter);
				send("storeSetting", request);
				// Reloads, so the table shows what the server stored.
				onSelectThread();
			}
			else if (strAction.equals("SetParameter"))
			{
				// getValue stores the cell being edited
				int iRow = mtblServer.getSelectedRow();
				mtblServer.getValue();
				// With no row selected, the edit is still ended but nothing is sent.
				if (iRow < 0)
					return;
				request = createRequest("Name", (String)mtblServer.getRow(iRow).elementAt(0));
				request.setString("Value", (String)mtblServer.getRow(iRow).elementAt(1));
				send("setParameter", request);
				// Reloaded, so the table shows the server's values.
				mtblServer.setData((Vector)send("getParameterList", null).getReturn());
			}
			else
			{
				// AddSchedule, UpdateSchedule, DeleteSchedule: the selected schedule, Command and Time
				int iRow = mtblSchedule.getSelectedRow();
				// AddSchedule, or no selected schedule, sends an empty ScheduleID. Column 0 of a
				// schedule row is its id.
				request.setString("ScheduleID", iRow < 0 || strAction.equals("AddSchedule") ? "" : (String)mtblSchedule.getRow(iRow).elementAt(0));
				request.setString("Command", formData.getControlString("Command"));
				request.setString("Time", formData.getControlString("Time"));
				send(strAction.equals("AddSchedule") ? "addSchedule" : strAction.equals("UpdateSchedule") ? "updateSchedule" : "deleteSchedule", request);
				// Reloaded for the same thread.
				mtblSchedule.setData((Vector)send("getScheduleList", createRequest("ThreadID", mstrThreadID)).getReturn());
			}
		}
		catch (Exception e)
		{
			showError(e);
		}
	}

	/**
	 * Reloads the threads, keeping the selected one, the server parameters and the cluster nodes
	 */
	private void refresh() throws Exception
	{
		// Read before the reload, because a selection change during it runs onSelectThread, which
		// resets mstrThreadID.
		String strThreadID = mstrThreadID;
		mtblThread.setData((Vector)send("getThreadList", null).getReturn());
		for (int iIndex = 0; iIndex < mtblThread.getRowCount(); iIndex++)
		{
			// Column 0 of a thread row is the thread id.
			if (mtblThread.getRow(iIndex).elementAt(0).equals(strThreadID))
				mtblThread.changeSelectedRow(iIndex);
		}
		mtblServer.setData((Vector)send("getParameterList", null).getReturn());
		mtblCluster.setData((Vector)send("getClusterNodeList", null).getReturn());
	}

	/**
	 * Shows the log, the parameters and the schedules of the selected thread
	 */
	private void onSelectThread()
	{
		int iRow = mtblThread.getSelectedRow();
		mstrThreadID = iRow < 0 ? null : (String)mtblThread.getRow(iRow).elementAt(0);
		// Only what pushes brought since this monitor started, as the buffer holds it now.
		mtxtLog.setText(mstrThreadID == null ? "" : mprcMonitor.getLog(mstrThreadID).toString());
		// Cleared first, so a failed request leaves empty tables and not the previous thread's.
		mtblParameter.setData(null);
		mtblSchedule.setData(null);
		if (mstrThreadID == null)
			return;
		try
		{
			DDTP response = send("getThreadSetting", createRequest("ThreadID", mstrThreadID));
			Vector vtDefinition = response.getVector("ParameterDefinition");
			// Rows follow the order of the definitions. A parameter without a value gets a null
			// cell.
			Hashtable htParameter = (Hashtable)response.get("Parameter");
			Vector vtData = new Vector();
			// A row: name, value, description (the tooltip), the editor its type gives
			for (int iIndex = 0; iIndex < vtDefinition.size(); iIndex++)
			{
				ParameterDefinition def = (ParameterDefinition)vtDefinition.elementAt(iIndex);
				Vector vtRow = new Vector();
				vtRow.addElement(def.getName());
				vtRow.addElement(htParameter.get(def.getName()));
				vtRow.addElement(def.getDescription());
				vtRow.addElement(createEditor(def));
				vtData.addElement(vtRow);
			}
			mtblParameter.setData(vtData);
			mtblSchedule.setData((Vector)send("getScheduleList", createRequest("ThreadID", mstrThreadID)).getReturn());
		}
		catch (Exception e)
		{
			showError(e);
		}
	}

	private void onSelectSchedule()
	{
		int iRow = mtblSchedule.getSelectedRow();
		if (iRow < 0)
			return;
		try
		{
			// Columns of a schedule row: id, command, time.
			formData.setControlValue("Command", mtblSchedule.getRow(iRow).elementAt(1));
			formData.setControlValue("Time", mtblSchedule.getRow(iRow).elementAt(2));
		}
		catch (Exception e)
		{
			showError(e);
		}
	}

	/**
	 * The editor of a parameter by its type; the definition holds the mask, the filter, the
	 * maximum length, the combo values or the table columns
	 */
	private JComponent createEditor(ParameterDefinition def)
	{
		String strType = def.getType();
		// Only text types carry a String. A combo's definition is a Vector of items, and a table's
		// a Vector of column definitions.
		String strDefinition = def.getDefinition() instanceof String ? (String)def.getDefinition() : "";
		if (ParameterType.PARAM_TABLE.equals(strType))
			return new TableParameterEditor(def);
		if (ParameterType.PARAM_COMBOBOX.equals(strType))
		{
			Vector vtItem = new Vector();
			Vector vt = (Vector)def.getDefinition();
			for (int iIndex = 0; iIndex < vt.size(); iIndex++)
			{
				Vector vtRow = new Vector();
				// Each combo item becomes a one-element row.
				vtRow.addElement(vt.elementAt(iIndex));
				vtItem.addElement(vtRow);
			}
			JXCombo cbo = new JXCombo();
			cbo.fillValue(vtItem, 0, 0, false);
			return cbo;
		}
		if (ParameterType.PARAM_PASSWORD.equals(strType))
		{
			JXPassword pwd = new JXPassword();
			if (strDefinition.length() > 0)
				pwd.setDocument(new LimitedDocument(Integer.parseInt(strDefinition)));
			return pwd;
		}
		// A text area only for PARAM_TEXTAREA_MAX; every other type gets a one-line text field.
		ContraintableTextComponent txt = ParameterType.PARAM_TEXTAREA_MAX.equals(strType) ? (ContraintableTextComponent)new JXTextArea() : new JXText();
		if (ParameterType.PARAM_TEXTBOX_MASK.equals(strType))
			txt.setMask(strDefinition);
		else if (ParameterType.PARAM_TEXTBOX_FILTER.equals(strType))
			txt.setFilter(strDefinition);
		else if (strDefinition.length() > 0)
			txt.setMaxLength(Integer.parseInt(strDefinition));
		return (JComponent)txt;
	}

	/**
	 * The log of a thread was pushed: shows it when the thread is selected, and its status
	 */
	private void showLog(String strThreadID, String strStatus)
	{
		Vector vt = mtblThread.getData();
		for (int iIndex = 0; iIndex < vt.size(); iIndex++)
		{
			Vector vtRow = (Vector)vt.elementAt(iIndex);
			if (vtRow.elementAt(0).equals(strThreadID))
				vtRow.setElementAt(strStatus, 3);
		}
		mtblThread.repaint();
		if (strThreadID.equals(mstrThreadID))
		{
			mtxtLog.setText(mprcMonitor.getLog(strThreadID).toString());
			// The caret goes to the end, so the newest line shows.
			mtxtLog.setCaretPosition(mtxtLog.getDocument().getLength());
		}
	}

	/**
	 * A node left the cluster: its row goes
	 */
	private void removeNode(String strNodeID)
	{
		Vector vt = mtblCluster.getData();
		// Walks backward, so a deletion does not shift the rows still to be checked.
		for (int iIndex = vt.size() - 1; iIndex >= 0; iIndex--)
		{
			if (((Vector)vt.elementAt(iIndex)).elementAt(0).equals(strNodeID))
				mtblCluster.deleteRow((Vector)vt.elementAt(iIndex));
		}
	}

	/**
	 * The monitor's processor of the server's pushes: MonitorProcessor keeps the log, the panel
	 * shows it and the cluster's nodes
	 */
	public class PanelMonitorProcessor extends MonitorProcessor
	{
		public void logMonitor() throws Exception
		{
			// Stored first, so the Swing thread shows a log that already holds this line.
			super.logMonitor();
			// Read now on the connection's thread, because the next push replaces the request
			// before the Runnable runs.
			final String strThreadID = request.getString("ThreadID");
			final String strStatus = request.getString("ThreadStatus");
			// Pushes arrive on the Transmitter's reading thread, so the components are touched
			// only on the event thread.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					showLog(strThreadID, strStatus);
				}
			});
		}

		/**
		 * vtNodeLeave: the row (NodeID, ...) of the node that left
		 */
		public void nodeLeaveCluster()
		{
			// Read now, before the next push replaces the request.
			final String strNodeID = (String)request.getVector("vtNodeLeave").elementAt(0);
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					removeNode(strNodeID);
				}
			});
		}
	}

	/**
	 * The editor of a table parameter: a button that opens its rows (a Vector of rows) in a table
	 * with an editor per column, edited in place; a right click inserts or deletes rows
	 */
	private class TableParameterEditor extends JButton implements ControlableValue, ActionListener
	{
		private ParameterDefinition mdef;
		private Vector mvtValue = new Vector();

		TableParameterEditor(ParameterDefinition def)
		{
			mdef = def;
			addActionListener(this);
		}

		public void setValue(Object objValue)
		{
			// Anything but a Vector, null included, gives an empty list.
			mvtValue = objValue instanceof Vector ? (Vector)objValue : new Vector();
			setText(String.valueOf(getDisplayValue(mvtValue)));
		}

		public Object getValue()
		{
			return mvtValue;
		}

		public Object getDisplayValue(Object objValue)
		{
			// Example: 3 rows show "3 " followed by the dictionary's "Rows".
			return (objValue instanceof Vector ? ((Vector)objValue).size() : 0) + " " + getDictionary().getString("Rows");
		}

		public void actionPerformed(ActionEvent e)
		{
			// The table's editor has stored this value in the cell before this runs
			Vector vtValue = mvtValue;
			Vector vtColumn = (Vector)mdef.getDefinition();
			// One button, with no definition, paints every cell of a nested table column; it only
			// shows the row count.
			final TableParameterEditor btnRenderer = new TableParameterEditor(null);
			VectorTable tbl = new VectorTable(vtColumn.size())
			{
				public JComponent getCellRendererComponent(int iRowIndex, int iColIndex)
				{
					// Other columns use the table's own rendering.
					return getColumn(iColIndex).getEditorComponent() instanceof TableParameterEditor ? btnRenderer : null;
				}
			};
			for (int iIndex = 0; iIndex < vtColumn.size(); iIndex++)
			{
				ParameterDefinition def = (ParameterDefinition)vtColumn.elementAt(iIndex);
				tbl.addColumn(def.getName(), iIndex, true, null);
				tbl.setColumnEditorEx(createEditor(def), iIndex);
			}
			tbl.setRowHeight(new JXCombo().getPreferredSize().height);
			tbl.setFillsViewportHeight(true);
			tbl.setAllowInsert(true);
			tbl.setAllowDelete(true);
			// The table edits the rows of this same Vector in place.
			tbl.setData(vtValue);
			// Application modal, so setVisible blocks until the dialog closes.
			final JDialog dlg = new JDialog(SwingUtilities.getWindowAncestor(PanelThreadManager.this), Dialog.ModalityType.APPLICATION_MODAL);
			JButton btnClose = new JButton(getDictionary().getString("Close"));
			btnClose.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					dlg.dispose();
				}
			});
			dlg.setTitle(mdef.getName());
			dlg.getContentPane().add(new JScrollPane(tbl));
			dlg.getContentPane().add(btnClose, BorderLayout.SOUTH);
			dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			dlg.pack();
			dlg.setLocationRelativeTo(this);
			dlg.setVisible(true);
			// Stores the cell still being edited when the dialog closed.
			tbl.getValue();
			// Set again, so the button's text shows the new row count.
			setValue(vtValue);
		}
	}
}
