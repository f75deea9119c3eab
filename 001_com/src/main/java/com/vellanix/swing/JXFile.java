package com.vellanix.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFileChooser;

/**
 * Text field whose choose button opens a file chooser and writes the picked file's absolute path
 * into the text.
 */
public class JXFile extends JXSelectableText implements ActionListener {
	
	public static int MODE_OPEN = 0;
	public static int MODE_SAVE = 1;

	private int selectionMode;
	
	public JXFile() {
		super();
		
		getChooseButton().addActionListener(this);
	}
	
	public void actionPerformed(ActionEvent e) {
		JFileChooser dlg = new JFileChooser();
		int iReturn = JFileChooser.CANCEL_OPTION;
		// Any mode value other than MODE_OPEN, including unknown ones, shows the save dialog;
		// cancel or error leaves the text unchanged.
		if(getSelectionMode() == MODE_OPEN)
			iReturn = dlg.showOpenDialog(this);
		else
			iReturn = dlg.showSaveDialog(this);
		if(iReturn == JFileChooser.APPROVE_OPTION)
			setText(dlg.getSelectedFile().getAbsolutePath());
	}
	
	/**
	 * Bu dosyanýn seçim sonrasýnda popup açýlýrken kaydetmek için mi yoksa var olan bir dosyayý
	 * açmak için mi iþliyeceðini belirtir.
	 * @param selectionMode
	 */
	public void setSelectionMode(int selectionMode) {
		this.selectionMode = selectionMode;
	}
	
	public int getSelectionMode() {
		return selectionMode;
	}
}
