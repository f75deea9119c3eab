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

	private static BodyPart attachment(String strName, String strText) throws Exception {
		MimeBodyPart part = new MimeBodyPart();
		part.setText(strText);
		if (strName != null)
			part.setFileName(strName);
		return part;
	}

	@Test
	void receiverDownloadsTheMatchingAttachmentsAndMovesTheirMessagesToTheBackupFolder() throws Exception {
		GreenMail gm = new GreenMail(ServerSetup.IMAP.dynamicPort());
		gm.start();
		try {
			GreenMailUser user = gm.setUser("recv@localhost", "recv", "secret");
			gm.getManagers().getImapHostManager().createMailbox(user, "Backup");
			user.deliver(message("Reports <reports@example.com>", "Daily report 1", attachment(null, "see"), attachment("report.csv", "a;b")));
			user.deliver(message("Reports <reports@example.com>", "Hello"));
			Files.createDirectories(home.resolve("tmp"));
			System.setProperty("thread.home", home.toString());
			Files.write(home.resolve(ThreadConstant.THREAD_CONFIG_FILE), ("Receive\n{\nClass = com.vellanix.thread.MailReceiver\nParameter\n{\n"
					+ "Host = 127.0.0.1\nPort = " + gm.getImap().getPort() + "\nUser = recv\nPassword = secret\nProtocol = imap\nRemoteDir = INBOX\n"
					+ "LocalDir = " + home.resolve("in") + "\nLocalStyle = Daily\nLocalFileFormat = $BaseFileName_got.$FileExtension\nBackupDir = Backup\n"
					+ "SubjectWildcard = Daily report*\nSenderWildcard = Reports*\nAttachmentWildcard = *.csv\nTempDir = " + home.resolve("tmp")
					+ "\nDelayTime = 3600\n}\n}\n").getBytes("UTF-8"));
			ThreadManager mgr = new ThreadManager();
			mgr.loadThreads();
			mgr.startThread("Receive");
			Path pathGot = home.resolve("in/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "/report_got.csv");
			for (int i = 0; i < 100 && !pathGot.toFile().isFile(); i++)
				Thread.sleep(100);
			mgr.stopThreads();
			for (int i = 0; i < 100 && mgr.getThread("Receive").isRunning(); i++)
				Thread.sleep(100);
			assertEquals("a;b", new String(Files.readAllBytes(pathGot), "UTF-8"));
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
	void subjectSenderAndAttachmentWildcardsChooseTheMessages() throws Exception {
		MailReceiver rcv = new MailReceiver();
		rcv.mstrSubjectWildcard = "Daily report ??";
		// The sender is matched in its HTML-escaped form, name <address>
		rcv.mstrSenderWildcard = "*&lt;reports@example.com&gt;";
		rcv.mstrAttachmentWildcard = "*.CSV";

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
		assertNull(rcv.createListItem(message("reports@example.com", "Daily report 01", attachment("a.csv", "x"))));
		assertNull(rcv.createListItem(message("Reports <reports@example.com>", "Daily report 01", attachment("a.csv.png", "x"))));
		assertNull(rcv.createListItem(message("Reports <reports@example.com>", "Daily report 01")));
		msg.setFlag(Flags.Flag.DELETED, true);
		assertNull(rcv.createListItem(msg));
	}
}
