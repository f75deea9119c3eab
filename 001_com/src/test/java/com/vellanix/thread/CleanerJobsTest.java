/*
 * Runs the disk cleaner, database cleaner and CSV exporter threads two ways: inside a TestServer
 * started on a temporary home folder with config text built here, and as bare objects whose fields
 * and parameters are set by hand before their steps are called. Server runs are judged by polling
 * the thread's log for its completion line, then by the files, database rows and saved config left
 * once the server is closed. Direct runs that write files set the thread.home property, which
 * clearHome removes after each test. Helpers write aged files, build config Row blocks and
 * CleanSetting vectors, and run SQL.
 */
package com.vellanix.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellanix.sql.Database;
import com.vellanix.util.AppException;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** DiskCleaner, DBDataCleaner and CSVExporter run by the server, then the rules they rest on */
class CleanerJobsTest {
	/** DefaultManager's default time zone name is no zone ID java.time (and so H2) knows */
	static final String SERVER_CONFIG = "DatabaseExist = N\nLoadingMethod = File\nTimeZone\n{\nDescription = GMT+07:00\n}\n";
	/**
	 * One day in milliseconds, used to age files and to give the keeping time in cleanFolder
	 * calls.
	 */
	static final long DAY = 24L * 3600 * 1000;

	/**
	 * A fresh folder per test, serving as the server home and as the place for files, databases
	 * and backups.
	 */
	@TempDir
	Path home;

	@AfterEach
	void clearHome() {
		// Keeps the home set by one direct run from leaking into the next test.
		System.clearProperty("thread.home");
	}

