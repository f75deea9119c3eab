/*
 * Serves BookBean from a TestServer and drives it over one Transmitter as a client would. It
 * checks insert, update, fetch, query, combo data and delete, then repeats a delete as a user with
 * fewer rights. Requests act as whichever user last logged in on that Transmitter. After the
 * server closes, the H2 files under home/db are opened directly to count the ACTION_LOG rows and
 * the BOOK_AUTHOR rows left. The start and request helpers are also used by ListFormTest.
 */
package com.vellanix.ddtp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vellanix.sql.Database;
import com.vellanix.thread.TestServer;
import com.vellanix.util.AppException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** BookBean served by a DefaultManager in database mode on the Oracle stand-in */
public class BeanTest {
	public static final String BEAN = BookBean.class.getName();
	/**
	 * Loaded after DBTable.sql (see start): it creates no APP_USER or APP_USER_RIGHT table but
	 * fills both, giving admin the right string SIUD on mnuBook and guest only S.
	 */
	public static final String SCHEMA = "CREATE SEQUENCE BOOK_SEQ;\n"
			+ "CREATE TABLE CATEGORY (CATEGORY_ID VARCHAR2(10) PRIMARY KEY, NAME VARCHAR2(50));\n"
			+ "CREATE TABLE BOOK (BOOK_ID NUMBER PRIMARY KEY, TITLE VARCHAR2(100) NOT NULL, CATEGORY_ID VARCHAR2(10), PUBLISH_DATE DATE);\n"
			+ "CREATE TABLE BOOK_AUTHOR (BOOK_ID NUMBER, AUTHOR_NAME VARCHAR2(100), ROLE VARCHAR2(20));\n"
			+ "INSERT INTO CATEGORY VALUES ('NOV', 'Novel');\nINSERT INTO CATEGORY VALUES ('SCI', 'Science');\n"
			+ "INSERT INTO APP_USER VALUES ('1', 'admin', 'secret', '1');\nINSERT INTO APP_USER_RIGHT VALUES ('1', 'mnuBook', 'SIUD');\n"
			+ "INSERT INTO APP_USER VALUES ('2', 'guest', 'guest', '1');\nINSERT INTO APP_USER_RIGHT VALUES ('2', 'mnuBook', 'S');\n";

	@TempDir
	Path home;

	/** Starts the server on the database MAIN, made with the schema */
	public static TestServer start(Path home) throws Exception {
		Files.write(home.resolve("book.sql"), SCHEMA.getBytes("UTF-8"));
		// The configuration has one MAIN connection and an empty thread configuration; the -D
		// settings keep the database under home/db and load DBTable.sql before book.sql.
		return new TestServer(home, "DatabaseExist = Y\nDefaultDatabase = MAIN\nLoadingMethod = File\nTimeZone\n{\nDescription = GMT+07:00\n}\n"
				+ "Connection\n{\nMAIN\n{\nUrl = jdbc:oracle:thin:@localhost:1521:MAIN\nUserName = u\nPassword = p\nMaxLimit = 2\nConnectionWaitTimeout = 1\n}\n}\n",
				"", "-Doracle.stub.dir=" + home.resolve("db"), "-Doracle.stub.init=classpath:/resource/com/vellanix/util/DBTable.sql,book.sql");
	}

	/**
	 * Builds a DDTP from alternating keys and values, so request("Title", "Dune") puts Title=Dune;
	 * an odd count of arguments throws ArrayIndexOutOfBoundsException on the missing value.
	 */
	public static DDTP request(Object... objPair) {
		DDTP request = new DDTP();
		for (int i = 0; i < objPair.length; i += 2)
			request.put(objPair[i], objPair[i + 1]);
		return request;
	}

	/**
	 * Turns each comma-separated string into one row Vector, so "Gosling,Author" becomes [Gosling,
	 * Author]; AuthorList is sent and returned in this nested form.
	 */
	static Vector rows(String... strRow) {
		Vector vt = new Vector();
		for (String str : strRow)
			vt.addElement(new Vector(Arrays.asList(str.split(","))));
		return vt;
	}

	@Test
	void insertUpdateFetchQueryDelete() throws Exception {
		try (TestServer srv = start(home)) {
			Transmitter trans = new Transmitter("127.0.0.1", srv.port);
			trans.sendRequest("com.vellanix.thread.ThreadProcessor", "login", request("UserName", "admin", "Password", "secret"));
			DDTP response = trans.sendRequest(BEAN, "insert", request("Title", "Java", "CategoryID", "SCI", "PublishDate", "01/02/2003",
					"AuthorList", rows("Gosling,Author", "Joy,Editor")));
			// The first insert gets BookID 1, and Dune below gets 2.
			assertEquals("1", response.getString("BookID"));
			trans.sendRequest(BEAN, "insert", request("Title", "Dune", "CategoryID", "NOV"));

			AppException e = assertThrows(AppException.class, () -> trans.sendRequest(BEAN, "insert", request("Title", "", "CategoryID", "NOV")));
			assertEquals("FSS-00002", e.getReason());
			e = assertThrows(AppException.class, () -> trans.sendRequest(BEAN, "update", request("BookID", "2", "Title", "Java")));
			assertEquals("FSS-00011", e.getReason());

			// A one-row AuthorList replaces the two authors given at insert, as the fetch below
			// shows.
			trans.sendRequest(BEAN, "update", request("BookID", "1", "Title", "Java 2", "AuthorList", rows("Gosling,Author")));
			response = trans.sendRequest(BEAN, "fetch", request("BookID", "1"));
			assertEquals("[Java 2, SCI, 01/02/2003, [[Gosling, Author]]]",
					Arrays.asList(response.get("Title"), response.get("CategoryID"), response.get("PublishDate"), response.get("AuthorList")).toString());

			Vector vt = (Vector) trans.sendRequest(BEAN, "query", request("Title", "J%", "AuthorRole", "Author")).getReturn();
			assertEquals("[[1, Java 2, SCI, [[Gosling]]]]", vt.toString());
			assertEquals("[[NOV, Novel], [SCI, Science]]", trans.sendRequest(BEAN, "queryComboData", null).get("Category").toString());

			trans.sendRequest(BEAN, "delete", request("BookID", "1"));
			assertEquals("[[2, Dune, NOV, []]]", trans.sendRequest(BEAN, "query", null).getReturn().toString());

			trans.sendRequest("com.vellanix.thread.ThreadProcessor", "login", request("UserName", "guest", "Password", "guest"));
			e = assertThrows(AppException.class, () -> trans.sendRequest(BEAN, "delete", request("BookID", "2")));
			assertEquals("FSS-10026", e.getReason());
			trans.close();
		}
		try (Connection cn = Database.getConnection("jdbc:h2:" + home.resolve("db/MAIN") + ";MODE=Oracle", "SA", "")) {
			// Only actions that succeeded are logged: two good inserts, one good update and
			// admin's delete give I=2, U=1, D=1, while the refused insert, update and guest delete
			// add nothing; ordering by MIN(LOG_ID) lists the types in the order each first
			// occurred.
			assertEquals("[[I, 2], [U, 1], [D, 1]]", Database.executeQuery(cn, "SELECT ACTION_TYPE, COUNT(*) FROM ACTION_LOG WHERE MODULE_NAME = 'mnuBook' AND IP_ADDRESS = '127.0.0.1' "
					+ "GROUP BY ACTION_TYPE ORDER BY MIN(LOG_ID)").toString());
			assertEquals("[[0]]", Database.executeQuery(cn, "SELECT COUNT(*) FROM BOOK_AUTHOR").toString());
		}
	}
}
