/*
 * Runs a TestServer with DatabaseExist = Y against a jdbc:oracle URL whose data lives under
 * home/db, seeded by the classpath schema script and users.sql, and checks ThreadProcessor login
 * rights and what the server records. Once the server process has ended, the same database is
 * opened through H2 to read ACTION_LOG and THREAD_LOG directly.
 */
package com.vellanix.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellanix.ddtp.Transmitter;
import com.vellanix.sql.Database;
import com.vellanix.util.AppException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatabaseModeTest {
	static final String PROCESSOR = ThreadProcessor.class.getName();

	@TempDir
	Path home;

	@Test
	void rightsActionLogAndThreadConnection() throws Exception {
		// users.sql is written into home, the server's working directory, so the oracle.stub.init
		// list can name it without a path after the classpath script; admin holds SIUD on
		// mnuThreadProcessor, guest only S.
		Files.write(home.resolve("users.sql"), ("INSERT INTO APP_USER VALUES ('1', 'admin', 'secret', '1');\n"
				+ "INSERT INTO APP_USER_RIGHT VALUES ('1', 'mnuThreadProcessor', 'SIUD');\n"
				+ "INSERT INTO APP_USER VALUES ('2', 'guest', 'guest', '1');\n"
				+ "INSERT INTO APP_USER_RIGHT VALUES ('2', 'mnuThreadProcessor', 'S');\n").getBytes("UTF-8"));
		// MaxLimit 2: a session that kept its connection would starve the later ones
		String strConfig = "DatabaseExist = Y\nDefaultDatabase = MAIN\nLoadingMethod = File\nTimeZone\n{\nDescription = GMT+07:00\n}\n"
				+ "Connection\n{\nMAIN\n{\nUrl = jdbc:oracle:thin:@localhost:1521:MAIN\nUserName = u\nPassword = p\nMinLimit = 1\nMaxLimit = 2\nConnectionWaitTimeout = 1\n}\n}\n";
		try (TestServer srv = new TestServer(home, strConfig,
				"Query\n{\nName = Query\nClass = " + DBTestThread.class.getName() + "\nParameter\n{\nConnectDB = Y\nDelayTime = 0\n}\n}\n",
				"-Doracle.stub.dir=" + home.resolve("db"), "-Doracle.stub.init=classpath:/resource/com/vellanix/util/DBTable.sql,users.sql")) {
			Transmitter trans = new Transmitter("127.0.0.1", srv.port);
			// A wrong password for an existing user is rejected with reason FSS-10025.
			AppException e = assertThrows(AppException.class, () -> trans.sendRequest(PROCESSOR, "login", ThreadProcessorTest.request("UserName", "admin", "Password", "wrong")));
			assertEquals("FSS-10025", e.getReason());
			// Guest, holding only S, can list the single Query thread, but stopThread is refused
			// with FSS-10026.
			trans.sendRequest(PROCESSOR, "login", ThreadProcessorTest.request("UserName", "guest", "Password", "guest"));
			assertEquals(1, ((java.util.Vector) trans.sendRequest(PROCESSOR, "getThreadList", null).getReturn()).size());
			e = assertThrows(AppException.class, () -> trans.sendRequest(PROCESSOR, "stopThread", ThreadProcessorTest.request("ThreadID", "Query")));
			assertEquals("FSS-10026", e.getReason());
			trans.sendRequest(PROCESSOR, "login", ThreadProcessorTest.request("UserName", "admin", "Password", "secret"));
			// DBTestThread writes "Log <id>: <count> users" to its monitor log; the two APP_USER
			// rows of users.sql give 2, and the wait is for the session with log ID 5. Read errors
			// count as not yet, since a BooleanSupplier cannot throw.
			ThreadProcessorTest.await(() -> { try { return srv.read("Log/Query.log").contains("Log 5: 2 users"); } catch (Exception ex) { return false; } });
			trans.sendRequest(PROCESSOR, "stopThread", ThreadProcessorTest.request("ThreadID", "Query"));
			trans.close();
		}
		// Opened only after the try above has closed the server process; the URL is the
		// oracle.stub.dir path in Oracle mode.
		try (Connection cn = Database.getConnection("jdbc:h2:" + home.resolve("db/MAIN") + ";MODE=Oracle", "SA", "")) {
			// Exactly one action row, admin's stopThread as type U; the refused requests and the
			// list request leave none.
			assertEquals("[[mnuThreadProcessor, admin, U, 127.0.0.1]]", Database.executeQuery(cn, "SELECT MODULE_NAME, USER_NAME, ACTION_TYPE, IP_ADDRESS FROM ACTION_LOG").toString());
			// Log 5 is finished (END_DATE set), counts 2 records and 2 commits with status S as
			// DBTestThread passes to logComplete, and has the one detail row from its single
			// logDetail.
			assertEquals("[[Query, APP_USER, 2, 2, 0, S, 1]]", Database.executeQuery(cn, "SELECT THREAD_ID, FILE_NAME, RECORD_COUNT, COMMIT_COUNT, ERROR_COUNT, STATUS, COUNT(*) FROM THREAD_LOG l, THREAD_LOG_DETAIL d "
					+ "WHERE l.LOG_ID = 5 AND d.LOG_ID = l.LOG_ID AND END_DATE IS NOT NULL GROUP BY THREAD_ID, FILE_NAME, RECORD_COUNT, COMMIT_COUNT, ERROR_COUNT, STATUS").toString());
		}
	}
}
