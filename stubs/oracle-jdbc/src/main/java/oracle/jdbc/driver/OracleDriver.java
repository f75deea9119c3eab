/*
 * Stand-in for the Oracle JDBC driver's oracle.jdbc.driver.OracleDriver, the java.sql.Driver for
 * "jdbc:oracle:thin:" URLs. No Oracle server is ever contacted: jdbc:oracle:thin:@host:port:SID (or
 * @//host:port/SERVICE) opens the H2 database named SID (or SERVICE) in Oracle mode, in the folder the
 * system property oracle.stub.dir names (default ${java.io.tmpdir}/oracle-stub); host and port are
 * ignored, and so are user and password (H2 runs under its own account). A database that does not
 * exist yet is created and gets the tables of stub-init.sql, then runs the scripts the system
 * property oracle.stub.init names (',' separated; a file, relative to the working folder, or
 * classpath:/...).
 */
package oracle.jdbc.driver;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

import oracle.jdbc.pool.OraclePooledConnection;

public class OracleDriver implements Driver {
	public static final String URL_PREFIX = "jdbc:oracle:thin:";
	/** System property: the folder of the H2 databases */
	public static final String DIR_PROPERTY = "oracle.stub.dir";
	/** System property: the scripts a new database runs after stub-init.sql */
	public static final String INIT_PROPERTY = "oracle.stub.init";
	private static final String H2_OPTIONS = ";MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH";

	static {
		try {
			DriverManager.registerDriver(new OracleDriver());
		} catch (SQLException ex) {
			throw new ExceptionInInitializerError(ex);
		}
	}

	public Connection connect(String strUrl, Properties info) throws SQLException {
		if (!acceptsURL(strUrl))
			return null;
		// a connection of its own, closed for good when the caller closes it
		return new OraclePooledConnection(openPhysical(strUrl), true).getConnection();
	}

	public boolean acceptsURL(String strUrl) {
		return strUrl != null && strUrl.startsWith(URL_PREFIX);
	}

	/**
	 * Opens the H2 connection behind an Oracle thin URL: the database name is what follows the last
	 * ':' or '/' after '@'.
	 */
	public static synchronized Connection openPhysical(String strUrl) throws SQLException {
		int iAt = strUrl == null ? -1 : strUrl.indexOf('@');
		if (iAt < 0 || !strUrl.startsWith(URL_PREFIX))
			throw new SQLException("Invalid Oracle URL specified: " + strUrl, "08001", 17067);
		String strAddress = strUrl.substring(iAt + 1).trim();
		String strName = strAddress.substring(Math.max(strAddress.lastIndexOf(':'), strAddress.lastIndexOf('/')) + 1).trim();
		if (strName.length() == 0)
			throw new SQLException("Invalid Oracle URL specified: " + strUrl, "08001", 17067);
		File fDir = new File(System.getProperty(DIR_PROPERTY, System.getProperty("java.io.tmpdir") + File.separator + "oracle-stub"));
		fDir.mkdirs();
		File fDatabase = new File(fDir, strName);
		boolean bNew = !new File(fDir, strName + ".mv.db").exists();
		Properties prtH2 = new Properties();
		prtH2.setProperty("user", "SA");
		prtH2.setProperty("password", "");
		Connection cn = new org.h2.Driver().connect("jdbc:h2:" + fDatabase.getAbsolutePath() + H2_OPTIONS, prtH2);
		if (bNew) {
			Statement stmt = cn.createStatement();
			try {
				stmt.execute("RUNSCRIPT FROM 'classpath:/oracle/jdbc/driver/stub-init.sql'");
				String strInit = System.getProperty(INIT_PROPERTY, "").trim();
				if (strInit.length() > 0) {
					String[] strScript = strInit.split(",");
					for (int iIndex = 0; iIndex < strScript.length; iIndex++)
						stmt.execute("RUNSCRIPT FROM '" + strScript[iIndex].trim().replace("'", "''") + "'");
				}
			} finally {
				stmt.close();
			}
		}
		return cn;
	}

	public DriverPropertyInfo[] getPropertyInfo(String strUrl, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 11;
	}

	public int getMinorVersion() {
		return 2;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
