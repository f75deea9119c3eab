/*
 * Carries table rows, a Vector of row Vectors, through drag and drop under the single flavor
 * ROWS_FLAVOR; getTransferData hands back the very vector given to the constructor, so later
 * changes to it are seen by the receiver.
 */
package com.vellanix.swing;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.Vector;

/**
 * The rows a DnDVectorTable drags: a Vector of row Vectors, in one flavor.
 */
public class TransferableData implements Transferable {
	public static final DataFlavor ROWS_FLAVOR = new DataFlavor(Vector.class, "Table rows");

	private Vector mvtData;

	public TransferableData(Vector vtData) {
		mvtData = vtData;
	}

	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[] {ROWS_FLAVOR};
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return ROWS_FLAVOR.equals(flavor);
	}

	/**
	 * Any other flavor throws UnsupportedFlavorException instead of returning null.
	 */
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (!isDataFlavorSupported(flavor))
			throw new UnsupportedFlavorException(flavor);
		return mvtData;
	}
}
