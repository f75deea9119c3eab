/*
 * Runs the mail threads, through a ThreadManager or by calling their steps directly, against an
 * in-process GreenMail SMTP server on a dynamic port. Each test gets a fresh temp home set as
 * thread.home and a new GreenMail; run writes the thread config there, points the alert log at
 * home/Log/alert.log, loads the config and starts the named threads. stop halts every loaded
 * thread and waits for each to end before GreenMail goes down, so no session is still mailing a
 * stopped server. Because Recipient names two addresses, GreenMail receives two messages for every
 * mail sent.
 */
package com.vellanix.thread;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** MailSender, SMTPAlerter and SystemAlerter run by a ThreadManager against GreenMail */
class MailJobTest {
	@TempDir
	Path home;
	/**
	 * Created in start for every test and stopped in stop.
	 */
	GreenMail gm;
	/**
	 * Stays null in tests that drive a thread directly, which stop uses to skip the thread
	 * shutdown.
	 */
	ThreadManager mgr;

	/** Alerts by mail each session while an SMTPAlerter runs */
	public static class Alerting extends ManageableThread {
		protected void processSession() {
			// The text holds angle brackets, a CRLF and a tab so the SMTPAlerter test can check
			// HTML escaping, the <br> and the four &nbsp; in the mail.
			logMonitor("Disk D: <full>\r\n\tonly 1 MB left", shouldAlertByMail());
		}
	}

	@BeforeEach
	void start() {
		System.setProperty("thread.home", home.toString());
		gm = new GreenMail(ServerSetup.SMTP.dynamicPort());
		gm.start();
	}

	@AfterEach
	void stop() throws Exception {
		if (mgr != null) {
			// Threads stop asynchronously, so each is polled until it no longer runs.
			mgr.stopThreads();
			for (ManageableThread thr : mgr.getThreadList())
				await(() -> !thr.isRunning());
		}
		gm.stop();
		System.clearProperty("thread.home");
	}

	private String mail() {
		// SMTP settings shared by every mail thread: the port is GreenMail's dynamic one, and the
		// two recipients split on "; " as msg.getAllRecipients shows.
		return "Host = 127.0.0.1\nPort = " + gm.getSmtp().getPort() + "\nSender = jobs@localhost\nRecipient = ops@localhost; boss@localhost\nDelayTime = 1\n";
	}

	private void run(String strConfig, String... strThreadID) throws Exception {
		// Overwrites the thread config in home, which loadThreads finds through the thread.home
		// property set in start.
		Files.write(home.resolve(ThreadConstant.THREAD_CONFIG_FILE), strConfig.getBytes("UTF-8"));
		mgr = new ThreadManager();
		// The alert log is kept inside home so the SMTPAlerter test can check that the file is
		// gone after mailing.
		mgr.setAlertLogFile(home.resolve("Log/alert.log").toFile());
		mgr.loadThreads();
		for (String str : strThreadID)
			mgr.startThread(str);
	}

