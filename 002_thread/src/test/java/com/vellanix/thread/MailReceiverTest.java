/*
 * Tests MailReceiver against an in-process GreenMail IMAP server on a free port. runReceiver
 * writes a thread configuration under a temporary thread.home, loads and starts the Receive thread
 * through ThreadManager, and polls until a given condition holds. It then stops the threads and
 * waits for Receive to stop running. The first two tests check the written files and the mailboxes
 * afterwards. The third calls createListItem and afterlistMessage directly on a receiver that was
 * never started, with its wildcard fields set by hand, so it needs no server.
 */
package com.vellanix.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MailReceiverTest {
	@TempDir
	Path home;

	/**
	 * With no parts, the message is plain text, which createListItem is expected to reject.
	 * saveChanges updates the MIME headers before the message is delivered or inspected.
	 */
	private static MimeMessage message(String strFrom, String strSubject, BodyPart... part) throws Exception {
		MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()));
		msg.setFrom(new InternetAddress(strFrom));
		msg.setRecipients(Message.RecipientType.TO, "recv@localhost");
		msg.setSubject(strSubject);
		msg.setSentDate(new Date());
		if (part.length == 0)
			msg.setText("no attachment");
		else
			msg.setContent(new MimeMultipart(part));
		msg.saveChanges();
		return msg;
	}

	/**
	 * A null name leaves the part without a file name, as in the first part of several test
	 * messages; the receiver is expected to pass over such a part.
	 */
	private static BodyPart attachment(String strName, String strText) throws Exception {
		MimeBodyPart part = new MimeBodyPart();
		part.setText(strText);
		if (strName != null)
			part.setFileName(strName);
		return part;
	}

	/** Runs the thread Receive against the server until the condition holds, then stops it */
	private ThreadManager runReceiver(GreenMail gm, String strBackupDir, java.util.function.BooleanSupplier cond) throws Exception {
		Files.createDirectories(home.resolve("tmp"));
		// thread.home is global to the JVM, so each test clears it in finally. The configuration
		// is written to THREAD_CONFIG_FILE under home.
		System.setProperty("thread.home", home.toString());
		// Receive reads INBOX and keeps messages that match the subject Daily report*, the sender
		// Reports* and a *.csv attachment. It stores them in a Daily dated folder under in, and
		// LocalFileFormat renames report.csv to report_got.csv.
		Files.write(home.resolve(ThreadConstant.THREAD_CONFIG_FILE), ("Receive\n{\nClass = com.vellanix.thread.MailReceiver\nParameter\n{\n"
				+ "Host = 127.0.0.1\nPort = " + gm.getImap().getPort() + "\nUser = recv\nPassword = secret\nProtocol = imap\nRemoteDir = INBOX\n"
				+ "LocalDir = " + home.resolve("in") + "\nLocalStyle = Daily\nLocalFileFormat = $BaseFileName_got.$FileExtension\nBackupDir = " + strBackupDir
				+ "\nSubjectWildcard = Daily report*\nSenderWildcard = Reports*\nAttachmentWildcard = *.csv\nTempDir = " + home.resolve("tmp")
				+ "\nDelayTime = 3600\n}\n}\n").getBytes("UTF-8"));
		ThreadManager mgr = new ThreadManager();
		mgr.loadThreads();
		mgr.startThread("Receive");
		// Polls up to 100 times at 100 ms, about ten seconds. Running out of time is not a failure
		// here; the caller asserts afterwards.
		for (int i = 0; i < 100 && !cond.getAsBoolean(); i++)
			Thread.sleep(100);
		mgr.stopThreads();
		// stopThreads only asks the thread to stop, so this loop waits up to ten seconds for
		// Receive to finish running.
		for (int i = 0; i < 100 && mgr.getThread("Receive").isRunning(); i++)
			Thread.sleep(100);
		return mgr;
	}

	/**
	 * Formatted the same way as the dated folder the Daily style is expected to create under in.
	 */
	private static final String TODAY = new SimpleDateFormat("yyyyMMdd").format(new Date());

	@Test
	void receiverDownloadsTheMatchingAttachmentsAndMovesTheirMessagesToTheBackupFolder() throws Exception {
		GreenMail gm = new GreenMail(ServerSetup.IMAP.dynamicPort());
		gm.start();
		try {
			GreenMailUser user = gm.setUser("recv@localhost", "recv", "secret");
			gm.getManagers().getImapHostManager().createMailbox(user, "Backup");
			// The first part has no file name and is skipped, while the second, report.csv, is
			// downloaded. The Hello message fails the subject wildcard and must stay in INBOX.
			user.deliver(message("Reports <reports@example.com>", "Daily report 1", attachment(null, "see"), attachment("report.csv", "a;b")));
			user.deliver(message("Reports <reports@example.com>", "Hello"));
			Path pathGot = home.resolve("in/" + TODAY + "/report_got.csv");
			// With BackupDir set to Backup, the folder created above, the matched message is
			// expected to move there after its download.
			ThreadManager mgr = runReceiver(gm, "Backup", () -> pathGot.toFile().isFile());
			assertEquals("a;b", new String(Files.readAllBytes(pathGot), "UTF-8"));
			// mailstore is read directly: the receiver must have disconnected by the time it
			// stopped.
			assertTrue(!((MailReceiver) mgr.getThread("Receive")).mailstore.isConnected());

			Store store = Session.getInstance(new Properties()).getStore("imap");
			store.connect("127.0.0.1", gm.getImap().getPort(), "recv", "secret");
			Folder fld = store.getFolder("INBOX");
			fld.open(Folder.READ_ONLY);
			assertEquals(1, fld.getMessageCount());
			assertEquals("Hello", fld.getMessage(1).getSubject());
			fld = store.getFolder("Backup");
			fld.open(Folder.READ_ONLY);
			assertEquals("Daily report 1", fld.getMessage(1).getSubject());
			store.close();
		} finally {
			System.clearProperty("thread.home");
			gm.stop();
		}
	}

	@Test
	void messageWhoseFileCanNotBeMovedStaysOnTheServer() throws Exception {
		GreenMail gm = new GreenMail(ServerSetup.IMAP.dynamicPort());
		gm.start();
		try {
			gm.setUser("recv@localhost", "recv", "secret").deliver(message("Reports <reports@example.com>", "Daily report 2", attachment("report.csv", "a;b")));
			// A file takes the name of the day's folder, so the attachment can not be moved there
			Files.createDirectories(home.resolve("in"));
			// An empty file with the day's folder name blocks the move. BackupDir is empty here,
			// and the message must stay on the server while the thread log records the error.
			Files.write(home.resolve("in/" + TODAY), new byte[0]);
			Path pathLog = home.resolve("Log/Receive.log");
			// Waits for the error line in Log/Receive.log. readAll turns a log that does not exist
			// yet into empty bytes, so the condition stays false instead of throwing.
			runReceiver(gm, "", () -> new String(readAll(pathLog)).contains("Error occured"));
			assertTrue(new String(readAll(pathLog)).contains("Error occured"));
			assertEquals(1, gm.getReceivedMessages().length);
		} finally {
			System.clearProperty("thread.home");
			gm.stop();
		}
	}

	private static byte[] readAll(Path path) {
		try {
			return Files.readAllBytes(path);
		} catch (java.io.IOException e) {
			return new byte[0];
		}
	}

	@Test
	void subjectSenderAndAttachmentWildcardsChooseTheMessages() throws Exception {
		MailReceiver rcv = new MailReceiver();
		// Each ? stands for exactly one character, so Daily report 01 matches while Daily report
		// 100 does not. The first call also shows that case is ignored: daily REPORT 01 matches,
		// and *.CSV matches nested.csv.
		rcv.mstrSubjectWildcard = "Daily report ??";
		// The sender is matched in its HTML-escaped form, name <address>
		rcv.mstrSenderWildcard = "*&lt;reports@example.com&gt;";
		rcv.mstrAttachmentWildcard = "*.CSV";

		// A nested multipart holding chart.png and nested.csv comes before last.csv, and the test
		// expects nested.csv to be chosen over last.csv.
		MimeMultipart mpNested = new MimeMultipart(attachment("chart.png", "png"), attachment("nested.csv", "1;2"));
		MimeBodyPart partNested = new MimeBodyPart();
		partNested.setContent(mpNested);
		MimeMessage msg = message("Reports <reports@example.com>", "daily REPORT 01", attachment(null, "body"), partNested, attachment("last.csv", "x"));
		MessagePartInfo mpi = rcv.createListItem(msg);
		assertEquals("nested.csv", mpi.mstrName);
		assertTrue(mpi.mstrContentType.startsWith("text/plain"), mpi.mstrContentType);
		assertEquals("1;2", mpi.mstrTextContent);

		assertNull(rcv.createListItem(message("Reports <reports@example.com>", "Daily report 100", attachment("a.csv", "x"))));
		assertNull(rcv.createListItem(message("Other <other@example.com>", "Daily report 01", attachment("a.csv", "x"))));
		// A bare address has no &lt;...&gt; part, so the sender wildcard fails.
		assertNull(rcv.createListItem(message("reports@example.com", "Daily report 01", attachment("a.csv", "x"))));
		// a.csv.png ends in .png, so *.CSV, which must match the whole name, does not match it.
		assertNull(rcv.createListItem(message("Reports <reports@example.com>", "Daily report 01", attachment("a.csv.png", "x"))));
		assertNull(rcv.createListItem(message("Reports <reports@example.com>", "Daily report 01")));
		// A message without a sent date sorts first
		MimeMessage msgUndated = message("Reports <reports@example.com>", "Daily report 02", attachment("b.csv", "y"));
		msgUndated.removeHeader("Date");
		// After afterlistMessage reorders mvtMessageList, the message without a Date header is
		// expected first.
		MessagePartInfo mpiUndated = rcv.createListItem(msgUndated);
		mpi.message = msg;
		mpiUndated.message = msgUndated;
		rcv.mvtMessageList = new java.util.Vector(java.util.Arrays.asList(mpi, mpiUndated));
		rcv.afterlistMessage();
		assertEquals(mpiUndated, rcv.mvtMessageList.elementAt(0));
		// A message flagged DELETED is refused even though it matched before.
		msg.setFlag(Flags.Flag.DELETED, true);
		assertNull(rcv.createListItem(msg));
	}
}
