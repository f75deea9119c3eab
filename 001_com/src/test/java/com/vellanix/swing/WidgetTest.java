/*
 * Drives single input widgets on a real frame: masked, filtered and allowance-limited text, a
 * number field with scale and thousands separator, backup and restore change tracking, the error
 * dialog's text, and static tree building, searching and removal. Each test runs its body on the
 * event thread through onEdt, which sends exceptions back to the test thread, and shows its
 * widgets with show. close then disposes the last frame after every test. Input arrives as
 * KEY_TYPED events and focus loss as direct listener calls, so results do not depend on which
 * window holds focus.
 */
package com.vellanix.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellanix.util.AppException;
import com.vellanix.util.NumberUtil;

import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The single widgets on screen (run under Xvfb): typing goes through key events as a user's would.
 */
class WidgetTest {
	/**
	 * Set by show and disposed by close after each test.
	 */
	private JFrame frm;

	/**
	 * Lets the anonymous bodies throw checked exceptions, which Runnable cannot.
	 */
	private interface Job {
		void run() throws Exception;
	}

	/**
	 * Runs the job on the event thread and waits for it. Any Exception is stored in ex and
	 * rethrown on the calling thread; Errors such as failed assertions are not caught here, and
	 * invokeAndWait passes them on wrapped in InvocationTargetException.
	 */
	private static void onEdt(final Job job) throws Exception {
		final Exception[] ex = new Exception[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					job.run();
				} catch (Exception e) {
					ex[0] = e;
				}
			}
		});
		if (ex[0] != null) throw ex[0];
	}

	/**
	 * Stacks the components in one column and shows them packed; each call creates a new frame
	 * stored in frm.
	 */
	private void show(JComponent... cmp) {
		frm = new JFrame();
		frm.getContentPane().setLayout(new GridLayout(0, 1));
		for (JComponent c : cmp) frm.getContentPane().add(c);
		frm.pack();
		frm.setVisible(true);
	}

	/**
	 * Sends one KEY_TYPED event per character, with VK_UNDEFINED as typed events require, so masks
	 * and filters see one character at a time, as they would from a keyboard.
	 */
	private static void type(JComponent cmp, String str) {
		for (char c : str.toCharArray()) {
			cmp.dispatchEvent(new KeyEvent(cmp, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c));
		}
	}

	/**
	 * Calls the focus listeners directly rather than moving focus, so the focus-lost handling runs
	 * even when the window is not focused.
	 */
	private static void loseFocus(JComponent cmp) {
		FocusEvent e = new FocusEvent(cmp, FocusEvent.FOCUS_LOST);
		for (FocusListener lsn : cmp.getFocusListeners()) lsn.focusLost(e);
	}

	@AfterEach
	void close() throws Exception {
		onEdt(new Job() {
			public void run() {
				if (frm != null) frm.dispose();
			}
		});
	}

	@Test
	void textTakesAndRefusesTypedCharacters() throws Exception {
		onEdt(new Job() {
			public void run() {
				JXText txtMask = new JXText();
				JXText txtFilter = new JXText();
				JXText txtAllow = new JXText();
				show(txtMask, txtFilter, txtAllow);
				// Mask: 'x' is no digit, '-' is put in before a letter, 'c' runs past the mask
				txtMask.setMask("999-cc");
				// Traced: 1 taken, x refused, 2 and 3 taken, '-' put in before a, a and b taken, c
				// dropped past the end, giving "123-ab".
				type(txtMask, "1x23abc");
				assertEquals("123-ab", txtMask.getText());
				// Filter refuses digits, upper-case correction, then the maximum length stops
				txtFilter.setFilter("0-9");
				txtFilter.setAutoCorrectMode(MaskedDocument.AUTO_CORRECT_UPPER);
				txtFilter.setMaxLength(5);
				// Traced: a and b become A and B, 1 is refused, c, d and e become C, D and E for
				// five characters, and f is refused.
				type(txtFilter, "ab1cdef");
				assertEquals("ABCDE", txtFilter.getText());
				// Allowance: only its ranges (here a-c and the code of x) are taken
				txtAllow.setAllowance("a-c,120");
				type(txtAllow, "abdx-");
				assertEquals("abx", txtAllow.getText());
				// The numeric code in the allowance is reported back as its character.
				assertEquals("a-c,x", txtAllow.getAllowance());
			}
		});
	}

	@Test
	void numberWithScaleAndSeparator() throws Exception {
		onEdt(new Job() {
			public void run() throws Exception {
				JXNumber num = new JXNumber();
				show(num);
				num.setDataLength(6, 2);
				num.show1000Separator(true);
				// Four integer digits and two decimals at most
				type(num, "12345.678");
				assertEquals("1234.67", num.getText());
				assertEquals("1234.67", num.getValue());
				loseFocus(num);
				assertEquals("1,234.67", num.getText());
				// The value reads back with the format the validation compares by
				assertEquals(1234.67, NumberUtil.toNumber((String) num.getValue(), num.getNumberFormat()), 0);
				// The value is shown to the field's two decimals, so -98.5 reads "-98.50".
				num.setValue(new BigDecimal("-98.5"));
				assertEquals("-98.50", num.getText());
				num.setValue("");
				// With negatives off, the minus sign is dropped and only 5 remains.
				num.setNegative(false);
				type(num, "-5");
				assertEquals("5", num.getText());
				// With scale 0 and no separator, the format is "0"; six digits fill the length, so
				// a seventh is refused.
				num.setDataLength(6, 0);
				num.show1000Separator(false);
				num.setValue("123456");
				assertEquals("123456", num.getText());
				assertEquals("0", num.getNumberFormat());
				type(num, "7");
				assertEquals("123456", num.getText());
			}
		});
	}

	@Test
	void changeTracking() throws Exception {
		onEdt(new Job() {
			public void run() {
				JXText txt = new JXText();
				JXCheckBox chk = new JXCheckBox();
				JXNumber num = new JXNumber();
				show(txt, chk, num);
				txt.setValue("abc");
				chk.setValue("true");
				num.setValue("1234.5");
				txt.backup();
				chk.backup();
				num.backup();
				assertFalse(txt.isChanged() || chk.isChanged() || num.isChanged());
				// Reformatting the shown number is no change
				loseFocus(num);
				assertFalse(num.isChanged());
				type(txt, "d");
				// A click flips the backed-up "true" to "false".
				chk.doClick();
				assertTrue(txt.isChanged());
				assertTrue(chk.isChanged());
				assertEquals("false", chk.getValue());
				// restore returns each widget to its backed-up value, and isChanged goes back to
				// false.
				txt.restore();
				chk.restore();
				assertEquals("abc", txt.getValue());
				assertEquals("true", chk.getValue());
				assertFalse(txt.isChanged() || chk.isChanged());
			}
		});
	}

	/**
	 * Shows the dialog as the program does and reads the message off the screen
	 */
	private static String shownMessage(final Exception e) throws Exception {
		// The dialog is modal, so it is shown with invokeLater; blocking here would stop the
		// polling below.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				MessageBox.showMessageDialog(null, e, "Title", JOptionPane.ERROR_MESSAGE);
			}
		});
		// Polls up to 100 times at 50 ms, about five seconds. Each poll runs on the event thread,
		// reads the message of the JOptionPane at position 0 of a showing dialog's content pane,
		// and disposes the dialog, which ends the modal call.
		for (int i = 0; i < 100; i++) {
			Thread.sleep(50);
			final String[] str = new String[1];
			onEdt(new Job() {
				public void run() {
					for (Window wnd : Window.getWindows()) {
						if (wnd instanceof JDialog && wnd.isShowing()) {
							str[0] = String.valueOf(((JOptionPane) ((JDialog) wnd).getContentPane().getComponent(0)).getMessage());
							wnd.dispose();
						}
					}
				}
			});
			if (str[0] != null) return str[0];
		}
		throw new Exception("no dialog shown");
	}

	@Test
	void messageBoxShowsErrorDictionaryText() throws Exception {
		// A code the dictionary knows is shown as its text, with the parameter filled in.
		assertEquals("User name must not be empty", shownMessage(new AppException("FSS-00002", "login", "User name")));
		// A code the dictionary lacks, and other exceptions, show their own message
		assertEquals("XYZ-1: login (p)", shownMessage(new AppException("XYZ-1", "login", "p")));
		assertEquals("refused", shownMessage(new java.io.IOException("refused")));
	}

	/**
	 * A tree row holds the ID, a name and, when given, the child Vector in cell 2, the index later
	 * passed to buildTree and removeNodeFromAllParent.
	 */
	private static Vector row(String strID, Vector vtChild) {
		Vector vt = new Vector(Arrays.asList(strID, "name " + strID));
		if (vtChild != null) vt.addElement(vtChild);
		return vt;
	}

	@Test
	void treeBuildFindAndRemoveKeepsEveryChild() throws Exception {
		onEdt(new Job() {
			public void run() {
				JXTree tree = new JXTree();
				show(tree);
				Vector vtB = new Vector(Arrays.asList(row("B1", null), row("B2", null), row("B3", null)));
				Vector vtData = new Vector(Arrays.asList(row("A", null), row("B", vtB)));
				DefaultMutableTreeNode ndRoot = new DefaultMutableTreeNode(row("Root", null));
				// Children are read from cell 2 of each row, so B gets three child nodes and A
				// none.
				JXTree.buildTree(ndRoot, vtData, 2);
				tree.setRoot(ndRoot);
				tree.expandAll();
				// findNode compares the keys against the cells listed by index, here the ID in
				// cell 0, and searches the whole subtree: B3 is found from the root.
				DefaultMutableTreeNode ndB = JXTree.findNode(ndRoot, new Object[]{"B"}, new int[]{0});
				assertEquals(3, ndB.getChildCount());
				assertSame(ndB.getChildAt(2), JXTree.findNode(ndRoot, new Object[]{"B3"}, new int[]{0}));
				tree.setSelectionPath(new TreePath(ndB.getPath()));
				// With B selected and false passed, B's children take its place, and the selection
				// moves up to the root.
				JXTree.removeTree(tree, ndB, false);
				// B's three children move up to the root, after A
				assertEquals(4, ndRoot.getChildCount());
				String strIDs = "";
				for (int i = 0; i < ndRoot.getChildCount(); i++) {
					strIDs += ((Vector) ((DefaultMutableTreeNode) ndRoot.getChildAt(i)).getUserObject()).elementAt(0);
				}
				assertEquals("AB1B2B3", strIDs);
				assertEquals(null, JXTree.findNode(ndRoot, new Object[]{"B"}, new int[]{0}));
				assertEquals(ndRoot, tree.getSelectionPath().getLastPathComponent());
				// The view shows them too
				assertEquals(5, tree.getRowCount());
				// With no selection a node is removed too
				tree.clearSelection();
				JXTree.removeTree(tree, JXTree.findNode(ndRoot, new Object[]{"B1"}, new int[]{0}), false);
				assertEquals(3, ndRoot.getChildCount());
				// Leaf rows without a children column are passed over
				Vector vtRootData = (Vector) ndRoot.getUserObject();
				vtRootData.addElement(new Vector(Arrays.asList(row("A", null))));
				JXTree.removeNodeFromAllParent(ndRoot, row("A", null), true, 0, 2);
				assertEquals(0, ((Vector) vtRootData.elementAt(2)).size());
			}
		});
	}
}