	static void await(BooleanSupplier cond) throws Exception {
		for (int i = 0; i < 150 && !cond.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(cond.getAsBoolean());
	}

	/**
	 * Polls the thread's log for up to about 15 seconds; on failure the message shows that log and
	 * the error log.
	 */
	static void awaitLog(TestServer srv, String strThreadID, String strLine) throws Exception {
		for (int i = 0; i < 150 && !srv.read("Log/" + strThreadID + ".log").contains(strLine); i++)
			Thread.sleep(100);
		assertTrue(srv.read("Log/" + strThreadID + ".log").contains(strLine), srv.read("Log/" + strThreadID + ".log") + srv.read("Log/error.log"));
	}

	/**
	 * Writes the file's relative name as its content and sets its last-modified time lAge back, so
	 * the cleaners judge its age, and a compressed copy can be checked by reading the name back.
	 */
	File file(String strName, long lAge) throws Exception {
		File fl = home.resolve(strName).toFile();
		fl.getParentFile().mkdirs();
		Files.write(fl.toPath(), strName.getBytes());
		fl.setLastModified(System.currentTimeMillis() - lAge);
		return fl;
	}

	/**
	 * Takes name and value pairs, so the argument count must be even; row("A", "1") gives
	 * "Row\n{\nA = 1\n}\n".
	 */
	static String row(String... strCell) {
		StringBuilder str = new StringBuilder("Row\n{\n");
		for (int i = 0; i < strCell.length; i += 2)
			str.append(strCell[i]).append(" = ").append(strCell[i + 1]).append('\n');
		return str.append("}\n").toString();
	}

	@Test
	void serverRunsDiskCleaner() throws Exception {
		// Kept 7 days: a.log and sub/c.log, at ten days, are compressed, and b.log, at three days,
		// stays; Recursive Y brings in the subfolder, hence 2 files.
		File flOld = file("in/a.log", 10 * DAY), flNew = file("in/b.log", 3 * DAY), flSub = file("in/sub/c.log", 10 * DAY);
		String strConfig = "Disk\n{\nName = Disk cleaner\nClass = com.vellanix.thread.DiskCleaner\nParameter\n{\nLocationList\n{\n"
				+ row("FolderPath", home.resolve("in").toString(), "Wildcard", "*.log", "CleanType", "Compress", "Recursive", "Y", "KeepingDuration", "7")
				+ "}\nDelayTime = 3600\n}\n}\n";
		// The try block closes the server before the files are checked.
		try (TestServer srv = new TestServer(home, SERVER_CONFIG, strConfig)) {
			awaitLog(srv, "Disk", "Cleaning completed");
			assertTrue(srv.read("Log/Disk.log").contains("2 files was cleaned"));
		}
		assertFalse(flOld.exists());
		assertFalse(flSub.exists());
		assertTrue(flNew.exists());
		// The .gz is written beside the removed file, and its content is the original text.
		try (GZIPInputStream is = new GZIPInputStream(new FileInputStream(flSub.getPath() + ".gz"))) {
			assertEquals("in/sub/c.log", read(is));
		}
	}

	@Test
	void diskCleanerKeepsNewFilesAndMatchesTheWildcard() throws Exception {
		System.setProperty("thread.home", home.toString());
		file("in/old.LOG", 10 * DAY);
		file("in/old.txt", 10 * DAY);
		file("in/new.log", 3 * DAY);
		file("in/sub/old.log", 10 * DAY);
		DiskCleaner thr = new DiskCleaner();
		thr.mstrThreadID = "Disk";
		// Not recursive, and the wildcard matches old.LOG despite case; old.txt does not match,
		// new.log is too young, and sub is not entered, so 1 file is deleted.
		assertEquals(1, thr.cleanFolder(home.resolve("in").toFile(), "*.log", false, "Delete", 7 * DAY));
		assertEquals(Arrays.asList("new.log", "old.txt", "sub"), sorted(home.resolve("in").toFile().list()));
		// an empty wildcard takes every file
		assertEquals(2, thr.cleanFolder(home.resolve("in").toFile(), "", true, "Delete", 7 * DAY));
		assertEquals(Arrays.asList("new.log", "sub"), sorted(home.resolve("in").toFile().list()));
	}

	static String read(java.io.InputStream is) throws Exception {
		java.io.ByteArrayOutputStream os = new java.io.ByteArrayOutputStream();
		com.vellanix.util.FileUtil.copyStream(is, os);
		return os.toString("UTF-8");
	}

	/**
	 * Sorts in place, because File.list gives no fixed order.
	 */
	static java.util.List<String> sorted(String[] str) {
		Arrays.sort(str);
		return Arrays.asList(str);
	}

	static void execute(String strUrl, String... strSQL) throws Exception {
		try (Connection cn = Database.getConnection(strUrl, "sa", "sa")) {
			execute(cn, strSQL);
		}
	}

	/**
	 * Runs the statements in order on one statement, which is closed afterwards.
	 */
	static void execute(Connection cn, String... strSQL) throws Exception {
		try (Statement stmt = cn.createStatement()) {
			for (String str : strSQL)
				stmt.execute(str);
		}
	}

	/**
	 * Order 4 is dated one day back, so it is kept under a 30-day keeping time while orders 1 to 3
	 * are cleaned; order 2 has no item.
	 */
	static final String[] TABLES = {
		"CREATE TABLE SHOP_ORDER (ORDER_ID NUMBER PRIMARY KEY, CUSTOMER VARCHAR2(40), CREATED DATE)",
		"CREATE TABLE ORDER_ITEM (ORDER_ID NUMBER, ITEM VARCHAR2(40))",
		"INSERT INTO SHOP_ORDER VALUES (1, 'Ann', DATE '2020-01-15'), (2, 'Bob', DATE '2020-01-15'), (3, 'Cid', DATE '2020-03-02'), (4, 'Dan', SYSDATE - 1)",
		"INSERT INTO ORDER_ITEM VALUES (1, 'pen'), (3, 'pad'), (4, 'cap')"};

	/** A CleanSetting row: table, date field, days, temp, backup, file name, style, header, separators, compress, method, data style */
	static Vector setting(String strTable, String strBackupStyle, String strCompress, String strMethod, String strDataStyle, Path dir, Vector vtReference) {
		// Seventeen cells: references at index 15 and the last processed period at index 16; "\\n"
		// is the two-character text that the config uses, not a line break.
		return new Vector(Arrays.asList(strTable, "CREATED", "30", dir.resolve("temp").toString(), dir.resolve("backup").toString(),
				"$TableName_$DataDate.csv", strBackupStyle, "Y", ",", "\\n", strCompress, strMethod, strDataStyle, "", "", vtReference, ""));
	}

	@Test
	void serverRunsDBDataCleaner() throws Exception {
		// A file database, so rows written by the server's thread can still be read after the
		// server closes.
		String strUrl = "jdbc:h2:" + home.resolve("data/shop") + ";MODE=Oracle";
		execute(strUrl, TABLES);
		String strConfig = "DBClean\n{\nName = Database cleaner\nClass = com.vellanix.thread.DBDataCleaner\nParameter\n{\n"
				+ "DBUrl = " + strUrl + "\nDBUserName = sa\nDBPassword = sa\nCleanSetting\n{\n"
				+ row("TableName", "SHOP_ORDER", "DateFieldName", "CREATED", "KeepingDuration", "30", "TempFolder", home.resolve("temp").toString(),
						"BackupFolder", home.resolve("backup").toString(), "FileNameFormat", "$TableName_$DataDate.csv", "BackupStyle", "Daily",
						"ShowHeader", "Y", "EOFSymbol", ",", "EORSymbol", "\\n", "CompressMethod", "GZip", "CleaningMethod", "Backup and clean", "DataStyle", "Daily")
						.replace("}\n", "ReferenceList\n{\nRow\n{\nForeignTable = ORDER_ITEM\nForeignField = ORDER_ID\nPrimaryField = ORDER_ID\n}\n}\n}\n")
				+ "}\nDelayTime = 3600\n}\n}\n";
		try (TestServer srv = new TestServer(home, SERVER_CONFIG, strConfig)) {
			awaitLog(srv, "DBClean", "Cleaning database completed");
			// The saved day is that of order 3, the newest row old enough to clean.
			assertTrue(srv.read(ThreadConstant.THREAD_CONFIG_FILE).contains("LastCleaningDate = 20200302"), srv.read("Log/DBClean.log"));
		}
		// Daily style writes one folder, with a gzip file per table and per data day; ORDER_ITEM
		// gets files for the days whose orders had items.
		File[] flDay = home.resolve("backup").toFile().listFiles();
		assertEquals(1, flDay.length);
		assertEquals(Arrays.asList("ORDER_ITEM_20200115.csv.gz", "ORDER_ITEM_20200302.csv.gz", "SHOP_ORDER_20200115.csv.gz", "SHOP_ORDER_20200302.csv.gz"),
				sorted(flDay[0].list()));
		try (GZIPInputStream is = new GZIPInputStream(new FileInputStream(new File(flDay[0], "SHOP_ORDER_20200115.csv.gz")))) {
			// The header comes first, then that day's rows, with dates written as timestamps.
			assertEquals("ORDER_ID,CUSTOMER,CREATED\n1,Ann,2020-01-15 00:00:00\n2,Bob,2020-01-15 00:00:00\n", read(is));
		}
		Connection cn = Database.getConnection(strUrl, "sa", "sa");
		try {
			// Only order 4 and its item remain: the old orders and the items referring to them
			// were deleted.
			assertEquals("[[4, Dan]]", Database.executeQuery(cn, "SELECT ORDER_ID, CUSTOMER FROM SHOP_ORDER").toString());
			assertEquals("[[4, cap]]", Database.executeQuery(cn, "SELECT * FROM ORDER_ITEM").toString());
		} finally {
			cn.close();
		}
	}

	@Test
	void dbDataCleanerRefusesDuplicatedTablesAndReferences() throws Exception {
		DBDataCleaner thr = new DBDataCleaner();
		thr.setParameter("DBUrl", "jdbc:h2:mem:x");
		thr.setParameter("DBUserName", "sa");
		thr.setParameter("DBPassword", "sa");
		thr.setParameter("DelayTime", "60");
		thr.setParameter("LogLevel", "0");
		Vector vtReference = new Vector(Arrays.asList(new Vector(Arrays.asList("ORDER_ITEM", "ORDER_ID", "ORDER_ID", "")),
				new Vector(Arrays.asList("ORDER_ITEM", "ORDER_ID", "ID", ""))));
		// In the first case the reference list names ORDER_ITEM twice, with different primary
		// fields; in the second the table appears twice. Both give the same reason, and the
		// parameter names the repeated setting.
		String[][] strCase = {{"SHOP_ORDER", "AUDIT_LOG", "", "CleanSetting.ReferenceList.ForeignTable"},
				{"SHOP_ORDER", "SHOP_ORDER", null, "CleanSetting.TableName"}};
		for (String[] str : strCase) {
			thr.setParameter("CleanSetting", new Vector(Arrays.asList(setting(str[0], "Daily", "GZip", "Backup and clean", "Daily", home, new Vector()),
					setting(str[1], "Daily", "GZip", "Backup and clean", "Daily", home, str[2] == null ? new Vector() : vtReference))));
			thr.fillParameter();
			AppException e = assertThrows(AppException.class, thr::validateParameter);
			assertEquals("FSS-00010", e.getReason());
			assertEquals(str[3], e.getParameter());
		}
	}

	@Test
	void dbDataCleanerNamesMonthlyBackupFiles() throws Exception {
		System.setProperty("thread.home", home.toString());
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the connection opened by
		// execute closes.
		String strUrl = "jdbc:h2:mem:monthly;MODE=Oracle;DB_CLOSE_DELAY=-1";
		execute(strUrl, TABLES);
		DBDataCleaner thr = new DBDataCleaner();
		thr.mstrThreadID = "DBClean";
		Vector vtRow = setting("SHOP_ORDER", "Monthly", "Zip", "Backup data only", "Monthly", home, new Vector());
		thr.mvtCleanSetting = new Vector(Arrays.asList(vtRow));
		// The setting is loaded before processData, as the server would do before a run.
		thr.loadOneCleanSetting(vtRow);
		Connection cn = Database.getConnection(strUrl, "sa", "sa");
		// Monthly style puts the files in a folder named after the run's year and month.
		File flMonth = home.resolve("backup/" + new SimpleDateFormat("yyyyMM").format(new Date())).toFile();
		try {
			thr.processData(cn, vtRow);
			// "Backup data only" leaves all four orders in place; order 4 is too young, so no file
			// is written for its month.
			assertEquals("4", Database.executeQuery(cn, "SELECT COUNT(*) FROM SHOP_ORDER").toString().replaceAll("\\D", ""));
			assertEquals(Arrays.asList("SHOP_ORDER_202001.csv.zip", "SHOP_ORDER_202003.csv.zip"), sorted(flMonth.list()));
			try (ZipFile zip = new ZipFile(new File(flMonth, "SHOP_ORDER_202003.csv.zip"))) {
				assertEquals("ORDER_ID,CUSTOMER,CREATED\n3,Cid,2020-03-02 00:00:00\n",
						read(zip.getInputStream(zip.getEntry("SHOP_ORDER_202003.csv"))));
			}
			// Cell 16 now holds the last month processed.
			assertEquals("202003", vtRow.elementAt(16));
			// The next run goes on after the saved month
			for (File fl : flMonth.listFiles())
				fl.delete();
			// The new order falls in a later month, so only that month's file is written.
			execute(cn, "INSERT INTO SHOP_ORDER VALUES (5, 'Eve', DATE '2020-05-10')");
			thr.processData(cn, vtRow);
			assertEquals(Arrays.asList("SHOP_ORDER_202005.csv.zip"), sorted(flMonth.list()));
		} finally {
			cn.close();
		}
	}

	/** The sample's CSVExporter tables: files per thread (sale_north, sale_south of CSV; sale_west of OTHER) and sales */
	static final String EXPORT_SQL = new File("../examples/cleaners/export.sql").getAbsolutePath();

	/**
	 * The $ names are filled in by the exporter: SQLNameCommand lists the thread's pending files,
	 * SQLCommand reads each file's rows, and PstCommand marks the file done with its count and log
	 * ID.
	 */
	static String csvParameters(Path dir, String strCompress) {
		return "EOFSymbol = ,\nEORSymbol = \\n\nExportDir = " + dir.resolve("csv") + "\nTempDir = " + dir.resolve("temp") + "\nCSVTemplate = " + dir.resolve("head.csv")
				+ "\nFieldList = ITEM, QTY\nSQLNameCommand = SELECT FILE_NAME FROM EXPORT_FILE WHERE THREAD_ID = '$ThreadID' AND STATUS = 'N' ORDER BY FILE_NAME"
				+ "\nSQLCommand = SELECT s.ITEM, s.QTY FROM SALE s, EXPORT_FILE f WHERE f.FILE_NAME = '$FileName' AND s.REGION = f.REGION ORDER BY s.ITEM"
				+ "\nPstCommand = UPDATE EXPORT_FILE SET STATUS = 'Y', RECORD_COUNT = $RecordCount, LOG_ID = $LogID WHERE FILE_NAME = '$FileName'"
				+ "\nCompressFile = " + strCompress + "\n";
	}

	@Test
	void serverRunsCSVExporter() throws Exception {
		Files.write(home.resolve("head.csv"), "ITEM,QTY\n".getBytes());
		String strConfig = "DatabaseExist = Y\nDefaultDatabase = MAIN\nLoadingMethod = File\nTimeZone\n{\nDescription = GMT+07:00\n}\n"
				+ "Connection\n{\nMAIN\n{\nUrl = jdbc:oracle:thin:@localhost:1521:MAIN\nUserName = u\nPassword = p\nMaxLimit = 2\n}\n}\n";
		// The stub properties put the configured database in a file database under home/db, loaded
		// from the two scripts, which the test opens afterwards.
		try (TestServer srv = new TestServer(home, strConfig,
				"CSV\n{\nName = CSV exporter\nClass = com.vellanix.thread.CSVExporter\nParameter\n{\n" + csvParameters(home, "N") + "DelayTime = 3600\n}\n}\n",
				"-Doracle.stub.dir=" + home.resolve("db"), "-Doracle.stub.init=classpath:/resource/com/vellanix/util/DBTable.sql," + EXPORT_SQL)) {
			// sale_south is the last of this thread's pending files in name order; sale_west
			// belongs to OTHER and stays pending.
			awaitLog(srv, "CSV", "Export file sale_south.csv completed");
		}
		assertEquals(Arrays.asList("sale_north.csv", "sale_south.csv"), sorted(home.resolve("csv").toFile().list()));
		// The template header comes first, then the rows ordered by item.
		assertEquals("ITEM,QTY\nink,1\npen,3\n", new String(Files.readAllBytes(home.resolve("csv/sale_north.csv"))));
		try (Connection cn = Database.getConnection("jdbc:h2:" + home.resolve("db/MAIN") + ";MODE=Oracle", "SA", "")) {
			assertEquals("[[sale_north.csv, Y, 2], [sale_south.csv, Y, 1], [sale_west.csv, N, ]]",
					Database.executeQuery(cn, "SELECT FILE_NAME, STATUS, RECORD_COUNT FROM EXPORT_FILE ORDER BY FILE_NAME").toString());
			assertEquals("[[sale_north.csv, 2, S], [sale_south.csv, 1, S]]",
					Database.executeQuery(cn, "SELECT l.FILE_NAME, l.RECORD_COUNT, l.STATUS FROM THREAD_LOG l, EXPORT_FILE f WHERE f.LOG_ID = l.LOG_ID AND l.THREAD_ID = 'CSV' ORDER BY 1").toString());
		}
	}

	@Test
	void csvExporterReplacesFileNameAndThreadIDAndZips() throws Exception {
		System.setProperty("thread.home", home.toString());
		Files.write(home.resolve("head.csv"), "ITEM,QTY\n".getBytes());
		CSVExporter thr = new CSVExporter();
		thr.mstrThreadID = "OTHER";
		// Parameters are loaded from an in-memory Dictionary, and the main connection is set by
		// hand instead of by the server.
		thr.loadConfig(new com.vellanix.dictionary.Dictionary(new java.io.ByteArrayInputStream(("X\n{\nParameter\n{\n" + csvParameters(home, "Y") + "}\n}\n").getBytes())).mndRoot.getChild("X"));
		thr.fillParameter();
		thr.mcnMain = Database.getConnection("jdbc:h2:mem:csv;MODE=Oracle", "sa", "");
		try {
			execute(thr.mcnMain, "RUNSCRIPT FROM 'classpath:/resource/com/vellanix/util/DBTable.sql'", "RUNSCRIPT FROM '" + EXPORT_SQL + "'",
					"INSERT INTO EXPORT_FILE (FILE_NAME, THREAD_ID, REGION, STATUS) VALUES ('o''west.csv', 'OTHER', 'WEST', 'N')");
			thr.processSession();
			assertEquals("[[OTHER, o'west.csv, 1, S], [OTHER, sale_west.csv, 1, S]]",
					Database.executeQuery(thr.mcnMain, "SELECT THREAD_ID, FILE_NAME, RECORD_COUNT, STATUS FROM THREAD_LOG ORDER BY FILE_NAME").toString());
		} finally {
			thr.mcnMain.close();
		}
		assertEquals(Arrays.asList("o'west.csv.zip", "sale_west.csv.zip"), sorted(home.resolve("csv").toFile().list()));
		try (ZipFile zip = new ZipFile(home.resolve("csv/o'west.csv.zip").toFile())) {
			// Each file is zipped under its own name, and the entry holds the WEST sale.
			assertEquals("ITEM,QTY\ncap,5\n", read(zip.getInputStream(zip.getEntry("o'west.csv"))));
		}
	}
}
