package com.vellanix.swing;

import java.awt.Window;
import java.util.Vector;

/**
 * The open application windows, at most one per class (JXFrame keeps it so).
 */
public class WindowManager {
	private static Vector mvtWindow = new Vector();	// <Window>

	public static synchronized void addWindow(Window wnd) {
		// Adding the same window twice keeps a single entry.
		if (!mvtWindow.contains(wnd)) mvtWindow.addElement(wnd);
	}

	public static synchronized void removeWindow(Window wnd) {
		mvtWindow.removeElement(wnd);
	}

	/**
	 * The open window of exactly this class, or null
	 */
	public static synchronized Window getWindow(Class cls) {
		for (int i = 0; i < mvtWindow.size(); i++) {
			Window wnd = (Window) mvtWindow.elementAt(i);
			// Only an exact class match counts; a window of a subclass of cls is not returned.
			if (wnd.getClass() == cls) return wnd;
		}
		return null;
	}

	/**
	 * Forgets the windows that were disposed without being removed
	 */
	public static synchronized void refresh() {
		// Walks backwards so that removing an element does not skip the one after it.
		for (int i = mvtWindow.size() - 1; i >= 0; i--) {
			if (!((Window) mvtWindow.elementAt(i)).isDisplayable()) mvtWindow.removeElementAt(i);
		}
	}
}
