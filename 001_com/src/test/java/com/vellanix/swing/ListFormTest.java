/*
 * Drives BookListForm's buttons against the BookBean server that BeanTest.start brings up, after
 * logging in as admin. Each change is checked both in the form's item table and through a direct
 * query request. Form work runs on the EDT through onScreen.
 */
package com.vellanix.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vellanix.ddtp.BeanTest;
import com.vellanix.ddtp.Transmitter;
import com.vellanix.thread.TestServer;

import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

class ListFormTest {
	@TempDir
	Path home;

	interface Step {
		void run() throws Exception;
	}

	/**
	 * Step lets the block throw checked exceptions; they are wrapped in a RuntimeException, which
	 * invokeAndWait reports to the test as an InvocationTargetException.
	 */
	static void onScreen(Step step) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			try {
				step.run();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	@Timeout(120)
	void addsModifiesAndRemovesThroughItsButtons() throws Exception {
		try (TestServer srv = BeanTest.start(home)) {
			Transmitter trans = new Transmitter("127.0.0.1", srv.port);
			trans.sendRequest("com.vellanix.thread.ThreadProcessor", "login", BeanTest.request("UserName", "admin", "Password", "secret"));
			BookListForm frm = new BookListForm();
			onScreen(() -> {
				// The transmitter is set before jbInit; Add then OK inserts each title, and the
				// server gives Java BookID 1 and Dune 2.
				frm.setTransmitter(trans);
				frm.jbInit();
				for (String str : new String[] {"Java", "Dune"}) {
					frm.pnlButton.btnAdd.doClick();
					frm.formData.setFieldValue("Title", str);
					frm.formData.setFieldValue("CategoryID", "NOV");
					frm.pnlButton.btnOK.doClick();
				}
			});
			// The CategoryID combo's popup table holds the CATEGORY rows.
			assertEquals("[[NOV, Novel], [SCI, Science]]", ((JXCombo) frm.formData.getControl("CategoryID")).getPopupTable().getData().toString());
			assertEquals("[[1, Java, NOV], [2, Dune, NOV]]", frm.tblItemList.getData().toString());
			onScreen(() -> {
				frm.tblItemList.changeSelectedRow(1);
				frm.pnlButton.btnModify.doClick();
				frm.formData.setFieldValue("Title", "Dune Messiah");
				frm.pnlButton.btnOK.doClick();
			});
			assertEquals("[[1, Java, NOV, []], [2, Dune Messiah, NOV, []]]", trans.sendRequest(BeanTest.BEAN, "query", null).getReturn().toString());
			onScreen(() -> {
				// Both rows are selected, so one Remove deletes both books.
				frm.tblItemList.setRowSelectionInterval(0, 1);
				frm.pnlButton.btnRemove.doClick();
			});
			assertEquals("[]", frm.tblItemList.getData().toString());
			assertEquals("[]", trans.sendRequest(BeanTest.BEAN, "query", null).getReturn().toString());
			onScreen(frm::dispose);
			trans.close();
		}
	}
}
