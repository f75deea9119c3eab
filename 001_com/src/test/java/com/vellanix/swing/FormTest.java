/*
 * Builds a JXFrame subclass from a description file and a language file written into a static
 * temporary folder. It checks validation messages, relabelling on a language change, table rules,
 * FormData's map, row and backup handling, and the DialogLogin form. Swing work runs on the EDT
 * through onEdt, while runAndReadMessage lets the test thread read and close a dialog that a job
 * opens. Each test stores its window in mwnd, which close disposes.
 */
package com.vellanix.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellanix.dictionary.DefaultDictionary;
import com.vellanix.monitor.DialogLogin;
import com.vellanix.util.Global;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Forms built from their description and language files (run under Xvfb)
 */
class FormTest {
	/**
	 * Static so the nested TestForm can return it from getConfigBase and getDictionaryBase;
	 * buildForm rewrites both files before each form is made.
	 */
	@TempDir
	static Path mpathDir;

	private Window mwnd;

	/** A form whose files lie in the test's folder: TestForm.properties, TestForm&lt;LANG&gt;.txt */
	static class TestForm extends JXFrame {
		public String getConfigBase() {
			return mpathDir + "/";
		}

		public String getDictionaryBase() {
			return mpathDir + "/";
		}

		/**
		 * With this key the form reads TestForm.properties, and TestFormEN.txt while the language
		 * is EN.
		 */
		public String getKey() {
			return "TestForm";
		}
	}

	/**
	 * Name, BirthDate and Amount take ModelIndex 0 to 2, while Items has none. Amount has Scale 2,
	 * which is why 12.5 reads back as 12.50. The Items table checks Qty against Code in the same
	 * row, checks Code for duplicates with the DuplicateCode text, and runs a Custom script that
	 * allows fewer than 3 rows.
	 */
	static final String DESCRIPTION = String.join("\n",
			"Field", "{",
			"Text = Name", "{", "ModelIndex = 0", "Validation", "{", "Mandatory", "RegEx = [A-Za-z ]+", "}", "}",
			"Date = BirthDate", "{", "ModelIndex = 1", "Validation", "{", "Mandatory", "SmallerThan = 'sysdate'", "}", "}",
			"Number = Amount", "{", "ModelIndex = 2", "DataLength", "{", "Length = 8", "Scale = 2", "}",
			"Validation", "{", "GreaterThan = '0'", "}", "}",
			"Table = Items", "{", "Column", "{", "Code = 0", "Qty = 1", "{", "Validation", "{", "SmallerOrEquals = Column.Code", "}", "}", "}",
			"Validation", "{", "UniqueColumn = 0", "{", "Message = DuplicateCode", "}",
			"Custom = formData.getField(\"Items\").getData().size() < 3", "}", "}",
			"}",
			"Layout", "{",
			"Label = Name", "Control = Name", "{", "x = 1", "}",
			"Label = BirthDate", "{", "y = 1", "}", "Control = BirthDate", "{", "x = 1", "y = 1", "}",
			"Label = Amount", "{", "y = 2", "}", "Control = Amount", "{", "x = 1", "y = 2", "}",
			"ScrollPane = Items", "{", "y = 3", "w = 2", "}",
			"}");

	static final String LANGUAGE = "Title = Test\nName = Name\nBirthDate = Birth date\nAmount = Amount\nCode = Code\nQty = Qty\n"
			+ "DuplicateCode = $1 repeats\n";

	static <T> T onEdt(final Callable<T> job) throws Exception {
		final Object[] obj = new Object[2];
		SwingUtilities.invokeAndWait(() -> {
			try {
				obj[0] = job.call();
			} catch (Exception e) {
				obj[1] = e;
			}
		});
		if (obj[1] != null) throw (Exception) obj[1];
		return (T) obj[0];
	}

	/**
	 * Runs the job as a user's click would and returns its result, with the message a dialog showed
	 * on the way (closed here) or null
	 */
	static Object[] runAndReadMessage(final Callable<Object> job) throws Exception {
		// obj[0] holds the job's result, or the exception it threw, and obj[1] the last dialog
		// message seen.
		final Object[] obj = new Object[2];
		// invokeLater, not invokeAndWait, keeps the test thread free to find and close a dialog
		// that the job waits on.
		SwingUtilities.invokeLater(() -> {
			try {
				obj[0] = job.call();
			} catch (Exception e) {
				obj[0] = e;
			}
		});
		// Polls up to 200 times at 25 ms, about 5 seconds, and ends once the job has returned; a
		// job that returns null keeps polling for the full time.
		for (int i = 0; i < 200 && obj[0] == null; i++) {
			Thread.sleep(25);
			onEdt(() -> {
				for (Window wnd : Window.getWindows()) {
					if (wnd instanceof JDialog && wnd.isShowing() && ((JDialog) wnd).getContentPane().getComponentCount() > 0
							&& ((JDialog) wnd).getContentPane().getComponent(0) instanceof JOptionPane) {
						obj[1] = String.valueOf(((JOptionPane) ((JDialog) wnd).getContentPane().getComponent(0)).getMessage());
						// Disposing the dialog lets the job that opened it go on and return.
						wnd.dispose();
					}
				}
				return null;
			});
		}
		// An empty EDT round lets events queued by the job finish before the result is read.
		onEdt(() -> null);
		return new Object[]{obj[0], obj[1]};
	}

