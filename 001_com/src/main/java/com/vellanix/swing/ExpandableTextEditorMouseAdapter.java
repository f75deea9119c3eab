package com.vellanix.swing;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

/**
 * A double click on an enabled, editable text control opens a larger editor on its text; OK
 * writes the edited text back, Cancel or closing leaves it as it was.
 */
public class ExpandableTextEditorMouseAdapter extends MouseAdapter {
	private JTextComponent mtxt;

	public ExpandableTextEditorMouseAdapter(JTextComponent txt) {
		mtxt = txt;
	}

	public void mouseClicked(MouseEvent e) {
		// Only a left double click on an enabled, editable control opens the editor. The count
		// must be exactly 2, so a triple click does nothing.
		if (e.getClickCount() != 2 || !SwingUtilities.isLeftMouseButton(e) || !mtxt.isEnabled() || !mtxt.isEditable()) return;
		// The dialog is application modal, so setVisible below blocks and other windows take no
		// input until it is disposed.
		final JDialog dlg = new JDialog(SwingUtilities.getWindowAncestor(mtxt), Dialog.ModalityType.APPLICATION_MODAL);
		// The editor works on a copy of the text, so Cancel has nothing to undo.
		final JTextArea txtEditor = new JTextArea(mtxt.getText());
		txtEditor.setLineWrap(true);
		txtEditor.setWrapStyleWord(true);
		// The text written back goes through the control's document, so its constraints still apply
		JButton btnOK = new JButton(UIManager.getString("OptionPane.okButtonText"));
		JButton btnCancel = new JButton(UIManager.getString("OptionPane.cancelButtonText"));
		btnOK.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				mtxt.setText(txtEditor.getText());
				dlg.dispose();
			}
		});
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				dlg.dispose();
			}
		});
		JPanel pnlButton = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		pnlButton.add(btnOK);
		pnlButton.add(btnCancel);
		JScrollPane scr = new JScrollPane(txtEditor);
		scr.setPreferredSize(new Dimension(480, 320));
		dlg.getContentPane().add(scr, BorderLayout.CENTER);
		dlg.getContentPane().add(pnlButton, BorderLayout.SOUTH);
		// Closing the window has the same effect as Cancel: the control keeps its text.
		dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dlg.pack();
		dlg.setLocationRelativeTo(mtxt);
		// This call blocks until OK, Cancel or closing disposes the dialog.
		dlg.setVisible(true);
	}
}
