/*
 * Checks free space on configured volumes, free space of Oracle tablespaces, and the days left
 * before the last date partition of given tables, then mails the items under their settings as
 * HTML tables. processSession runs the three checks in turn, formats rows with SMTPAlerter's
 * static cell helpers, and counts every listed item into a reference number. It mails when that
 * number is above zero or SendingCase is Always, and sendMail opens its own session and transport
 * for each mail. A failure during the checks is mailed as an alert by sendError. beforeSession
 * loads the Oracle driver only when a DB URL is set.
 */
package com.vellanix.thread;

import com.vellanix.sql.Database;
import com.vellanix.util.AppException;
import com.vellanix.util.DateUtil;
import com.vellanix.util.FileUtil;
import com.vellanix.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.URLName;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class
	SystemAlerter
extends
	ManageableThread
{
	protected	String		mstrHost				;
	protected	int			miPort					;
	protected	String		mstrUser				;
	protected	String		mstrPassword			;
	protected	String		mstrProtocol			;
	protected	String		mstrSender				;
	protected	String		mstrRecipient			;
	protected	String		mstrSubjectFormat		;
	/**
	 * "Alert" or "Always"; only "Always" changes when a mail is sent.
	 */
	protected	String		mstrSendingCase			;
	protected	String		mstrDBUrl				;
	protected	String		mstrDBUserName			;
	protected	String		mstrDBPassword			;
	/**
	 * Free megabytes under which a tablespace is reported.
	 */
	protected	int			miRemainFileSize		;
	/**
	 * Rows of (Path, MinFreeSpace in MB).
	 */
	protected	Vector		mvtVolumeInformation	;
	/**
	 * Rows each holding one tablespace name pattern.
	 */
	protected	Vector		mvtTablespaceInformation	;
	/**
	 * Rows of (TableName, MinDistance in days).
	 */
	protected	Vector		mvtTablePartitionInformation	;
	protected	Vector		mvtRecipient			;
	
	public
		SystemAlerter()
	{
		super();
	}

	public Vector
		getParameterDefinition()
	{
		// Same mail parameters as SMTPAlerter, then the check tables, then the inherited ones less
		// ConnectDB, since fillParameter clears mbAutoConnectDB and the database checks open their
		// own connection.
		Vector vtReturn = new Vector();
		vtReturn.addElement(createParameterDefinition("Host", "", ParameterType.PARAM_TEXTBOX_FILTER, ParameterType.FILTER_REGULAR, "SMTP server"));
		vtReturn.addElement(createParameterDefinition("Port", "25", ParameterType.PARAM_TEXTBOX_MASK, "99990", ""));
		vtReturn.addElement(createParameterDefinition("User", "", ParameterType.PARAM_TEXTBOX_MAX, "256", "Empty when the server asks no log-in"));
		vtReturn.addElement(createParameterDefinition("Password", "", ParameterType.PARAM_PASSWORD, "100", ""));
		Vector vtValue = new Vector();
		vtValue.addElement("smtp");
		vtValue.addElement("smtps");
		vtReturn.addElement(createParameterDefinition("Protocol", "smtp", ParameterType.PARAM_COMBOBOX, vtValue, ""));
		vtReturn.addElement(createParameterDefinition("Sender", "", ParameterType.PARAM_TEXTBOX_MAX, "256", ""));
		vtReturn.addElement(createParameterDefinition("Recipient", "", ParameterType.PARAM_TEXTBOX_MAX, "1024", "Addresses separated by , or ;"));
		vtReturn.addElement(createParameterDefinition("SubjectFormat", "System alert: $ReferenceNo", ParameterType.PARAM_TEXTBOX_MAX, "256", "Can use $ReferenceNo (the number of checks under their settings),$ThreadID,$ThreadName,$Date"));
		vtValue = new Vector();
		vtValue.addElement("Alert");
		vtValue.addElement("Always");
		vtReturn.addElement(createParameterDefinition("SendingCase", "Alert", ParameterType.PARAM_COMBOBOX, vtValue, "Alert: mail when a check is under its setting; Always: mail each session"));
		Vector vtDefinition = new Vector();
		vtDefinition.addElement(createParameterDefinition("Path", "", ParameterType.PARAM_TEXTBOX_MAX, "1024", "A folder of the volume", "0"));
		vtDefinition.addElement(createParameterDefinition("MinFreeSpace", "", ParameterType.PARAM_TEXTBOX_MASK, "99999990", "MB", "1"));
		vtReturn.addElement(createParameterDefinition("VolumeInformation", "", ParameterType.PARAM_TABLE, vtDefinition, "Volumes to check"));
		vtReturn.addElement(createParameterDefinition("DBUrl", "", ParameterType.PARAM_TEXTBOX_MAX, "256", "Database of the tablespaces and partitions"));
		vtReturn.addElement(createParameterDefinition("DBUserName", "", ParameterType.PARAM_TEXTBOX_MAX, "256", ""));
		vtReturn.addElement(createParameterDefinition("DBPassword", "", ParameterType.PARAM_PASSWORD, "100", ""));
		vtReturn.addElement(createParameterDefinition("RemainFileSize", "100", ParameterType.PARAM_TEXTBOX_MASK, "99999990", "MB a tablespace keeps free"));
		vtDefinition = new Vector();
		vtDefinition.addElement(createParameterDefinition("TablespaceName", "", ParameterType.PARAM_TEXTBOX_MAX, "256", "Name, % for any text", "0"));
		vtReturn.addElement(createParameterDefinition("TablespaceInformation", "", ParameterType.PARAM_TABLE, vtDefinition, "Tablespaces to check"));
		vtDefinition = new Vector();
		vtDefinition.addElement(createParameterDefinition("TableName", "", ParameterType.PARAM_TEXTBOX_MAX, "256", "", "0"));
		vtDefinition.addElement(createParameterDefinition("MinDistance", "", ParameterType.PARAM_TEXTBOX_MASK, "99990", "Days from now to the high value of the last partition", "1"));
		vtReturn.addElement(createParameterDefinition("TablePartitionInformation", "", ParameterType.PARAM_TABLE, vtDefinition, "Date partitioned tables to check"));
		vtReturn.addAll(super.getParameterDefinition());
		removeParameterDefinition(vtReturn, "ConnectDB");
		return vtReturn;
	}

	public void
		fillParameter()
		throws	AppException
	{
		mstrHost = loadMandatory("Host");
		miPort = loadUnsignedInteger("Port");
		mstrUser = StringUtil.nvl(getParameter("User"), "");
		mstrPassword = StringUtil.nvl(getParameter("Password"), "");
		mstrProtocol = loadMandatory("Protocol");
		mstrSender = loadMandatory("Sender");
		mstrRecipient = loadMandatory("Recipient");
		mvtRecipient = StringUtil.toStringVector(mstrRecipient, ",;");
		mstrSubjectFormat = loadMandatory("SubjectFormat");
		mstrSendingCase = StringUtil.nvl(getParameter("SendingCase"), "");
		mstrDBUrl = StringUtil.nvl(getParameter("DBUrl"), "");
		mstrDBUserName = StringUtil.nvl(getParameter("DBUserName"), "");
		mstrDBPassword = StringUtil.nvl(getParameter("DBPassword"), "");
		miRemainFileSize = loadUnsignedInteger("RemainFileSize");
		// A table parameter that is not a Vector, such as one never set, becomes an empty Vector,
		// so its loops run zero times.
		Object obj = getParameter("VolumeInformation");
		mvtVolumeInformation = obj instanceof Vector ? (Vector)obj : new Vector();
		obj = getParameter("TablespaceInformation");
		mvtTablespaceInformation = obj instanceof Vector ? (Vector)obj : new Vector();
		obj = getParameter("TablePartitionInformation");
		mvtTablePartitionInformation = obj instanceof Vector ? (Vector)obj : new Vector();
		super.fillParameter();
		// Cleared after super.fillParameter so the base class setting is overridden.
		mbAutoConnectDB = false;
	}

	public void
		validateParameter()
		throws	Exception
	{
		super.validateParameter();
		try
		{
			// Sender and recipients share one check, so the error names both parameters.
			new InternetAddress(mstrSender, true);
			for (int iIndex = 0; iIndex < mvtRecipient.size(); iIndex++)
				new InternetAddress((String)mvtRecipient.elementAt(iIndex), true);
		}
		catch (AddressException e)
		{
			throw new AppException("FSS-00004", "SystemAlerter.validateParameter", "Sender, Recipient");
		}
		// Each table row goes through the single-value loaders under a name of the form
		// Table.Column.
		for (int iIndex = 0; iIndex < mvtVolumeInformation.size(); iIndex++)
		{
			Vector vtRow = (Vector)mvtVolumeInformation.elementAt(iIndex);
			ParameterUtil.loadMandatory("VolumeInformation.Path", (String)vtRow.elementAt(0));
			ParameterUtil.loadUnsignedInteger("VolumeInformation.MinFreeSpace", (String)vtRow.elementAt(1));
		}
		for (int iIndex = 0; iIndex < mvtTablespaceInformation.size(); iIndex++)
			ParameterUtil.loadMandatory("TablespaceInformation.TablespaceName", (String)((Vector)mvtTablespaceInformation.elementAt(iIndex)).elementAt(0));
		for (int iIndex = 0; iIndex < mvtTablePartitionInformation.size(); iIndex++)
		{
			Vector vtRow = (Vector)mvtTablePartitionInformation.elementAt(iIndex);
			ParameterUtil.loadMandatory("TablePartitionInformation.TableName", (String)vtRow.elementAt(0));
			ParameterUtil.loadUnsignedInteger("TablePartitionInformation.MinDistance", (String)vtRow.elementAt(1));
		}
		// DBUrl is required only when a tablespace or partition check is set.
		if (mvtTablespaceInformation.size() + mvtTablePartitionInformation.size() > 0)
			ParameterUtil.loadMandatory("DBUrl", mstrDBUrl);
	}

	public void
		beforeSession()
		throws	Exception
	{
		super.beforeSession();
		// The tablespaces and partitions are Oracle's
		if (mstrDBUrl.length() > 0)
			Class.forName("oracle.jdbc.driver.OracleDriver");
	}

	public void
		processSession()
		throws	Exception
	{
		try
		{
			int iReferenceNo = 0;
			StringBuffer sbContent = new StringBuffer();
			StringBuffer sbTable = new StringBuffer();
			// The stop command is checked only in this loop; once started, the database checks run
			// in full.
			for (int iIndex = 0; iIndex < mvtVolumeInformation.size() && miThreadCommand != COMMAND_STOP; iIndex++)
			{
				Vector vtRow = (Vector)mvtVolumeInformation.elementAt(iIndex);
				// Trimmed before parsing; the MB setting is compared with whole megabytes of free
				// space, rounded down by integer division.
				long lMinFree = Long.parseLong(((String)vtRow.elementAt(1)).trim());
				long[] lSpace = getFreeSpace((String)vtRow.elementAt(0));
				// Example: 524288000 bytes free is 500 MB, under a minimum of 1024, so the volume
				// is listed; 1073741824 bytes is exactly 1024 MB and passes.
				if (lSpace[1] / 1048576 < lMinFree)
				{
					StringBuffer sbRow = new StringBuffer();
					SMTPAlerter.addCell(sbRow, (String)vtRow.elementAt(0));
					// A total of -1, as on Windows, shows as an empty cell.
					SMTPAlerter.addNumberCell(sbRow, lSpace[0] < 0 ? "" : String.valueOf(lSpace[0] / 1048576));
					SMTPAlerter.addNumberCell(sbRow, String.valueOf(lSpace[1] / 1048576));
					SMTPAlerter.addNumberCell(sbRow, String.valueOf(lMinFree));
					sbTable.append("<tr>").append(sbRow).append("</tr>\r\n");
					iReferenceNo++;
				}
			}
			// A section is added only when it has rows, so the mail holds only the checks that
			// found something.
			if (sbTable.length() > 0)
				sbContent.append("<p>Volumes under their free space</p>\r\n<table border=\"1\" cellspacing=\"0\" cellpadding=\"4\">\r\n<tr><th>Volume</th><th>Total (MB)</th><th>Free (MB)</th><th>Minimum free (MB)</th></tr>\r\n").append(sbTable).append("</table>\r\n");
			if (mvtTablespaceInformation.size() + mvtTablePartitionInformation.size() > 0)
			{
				// One connection serves both database checks and is closed in the finally block
				// even when a query fails.
				Connection con = Database.getConnection(mstrDBUrl, mstrDBUserName, mstrDBPassword);
				try
				{
					sbTable = new StringBuffer();
					for (int iIndex = 0; iIndex < mvtTablespaceInformation.size(); iIndex++)
					{
						// getTBFreeSpace keeps only tablespaces under the limit, so every row
						// returned is counted; a tablespace matched by two patterns is listed
						// twice.
						Vector vt = getTBFreeSpace(con, (String)((Vector)mvtTablespaceInformation.elementAt(iIndex)).elementAt(0), miRemainFileSize);
						for (int iRow = 0; iRow < vt.size(); iRow++)
						{
							Vector vtRow = (Vector)vt.elementAt(iRow);
							StringBuffer sbRow = new StringBuffer();
							SMTPAlerter.addCell(sbRow, (String)vtRow.elementAt(0));
							SMTPAlerter.addNumberCell(sbRow, String.valueOf(vtRow.elementAt(1)));
							SMTPAlerter.addNumberCell(sbRow, String.valueOf(vtRow.elementAt(2)));
							sbTable.append("<tr>").append(sbRow).append("</tr>\r\n");
							iReferenceNo++;
						}
					}
					if (sbTable.length() > 0)
						sbContent.append("<p>Tablespaces with less than " + miRemainFileSize + " MB free</p>\r\n<table border=\"1\" cellspacing=\"0\" cellpadding=\"4\">\r\n<tr><th>Tablespace</th><th>Total (MB)</th><th>Free (MB)</th></tr>\r\n").append(sbTable).append("</table>\r\n");
					sbTable = new StringBuffer();
					for (int iIndex = 0; iIndex < mvtTablePartitionInformation.size(); iIndex++)
					{
						Vector vtSetting = (Vector)mvtTablePartitionInformation.elementAt(iIndex);
						long lMinDistance = Long.parseLong(((String)vtSetting.elementAt(1)).trim());
						Vector vt = getDistanceFromLastTablePartition(con, (String)vtSetting.elementAt(0));
						for (int iRow = 0; iRow < vt.size(); iRow++)
						{
							Vector vtRow = (Vector)vt.elementAt(iRow);
							// Example: a high value 10 days ahead with MinDistance 30 is listed; a
							// high value already passed gives zero or a negative count and is
							// listed too.
							if (((Long)vtRow.elementAt(3)).longValue() < lMinDistance)
							{
								StringBuffer sbRow = new StringBuffer();
								SMTPAlerter.addCell(sbRow, (String)vtRow.elementAt(0));
								SMTPAlerter.addCell(sbRow, (String)vtRow.elementAt(1));
								SMTPAlerter.addDateCell(sbRow, (String)vtRow.elementAt(2));
								SMTPAlerter.addNumberCell(sbRow, String.valueOf(vtRow.elementAt(3)));
								SMTPAlerter.addNumberCell(sbRow, String.valueOf(lMinDistance));
								sbTable.append("<tr>").append(sbRow).append("</tr>\r\n");
								iReferenceNo++;
							}
						}
					}
					if (sbTable.length() > 0)
						sbContent.append("<p>Tables near their last partition</p>\r\n<table border=\"1\" cellspacing=\"0\" cellpadding=\"4\">\r\n<tr><th>Table</th><th>Last partition</th><th>High value</th><th>Days left</th><th>Minimum (days)</th></tr>\r\n").append(sbTable).append("</table>\r\n");
				}
				finally
				{
					Database.closeObject(con);
				}
			}
			logMonitor("System checked: " + iReferenceNo + " items under their settings");
			// In Always mode a mail goes out even when nothing is found, with a sentence saying
			// so.
			if (iReferenceNo > 0 || "Always".equals(mstrSendingCase))
			{
				if (iReferenceNo == 0)
					sbContent.append("<p>Every volume, tablespace and table is within its settings.</p>\r\n");
				// The reference number is the count of listed items and goes into the subject as
				// $ReferenceNo.
				sendMail(formatSubject(iReferenceNo), sbContent.toString(), iReferenceNo);
				logMonitor("Alert mail sent to " + mstrRecipient);
			}
		}
		catch (Exception e)
		{
			sendError(e);
		}
	}

	public void
		sendError(
			Exception		eError)
	{
		// The failed check is an alert too; a failure to mail it is only logged.
		eError.printStackTrace();
		logMonitor("Error occured\r\n\t" + eError.getMessage());
		// The error mail uses reference number 1 and a one-cell escaped table; exceptions from it
		// are caught here, so sendError does not run again for its own failure.
		try
		{
			StringBuffer sbRow = new StringBuffer();
			SMTPAlerter.addCell(sbRow, "Error occured while checking the system\r\n\t" + eError.getMessage());
			sendMail(formatSubject(1), "<table border=\"1\" cellspacing=\"0\" cellpadding=\"4\"><tr>" + sbRow + "</tr></table>", 1);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logMonitor("Error occured while sending alert mail\r\n\t" + e.getMessage());
		}
	}
	
	public static Vector
		getTBFreeSpace(
			Connection		con,
			String			strTBName,
			int				iRemainSize)
		throws	Exception
	{
		// Rows (TablespaceName, total MB, free MB) of the tablespaces like strTBName with less
		// than iRemainSize MB free
		Vector vtReturn = new Vector();
		// Totals come from dba_data_files and free space from dba_free_space, each summed per
		// tablespace; the LEFT JOIN with NVL counts a tablespace with no free-space rows as 0 MB
		// free. LIKE lets a pattern such as USERS% match several tablespaces. FLOOR rounds down,
		// so 99.9 MB free shows as 99 and counts as under 100.
		PreparedStatement stmt = con.prepareStatement(
			"SELECT d.tablespace_name, FLOOR(d.total_bytes / 1048576), FLOOR(NVL(f.free_bytes, 0) / 1048576)" +
			"  FROM (SELECT tablespace_name, SUM(bytes) total_bytes FROM dba_data_files GROUP BY tablespace_name) d" +
			"  LEFT JOIN (SELECT tablespace_name, SUM(bytes) free_bytes FROM dba_free_space GROUP BY tablespace_name) f" +
			"    ON f.tablespace_name = d.tablespace_name" +
			" WHERE d.tablespace_name LIKE ? AND FLOOR(NVL(f.free_bytes, 0) / 1048576) < ?" +
			" ORDER BY d.tablespace_name");
		ResultSet rs = null;
		try
		{
			// Both values are bound as parameters, so the name pattern is not spliced into the SQL
			// text.
			stmt.setString(1, strTBName);
			stmt.setInt(2, iRemainSize);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				Vector vtRow = new Vector();
				vtRow.addElement(rs.getString(1));
				// Stored as Long objects, which processSession prints with String.valueOf.
				vtRow.addElement(Long.valueOf(rs.getLong(2)));
				vtRow.addElement(Long.valueOf(rs.getLong(3)));
				vtReturn.addElement(vtRow);
			}
		}
		finally
		{
			// The result set and statement are closed whether or not the query succeeds.
			Database.closeObject(rs);
			Database.closeObject(stmt);
		}
		return vtReturn;
	}
	
	public static Vector
		getDistanceFromLastTablePartition(
			Connection		con,
			String			strTBName)
		throws	Exception
	{
		// Rows (Owner.Table, partition, high value yyyy-MM-dd HH:mm:ss, days from now to it) of
		// the last partition of the table in each schema; a MAXVALUE or not a date partition
		// gives no row.
		Vector vtReturn = new Vector();
		// The correlated subquery picks the highest partition_position per owner and table, so a
		// table of that name in several schemas gives one row per schema. UPPER lets a lower-case
		// name match the dictionary, which holds unquoted identifiers in upper case.
		PreparedStatement stmt = con.prepareStatement(
			"SELECT p.table_owner, p.table_name, p.partition_name, p.high_value" +
			"  FROM all_tab_partitions p" +
			" WHERE p.table_name = UPPER(?)" +
			"   AND p.partition_position = (SELECT MAX(q.partition_position) FROM all_tab_partitions q" +
			"                                WHERE q.table_owner = p.table_owner AND q.table_name = p.table_name)" +
			" ORDER BY p.table_owner");
		ResultSet rs = null;
		try
		{
			stmt.setString(1, strTBName);
			rs = stmt.executeQuery();
			// The high value is Oracle's text, as TO_DATE(' 2024-02-01 00:00:00', 'SYYYY-MM-DD HH24:MI:SS', ...)
			Pattern ptn = Pattern.compile("(\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2})");
			while (rs.next())
			{
				// The first date-time in the text is used; a null high value becomes "", and that,
				// MAXVALUE or any text without a date-time skips the row.
				Matcher mtc = ptn.matcher(StringUtil.nvl(rs.getString(4), ""));
				if (!mtc.find())
					continue;
				Date dtHigh = DateUtil.toDate(mtc.group(1), "yyyy-MM-dd HH:mm:ss");
				Vector vtRow = new Vector();
				vtRow.addElement(rs.getString(1) + "." + rs.getString(2));
				vtRow.addElement(rs.getString(3));
				vtRow.addElement(mtc.group(1));
				// Days are truncated toward zero: 36 hours ahead gives 1, and 12 hours past gives
				// 0.
				vtRow.addElement(Long.valueOf((dtHigh.getTime() - System.currentTimeMillis()) / 86400000L));
				vtReturn.addElement(vtRow);
			}
		}
		finally
		{
			Database.closeObject(rs);
			Database.closeObject(stmt);
		}
		return vtReturn;
	}
	
	public static long[]
		getFreeSpace(
			String			strDir)
		throws	Exception
	{
		// {total, free} bytes of the volume of the folder; a total not known is -1
		String strOS = System.getProperty("os.name").toLowerCase();
		// The OS name is lower-cased and matched by prefix; any system other than Windows or
		// SunOS/Solaris is read with the POSIX df form.
		if (strOS.startsWith("windows"))
			return getFreeSpaceOnWindows(strDir);
		if (strOS.startsWith("sunos") || strOS.startsWith("solaris"))
			return getFreeSpaceOnSunOS(strDir);
		return getFreeSpaceOnLinux(strDir);
	}
	
	private static long[]
		getFreeSpaceOnWindows(
			String			strFileName)
		throws	Exception
	{
		// The last line of dir: "n Dir(s)  123456789 bytes free"
		String[] strLine = StringUtil.toStringArray(runCommand(new String[] {"cmd", "/c", "dir", "/-c", strFileName}), "\r\n");
		// /-c prints the number without thousands separators so Long.parseLong accepts it; it is
		// the third word from the end of the last line, before "bytes free". No total is reported,
		// hence -1.
		String[] strWord = StringUtil.toStringArray(strLine[strLine.length - 1], " ");
		return new long[] {-1, Long.parseLong(strWord[strWord.length - 3])};
	}
	
	private static long[]
		getFreeSpaceOnLinux(
			String			strPath)
		throws	Exception
	{
		// df -Pk: Filesystem 1024-blocks Used Available Capacity Mounted-on, one line a volume
		String[] strLine = StringUtil.toStringArray(runCommand(new String[] {"df", "-Pk", strPath}), "\n");
		// -P keeps each volume on one line and -k counts 1024-byte blocks; on the last line, field
		// 1 is the total and field 3 the available blocks, times 1024 for bytes, so 2097152 blocks
		// is 2147483648 bytes.
		String[] strWord = StringUtil.toStringArray(strLine[strLine.length - 1], " \t");
		return new long[] {Long.parseLong(strWord[1]) * 1024, Long.parseLong(strWord[3]) * 1024};
	}
	
	private static long[]
		getFreeSpaceOnSunOS(
			String			strPath)
		throws	Exception
	{
		// df -k: Filesystem kbytes used avail capacity Mounted on; a long name wraps the line
		String[] strLine = StringUtil.toStringArray(runCommand(new String[] {"df", "-k", strPath}), "\n");
		// All lines after the header are joined with spaces, so a name wrapped onto its own line
		// still leaves the total and available blocks as words 1 and 3.
		StringBuffer sb = new StringBuffer();
		for (int iIndex = 1; iIndex < strLine.length; iIndex++)
			sb.append(strLine[iIndex]).append(' ');
		String[] strWord = StringUtil.toStringArray(sb.toString(), " \t");
		return new long[] {Long.parseLong(strWord[1]) * 1024, Long.parseLong(strWord[3]) * 1024};
	}
	
	/** The standard output of the command */
	private static String
		runCommand(
			String[]		strCommand)
		throws	Exception
	{
		Process prc = Runtime.getRuntime().exec(strCommand);
		InputStream is = prc.getInputStream();
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try
		{
			FileUtil.copyStream(is, os);
		}
		finally
		{
			FileUtil.safeClose(is);
		}
		// The output is read to its end before waitFor, so the command cannot stall on a full
		// output pipe while this thread waits. Bytes become text in the platform's default
		// charset.
		prc.waitFor();
		return os.toString();
	}
	
	public String
		formatSubject(
			int				iReferenceNo)
		throws	Exception
	{
		// Example: "System alert: $ReferenceNo" with 2 listed items gives "System alert: 2".
		String strSubject = StringUtil.replaceAll(mstrSubjectFormat, "$ReferenceNo", String.valueOf(iReferenceNo));
		strSubject = StringUtil.replaceAll(strSubject, "$ThreadID", mstrThreadID);
		strSubject = StringUtil.replaceAll(strSubject, "$ThreadName", mstrThreadName);
		return StringUtil.replaceAll(strSubject, "$Date", StringUtil.format(new Date(), "dd/MM/yyyy HH:mm:ss"));
	}
	
	public void
		sendMail(
			String		strSubject,
			String		strContent,
			int			iReferenceNo)
		throws	Exception
	{
		Properties prt = new Properties();
		// Only the auth property is set; host and port reach the transport through the URLName and
		// connect.
		prt.put("mail." + mstrProtocol + ".auth", String.valueOf(mstrUser.length() > 0));
		Session objSession = Session.getInstance(prt);
		Transport objTransport = objSession.getTransport(new URLName(mstrProtocol, mstrHost, miPort, null, null, null));
		try
		{
			// With no user, null credentials make the transport connect without logging in.
			objTransport.connect(mstrHost, miPort, mstrUser.length() == 0 ? null : mstrUser, mstrUser.length() == 0 ? null : mstrPassword);
			MimeMessage objMessage = createMessage(objSession, strSubject, strContent, iReferenceNo);
			sendMessage(objTransport, objMessage);
		}
		finally
		{
			// A failure to close is only printed, so an exception from sending is not replaced by
			// it.
			try
			{
				objTransport.close();
			}
			catch (MessagingException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public MimeMessage
		createMessage(
			Session		objSession,
			String		strSubject,
			String		strContent,
			int			iReferenceNo)
		throws	Exception
	{
		MimeMessage objMessage = new MimeMessage(objSession);
		objMessage.setFrom(new InternetAddress(mstrSender));
		// Recipients are joined with commas and parsed back into addresses.
		objMessage.setRecipients(Message.RecipientType.TO, InternetAddress.parse(StringUtil.join(mvtRecipient, ",")));
		objMessage.setSubject(strSubject, "UTF-8");
		// Wraps the sections in a minimal HTML page; the content is already HTML from the table
		// builders.
		objMessage.setContent("<html><body>\r\n" + strContent + "</body></html>", "text/html; charset=UTF-8");
		objMessage.setSentDate(new Date());
		return objMessage;
	}
	
	public void
		sendMessage(
			Transport		objTransport,
			MimeMessage		objMessage)
		throws	Exception
	{
		// Sends to every recipient set on the message.
		objTransport.sendMessage(objMessage, objMessage.getAllRecipients());
	}
}