	static TestForm buildForm() throws Exception {
		Files.write(mpathDir.resolve("TestForm.properties"), DESCRIPTION.getBytes("UTF-8"));
		Files.write(mpathDir.resolve("TestFormEN.txt"), LANGUAGE.getBytes("UTF-8"));
		return onEdt(() -> {
			TestForm frm = new TestForm();
			frm.buildForm();
			frm.setVisible(true);
			return frm;
		});
	}

	@AfterEach
	void close() throws Exception {
		onEdt(() -> {
			if (mwnd != null) mwnd.dispose();
			return null;
		});
	}

	@Test
	void formRefusesBadInputWithTheDictionaryMessageAndRelabels() throws Exception {
		final TestForm frm = buildForm();
		mwnd = frm;
		final FormData data = frm.getFormData();
		assertEquals("Birth date", onEdt(() -> ((JLabel) data.getLayout("BirthDate")).getText()));
		assertEquals(Arrays.asList("Empty", "Name must not be empty"), Arrays.asList(runAndReadMessage(() -> frm.validateInput() ? "Valid" : "Empty")));

		onEdt(() -> {
			data.setFieldValue("Name", "Ann Lee");
			data.setFieldValue("BirthDate", "31/02/1990");
			return null;
		});
		// 31/02/1990 names a day that does not exist and is reported as a format error.
		assertEquals("Birth date is not in a valid format", runAndReadMessage(() -> frm.validateInput())[1]);
		onEdt(() -> {
			data.setFieldValue("BirthDate", "28/02/1990");
			data.setFieldValue("Amount", "0");
			return null;
		});
		// 0 fails GreaterThan '0'; 12.5 then passes every rule with no message.
		assertEquals("Amount must be greater than 0", runAndReadMessage(() -> frm.validateInput())[1]);
		onEdt(() -> {
			data.setFieldValue("Amount", "12.5");
			return null;
		});
		assertEquals(Arrays.asList(true, null), Arrays.asList(runAndReadMessage(() -> frm.validateInput())));

		// A language change relabels the open form
		Files.write(mpathDir.resolve("TestFormXX.txt"), "BirthDate = Geburtsdatum\n".getBytes("UTF-8"));
		try {
			assertEquals("Geburtsdatum", onEdt(() -> {
				// TestFormXX.txt gives only BirthDate; the finally block sets EN back so later
				// tests read English labels.
				Skin.LANGUAGE_CHANGE_LISTENER.changeDictionary("XX");
				return ((JLabel) data.getLayout("BirthDate")).getText();
			}));
		} finally {
			DefaultDictionary.setCurrentLanguage("EN");
		}
	}

	@Test
	void tableRulesUniqueColumnWithItsMessageAndCustomScript() throws Exception {
		final TestForm frm = buildForm();
		mwnd = frm;
		final VectorTable tbl = (VectorTable) frm.getFormData().getField("Items");
		onEdt(() -> {
			frm.getFormData().setFieldValue("Name", "Ann");
			frm.getFormData().setFieldValue("BirthDate", "01/01/2000");
			// Rows [A, 1] and [A, 2] repeat Code A.
			tbl.setData(new Vector(Arrays.asList(new Vector(Arrays.asList("A", "1")), new Vector(Arrays.asList("A", "2")))));
			return null;
		});
		// The rule's Message names a language text, filled with the rule's parameter
		assertEquals(Arrays.asList(false, "Code repeats"), Arrays.asList(runAndReadMessage(() -> frm.validateInput())));
		// Three rows: the table's Custom script refuses
		onEdt(() -> {
			((Vector) tbl.getData().elementAt(1)).setElementAt("B", 0);
			// After this the rows are [A, 1], [B, 2] and [C, 3], so Code no longer repeats.
			tbl.addRow(new Vector(Arrays.asList("C", "3")));
			return null;
		});
		assertEquals(false, runAndReadMessage(() -> frm.validateInput())[0]);
		onEdt(() -> {
			// Deleting row 0 leaves [B, 2] and [C, 3], which pass every table rule.
			tbl.deleteRow(0);
			return null;
		});
		assertEquals(true, runAndReadMessage(() -> frm.validateInput())[0]);
		// A column compared with another column names that column
		onEdt(() -> ((Vector) tbl.getData().elementAt(0)).set(1, "Z"));
		// Row 0 is now [B, Z], which fails its SmallerOrEquals rule.
		assertEquals("Qty must be smaller than or equal to Code", runAndReadMessage(() -> frm.validateInput())[1]);
	}