	private static void await(BooleanSupplier cond) throws Exception {
		// Polls up to 150 times at 100 ms, about 15 seconds, then asserts once more so a timeout
		// fails on the condition's last value.
		for (int i = 0; i < 150 && !cond.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(cond.getAsBoolean());
	}

	private static String today(String strFormat) {
		return new SimpleDateFormat(strFormat).format(new Date());
	}

	private Path file(String strPath, String strText) throws Exception {
		Path p = home.resolve(strPath);
		Files.createDirectories(p.getParent());
		// Files.write returns the path it wrote, which callers turn into a File for putFile.
		return Files.write(p, strText.getBytes("UTF-8"));
	}

	@Test
	void mailSenderMailsTheFilesOfItsDateFoldersAndBacksThemUp() throws Exception {
		// Only .csv files in date folders from ProcessDate 20240101 on qualify: old.csv, and
		// new.csv in a sub folder of today's folder through Recursive = Y; old.txt misses the
		// wildcard and before.csv lies before the process date.
		file("in/20240101/old.csv", "1;2");
		file("in/20240101/old.txt", "not sent");
		file("in/20231231/before.csv", "before the process date");
		file("in/" + today("yyyyMMdd") + "/sub/new.csv", "3;4");
		run("Send\n{\nClass = com.vellanix.thread.MailSender\nParameter\n{\n" + mail()
				+ "SubjectFormat = $FileName of $ProcessDate\nContentFormat = Sent by $ThreadID\nLocalDir = " + home.resolve("in")
				+ "\nLocalStyle = Daily\nProcessDate = 20240101\nWildcard = *.csv\nRecursive = Y\nBackupDir = " + home.resolve("sent")
				+ "\nBackupStyle = Directly\nBackupFileFormat = $BaseFileName_sent.$FileExtension\n}\n}\n", "Send");
		// Two files to two recipients make four messages; waiting for new_sent.csv also makes sure
		// the later file has been backed up.
		await(() -> gm.getReceivedMessages().length == 4 && home.resolve("sent/new_sent.csv").toFile().isFile());

		// The first message is old.csv, from the earlier date folder.
		MimeMessage msg = gm.getReceivedMessages()[0];
		assertEquals("old.csv of 20240101", msg.getSubject());
		assertEquals("jobs@localhost", msg.getFrom()[0].toString());
		// Part 0 is the ContentFormat text with $ThreadID filled in, part 1 the attached file.
		Multipart mp = (Multipart)msg.getContent();
		assertEquals("Sent by Send", GreenMailUtil.getBody(mp.getBodyPart(0)));
		assertEquals("old.csv", mp.getBodyPart(1).getFileName());
		assertEquals("1;2", GreenMailUtil.getBody(mp.getBodyPart(1)));
		Vector vtSubject = new Vector();
		for (MimeMessage m : gm.getReceivedMessages())
			vtSubject.add(m.getSubject());
		// Even the file from today's folder keeps $ProcessDate 20240101 in its subject.
		assertTrue(vtSubject.contains("new.csv of 20240101"), vtSubject.toString());
		// BackupStyle Directly puts both backups straight into sent, renamed by $BaseFileName and
		// $FileExtension.
		assertArrayEquals(new String[] {"new_sent.csv", "old_sent.csv"}, sorted(home.resolve("sent").toFile().list()));
		assertTrue(home.resolve("in/20240101/old.txt").toFile().isFile());
		assertTrue(home.resolve("in/20231231/before.csv").toFile().isFile());
		// After the run the thread's ProcessDate parameter has been moved on to today.
		await(() -> mgr.getThread("Send").getParameter("ProcessDate").equals(today("yyyyMMdd")));
	}

	private static String[] sorted(String[] str) {
		// File.list gives no fixed order, so the array is sorted in place and returned.
		Arrays.sort(str);
		return str;
	}

	@Test
	void backupFileNameIsTheFormatOfTheFileNameInTheStyleFolder() throws Exception {
		// Drives one MailSender without a manager: parameters, fillParameter, validateParameter,
		// then the file-list steps in the order this test relies on.
		MailSender thr = new MailSender();
		for (String str : mail().split("\n"))
			thr.setParameter(str.split(" = ")[0], str.split(" = ")[1]);
		thr.setParameter("Protocol", "smtp");
		thr.setParameter("SubjectFormat", "$FileName");
		thr.setParameter("LocalDir", home.resolve("in").toString());
		thr.setParameter("Wildcard", "*");
		thr.setParameter("BackupDir", home.resolve("sent").toString());
		thr.setParameter("BackupStyle", "Monthly");
		thr.setParameter("BackupFileFormat", "$BaseFileName_$FileExtension.bak");
		thr.setParameter("LogLevel", "0");
		thr.fillParameter();
		thr.validateParameter();
		thr.beforeProcessFileList();
		// putFile takes each file directly, so the deep folder is never scanned.
		thr.putFile(file("in/deep/er/a.b.csv", "x").toFile());
		thr.putFile(file("in/noext", "y").toFile());
		thr.afterProcessFileList();
		String strFolder = "sent/" + today("yyyyMM") + "/";
		// Monthly style adds a yyyyMM folder; $BaseFileName is everything before the last dot, so
		// a.b.csv gives a.b and csv.
		assertTrue(home.resolve(strFolder + "a.b_csv.bak").toFile().isFile());
		// A name without a dot has an empty extension, giving noext_.bak.
		assertTrue(home.resolve(strFolder + "noext_.bak").toFile().isFile());
		// The source is moved, not copied.
		assertFalse(home.resolve("in/noext").toFile().exists());
		assertEquals(4, gm.getReceivedMessages().length);
	}

	@Test
	void smtpAlerterMailsTheAlertsThatWaitInTheAlertLog() throws Exception {
		// Disk's DelayTime 3600 keeps it to one session within the test, so one alert reaches the
		// alert log; ReleaseInterval 0,60 lets the first mail out at once.
		run("Alert\n{\nClass = com.vellanix.thread.SMTPAlerter\nParameter\n{\n" + mail()
				+ "SubjectFormat = Alert $SequenceNo: $ShortAlert\nContentFormat = <p>From $ThreadID</p>$Content\nDraftDir = " + home.resolve("Draft")
				+ "\nBackupDir = " + home.resolve("Backup") + "\nBackupStyle = Directly\nReleaseInterval = 0,60\n}\n}\n"
				+ "Disk\n{\nName = Disk watch\nClass = com.vellanix.thread.MailJobTest$Alerting\nParameter\n{\nDelayTime = 3600\n}\n}\n", "Alert", "Disk");
		await(() -> gm.getReceivedMessages().length == 2);

		MimeMessage msg = gm.getReceivedMessages()[0];
		// $SequenceNo is 1 for the first mail and $ShortAlert is the first line of the alert,
		// unescaped in the subject.
		assertEquals("Alert 1: Disk D: <full>", msg.getSubject());
		assertEquals("[ops@localhost, boss@localhost]", Arrays.toString(msg.getAllRecipients()));
		String strHtml = GreenMailUtil.getBody(msg);
		assertTrue(msg.getContentType().startsWith("text/html"));
		// In the HTML body the same subject is escaped inside the title.
		assertTrue(strHtml.contains("<title>Alert 1: Disk D: &lt;full&gt;</title>"), strHtml);
		// $Content is replaced by the table buildContentTable makes, whose group header is the
		// thread ID and name.
		assertTrue(strHtml.contains("<p>From Alert</p><table"), strHtml);
		assertTrue(strHtml.contains("<b>Disk - Disk watch</b>"), strHtml);
		assertTrue(strHtml.contains("<td>INFO</td><td>Disk D: &lt;full&gt;<br>&nbsp;&nbsp;&nbsp;&nbsp;only 1 MB left</td>"), strHtml);
		// After a successful send the mail is kept once in BackupDir, the alert log is removed and
		// DraftDir is left empty.
		await(() -> home.resolve("Backup").toFile().list().length == 1);
		assertFalse(home.resolve("Log/alert.log").toFile().exists());
		assertEquals(0, home.resolve("Draft").toFile().list().length);
	}

	@Test
	void releaseScheduleSpacesTheMailsOfARunOfAlerts() throws Exception {
		SMTPAlerter thr = new SMTPAlerter();
		// Intervals are in minutes; getReleaseSchedule turns 0, 5 and 30 into 0, 300000 and
		// 1800000 ms.
		thr.mvtReleaseInterval = new Vector(Arrays.asList("0", "5", "30"));
		thr.mlReleaseSchedule = thr.getReleaseSchedule();
		assertArrayEquals(new long[] {0, 300000, 1800000}, thr.mlReleaseSchedule);
		long lNow = System.currentTimeMillis();
		thr.mlLastReleaseTime = lNow;
		// miSuccessCount picks the interval that must pass since mlLastReleaseTime: count 0 takes
		// 0, so a release just now still allows sending.
		assertTrue(thr.shouldSendMessageNow());
		thr.miSuccessCount = 1;
		// Count 1 needs 5 minutes, which pass only once mlLastReleaseTime is set 300000 ms back.
		assertFalse(thr.shouldSendMessageNow());
		thr.mlLastReleaseTime = lNow - 300000;
		assertTrue(thr.shouldSendMessageNow());
		// A count of 7, past the three entries, takes the last one, 30 minutes: 5 minutes are too
		// few, 30 are enough.
		thr.miSuccessCount = 7;
		assertFalse(thr.shouldSendMessageNow());
		thr.mlLastReleaseTime = lNow - 1800000;
		assertTrue(thr.shouldSendMessageNow());
	}

	@Test
	void contentTableGroupsTheAlertsByThreadWithTheirTotals() throws Exception {
		// Rows are time, thread ID, thread name, alert type and text.
		Vector vt = new Vector();
		vt.add(new Vector(Arrays.asList("01/02/2024 10:00:00", "B", "Bee", "ERROR", "b1")));
		vt.add(new Vector(Arrays.asList("01/02/2024 10:00:01", "A", "", "WARN", "a & 1")));
		vt.add(new Vector(Arrays.asList("01/02/2024 10:00:02", "B", "Bee", "INFO", "b2")));
		String strHtml = SMTPAlerter.buildContentTable(vt);
		// Groups are ordered by thread ID, A before B though B came first; rows keep their input
		// order within a group, an empty name gives a header of the ID alone, text is HTML-escaped
		// and each group ends with its count.
		assertEquals("<table border=\"1\" cellspacing=\"0\" cellpadding=\"4\">\r\n<tr><th>Time</th><th>Type</th><th>Alert</th></tr>\r\n"
				+ "<tr bgcolor=\"#E0E0E0\"><td colspan=\"3\"><b>A</b></td></tr>\r\n"
				+ "<tr><td nowrap>01/02/2024 10:00:01</td><td>WARN</td><td>a &amp; 1</td></tr>\r\n"
				+ "<tr><td colspan=\"2\" align=\"right\"><b>Total</b></td><td align=\"right\">1</td></tr>\r\n"
				+ "<tr bgcolor=\"#E0E0E0\"><td colspan=\"3\"><b>B - Bee</b></td></tr>\r\n"
				+ "<tr><td nowrap>01/02/2024 10:00:00</td><td>ERROR</td><td>b1</td></tr>\r\n"
				+ "<tr><td nowrap>01/02/2024 10:00:02</td><td>INFO</td><td>b2</td></tr>\r\n"
				+ "<tr><td colspan=\"2\" align=\"right\"><b>Total</b></td><td align=\"right\">2</td></tr>\r\n</table>", strHtml);
		// A table of a single alert has no Total row.
		assertFalse(SMTPAlerter.buildContentTable(new Vector(vt.subList(0, 1))).contains("Total"));
	}

	@Test
	void systemAlerterMailsWhatFallsUnderItsSettings() throws Exception {
		// Makes jdbc:oracle URLs in this JVM open databases under home/db, the same ones the
		// SystemAlerter queries later.
		System.setProperty("oracle.stub.dir", home.resolve("db").toString());
		try (Connection cn = DriverManager.getConnection("jdbc:oracle:thin:@localhost:1521:SYSMON", "sa", "")) {
			// What H2 lacks of Oracle's dictionary views
			Statement st = cn.createStatement();
			st.execute("CREATE TABLE dba_data_files (tablespace_name VARCHAR2(30), bytes NUMBER)");
			st.execute("CREATE TABLE dba_free_space (tablespace_name VARCHAR2(30), bytes NUMBER)");
			st.execute("CREATE TABLE all_tab_partitions (table_owner VARCHAR2(30), table_name VARCHAR2(30), partition_name VARCHAR2(30), high_value VARCHAR2(4000), partition_position NUMBER)");
			// Data files hold 500, 1000 and 100 MB; free space is 50 MB for USERS, 800 MB for
			// SYSTEM and none for TEMP.
			st.execute("INSERT INTO dba_data_files VALUES ('USERS', 524288000), ('SYSTEM', 1048576000), ('TEMP', 104857600)");
			st.execute("INSERT INTO dba_free_space VALUES ('USERS', 52428800), ('SYSTEM', 838860800)");
			// The text form of a partition bound, quotes doubled to sit inside a SQL literal; %s
			// takes the date.
			String strHigh = "TO_DATE('' %s 00:00:00'', ''SYYYY-MM-DD HH24:MI:SS'', ''NLS_CALENDAR=GREGORIAN'')";
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
			// SALES P1 ends 40 days ahead and P2, at position 2, 12 days ahead; ORDERS has no date
			// bound.
			st.execute("INSERT INTO all_tab_partitions VALUES ('APP', 'SALES', 'P1', '" + String.format(strHigh, fmt.format(new Date(System.currentTimeMillis() + 40 * 86400000L))) + "', 1), "
					+ "('APP', 'SALES', 'P2', '" + String.format(strHigh, fmt.format(new Date(System.currentTimeMillis() + 12 * 86400000L))) + "', 2), "
					+ "('APP', 'ORDERS', 'P1', 'MAXVALUE', 1)");
		}
		// The two Volume rows name home, one with MinFreeSpace 99999999, which is reported, one
		// with 0, which is not; RemainFileSize 100 flags tablespaces with under 100 MB free;
		// TableName sales matches SALES.
		run("System\n{\nClass = com.vellanix.thread.SystemAlerter\nParameter\n{\n" + mail().replace("DelayTime = 1", "DelayTime = 3600")
				+ "SubjectFormat = System alert: $ReferenceNo\nVolumeInformation\n{\nRow\n{\nPath = " + home + "\nMinFreeSpace = 99999999\n}\nRow\n{\nPath = " + home
				+ "\nMinFreeSpace = 0\n}\n}\nDBUrl = jdbc:oracle:thin:@localhost:1521:SYSMON\nDBUserName = sa\nRemainFileSize = 100\n"
				+ "TablespaceInformation\n{\nRow\n{\nTablespaceName = %\n}\n}\nTablePartitionInformation\n{\nRow\n{\nTableName = sales\nMinDistance = 30\n}\n}\n"
				+ "}\n}\n", "System");
		try {
			await(() -> gm.getReceivedMessages().length == 2);
		} finally {
			// Cleared in finally so a timeout does not leave the property set for later tests.
			System.clearProperty("oracle.stub.dir");
		}
		MimeMessage msg = gm.getReceivedMessages()[0];
		assertEquals("System alert: 4", msg.getSubject());
		String strHtml = GreenMailUtil.getBody(msg);
		assertTrue(strHtml.contains("<td align=\"right\">99999999</td>"), strHtml);
		// Splitting on the home path counts its occurrences: exactly one Volume row.
		assertEquals(1, strHtml.split(home.toString()).length - 1, strHtml);
		// TEMP, with no free-space rows, shows 100 MB and 0 free; USERS 500 and 50; SYSTEM, with
		// 800 MB free, stays out.
		assertTrue(strHtml.contains("<tr><td>TEMP</td><td align=\"right\">100</td><td align=\"right\">0</td></tr>"), strHtml);
		assertTrue(strHtml.contains("<tr><td>USERS</td><td align=\"right\">500</td><td align=\"right\">50</td></tr>"), strHtml);
		assertFalse(strHtml.contains("SYSTEM"), strHtml);
		// Only SALES P2, 12 days off against MinDistance 30, is reported; ORDERS is outside the
		// TableName filter.
		assertTrue(strHtml.contains("<td>APP.SALES</td><td>P2</td>"), strHtml);
		assertFalse(strHtml.contains("ORDERS"), strHtml);
	}
}