	@Test
	void formDataStoresToMapAndRowLoadsBackAndTracksChanges() throws Exception {
		final TestForm frm = buildForm();
		mwnd = frm;
		final FormData data = frm.getFormData();
		onEdt(() -> {
			data.setFieldValue("Name", "Ann");
			data.setFieldValue("BirthDate", "01/02/2000");
			data.setFieldValue("Amount", "12.5");
			data.setFieldValue("Items", new Vector(Arrays.asList(new Vector(Arrays.asList("A", "1")))));
			Map map = new HashMap();
			// Into a Map each value is keyed by field name; clearFieldValue then empties the text
			// fields and the table.
			data.storeFieldValue(map);
			data.clearFieldValue();
			assertEquals("", data.getFieldString("Name"));
			assertEquals(0, ((Vector) data.getFieldValue("Items")).size());
			data.loadFieldValue(map);
			assertEquals("Ann", data.getFieldValue("Name"));
			assertEquals("01/02/2000", data.getFieldValue("BirthDate"));
			assertEquals("12.50", data.getFieldValue("Amount"));
			assertEquals("[[A, 1]]", data.getFieldValue("Items").toString());
			// A row holds the fields at their ModelIndex
			Vector vtRow = new Vector();
			// Items has no ModelIndex and is left out of the row.
			data.storeFieldValue(vtRow);
			assertEquals(Arrays.asList("Ann", "01/02/2000", "12.50"), vtRow);
			data.backup();
			assertFalse(data.isChanged());
			// The row has only two values: Name becomes Bob and BirthDate stays the same, so the
			// change map below holds Name but not BirthDate.
			data.loadFieldValue(new Vector(Arrays.asList("Bob", "01/02/2000")));
			assertTrue(data.isChanged());
			Map mapChanged = new HashMap();
			data.storeChangedFieldValue(mapChanged);
			// The table tracks no changes, so it is always stored
			assertEquals("{Items=[[A, 1]], Name=Bob}", new java.util.TreeMap(mapChanged).toString());
			// restore returns to the state saved by backup, so Name is Ann again and nothing
			// counts as changed.
			data.restore();
			assertEquals("Ann", data.getFieldValue("Name"));
			assertFalse(data.isChanged());
			return null;
		});
	}

	@Test
	void dialogLoginOpensFromItsDescriptionAndStoresOnOK() throws Exception {
		String strConfig = Global.FILE_CONFIG;
		Global.FILE_CONFIG = mpathDir.resolve("login.properties").toString();
		// The dialog fills UserName and Host from this file; Other checks that storing keeps keys
		// the dialog does not show.
		Files.write(mpathDir.resolve("login.properties"), "UserName=admin\nHost=localhost\nOther=kept\n".getBytes("UTF-8"));
		try {
			final DialogLogin dlg = onEdt(() -> new DialogLogin(null, null));
			mwnd = dlg;
			// Shown with invokeLater so the test thread goes on even if setVisible blocks until
			// the dialog closes.
			SwingUtilities.invokeLater(() -> dlg.setVisible(true));
			final FormData data = dlg.getFormData();
			assertEquals(Arrays.asList("Log in", "User name", "admin", "localhost", "English"), onEdt(() -> Arrays.asList(dlg.getTitle(),
					((JLabel) data.getLayout("UserName")).getText(), data.getFieldValue("UserName"), data.getFieldValue("Host"),
					((JXCombo) data.getField("Language")).getDisplayValue("EN"))));
			final Callable<Object> clickOK = () -> {
				((AbstractButton) data.getControl("OK")).doClick();
				return dlg.miReturn;
			};
			// With Port empty the click leaves miReturn at 2 and shows the Port message; once the
			// fields are filled it gives 0, closes the dialog and writes the file.
			assertEquals(Arrays.asList(2, "Port must not be empty"), Arrays.asList(runAndReadMessage(clickOK)));
			onEdt(() -> {
				data.setFieldValue("Password", "secret");
				data.setFieldValue("Port", "8338");
				data.setFieldValue("Language", "EN");
				return null;
			});
			assertEquals(Arrays.asList(0, null), Arrays.asList(runAndReadMessage(clickOK)));
			assertFalse(onEdt(() -> dlg.isDisplayable()));
			Hashtable prt = Global.loadHashtable(Global.FILE_CONFIG);
			// Port and Language are saved and Other is kept, while Password is not written.
			assertEquals("admin localhost 8338 EN kept null", prt.get("UserName") + " " + prt.get("Host") + " " + prt.get("Port") + " "
					+ prt.get("Language") + " " + prt.get("Other") + " " + prt.get("Password"));
		} finally {
			Global.FILE_CONFIG = strConfig;
		}
	}
}
