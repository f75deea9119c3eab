/*
 * Mails the alerts gathered in the alert log file that mmgrMain supplies. When the release
 * schedule says a mail is due, processSession renames that log into a timestamped draft. It then
 * reads each draft's tab-separated alert lines, groups them by thread into an HTML table through
 * the buildContentTable overloads, and sends one mail per draft. sendMail reuses the message that
 * prepareSMTP builds in beforeSession, so prepareSMTP must run first. miSuccessCount and
 * mlLastReleaseTime, shared by shouldSendMessageNow and processSession, set the wait before each
 * mail of a run; mailed and empty drafts move to the backup folder.
 */
package com.vellanix.thread;

import com.vellanix.dictionary.Dictionary;
import com.vellanix.util.AppException;
import com.vellanix.util.FileUtil;
import com.vellanix.util.StringEscapeUtil;
import com.vellanix.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.URLName;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class
	SMTPAlerter
extends
	ManageableThread
{
	/**
	 * Loaded into a Dictionary; when its "Html" entry is not empty, that entry wraps every mail
	 * body (see formatContent).
	 */
	private static final	String
		HTML_TEMPLATE_FILE_PATH =
			"resource/com/vellanix/thread/SMTPAlerterTemplate.txt"
	;

	protected	String			mstrHost				;
	protected	int				miPort					;
	protected	String			mstrUser				;
	protected	String			mstrPassword			;
	protected	String			mstrProtocol			;
	protected	String			mstrSender				;
	protected	String			mstrRecipient			;
	protected	String			mstrSubjectFormat		;
	protected	String			mstrContentFormat		;
	protected	String			mstrBackupDir			;
	protected	String			mstrBackupStyle			;
	protected	String			mstrDraftDir			;

	protected	boolean			mblSendAgain			;
	/**
	 * Interval texts in minutes, turned into mlReleaseSchedule by getReleaseSchedule.
	 */
	protected	Vector			mvtReleaseInterval		;
	/**
	 * Milliseconds since the epoch when the last release began; it starts at 0, so the first check
	 * of any schedule finds a mail due.
	 */
	protected	long			mlLastReleaseTime		;
	/**
	 * Waits in milliseconds, one per mail of a run; null or empty makes every session due.
	 */
	protected	long			mlReleaseSchedule[]		;

	/**
	 * Mails sent in the current run of alerts; it picks the schedule entry and is reset to 0 when
	 * a due session finds no draft.
	 */
	protected	int				miSuccessCount			;
	/**
	 * Set from each draft before its subject is formatted, for $ShortAlert.
	 */
	protected	String			mstrShortAlert			;

	/**
	 * Static, so all instances share the template loaded by the first constructor.
	 */
	private	static	Dictionary	mdicTemplate			;

	/**
	 * The Recipient text split at , and ;, one address per element.
	 */
	protected	Vector			mvtRecipient			;

				/**
				 * Package-private, unlike the other fields, so any class in com.vellanix.thread can
				 * read or replace it.
				 */
				MimeMessage		prepareMessage			;


	public
		SMTPAlerter()
		throws
			Exception
	{
		// The template is read once, relative to the working folder (the thread home) or else
		// from the class path.
		synchronized (SMTPAlerter.class)
		{
			// The class lock makes concurrent constructions load the file only once; later changes
			// to the file are not read again while the class stays loaded.
			if (mdicTemplate == null)
				mdicTemplate = new Dictionary(HTML_TEMPLATE_FILE_PATH);
		}
	}

	public Vector
		getParameterDefinition()
	{
		// This class's own parameters come first, then the inherited ones less ConnectDB, which
		// fillParameter overrides anyway by clearing mbAutoConnectDB.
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
		vtReturn.addElement(createParameterDefinition("SubjectFormat", "Alert $SequenceNo: $ShortAlert", ParameterType.PARAM_TEXTBOX_MAX, "256", "Can use $SequenceNo,$ShortAlert,$ThreadID,$ThreadName,$Date"));
		vtReturn.addElement(createParameterDefinition("ContentFormat", "$Content", ParameterType.PARAM_TEXTAREA_MAX, "4000", "HTML; $Content is the alert table. Can also use $SequenceNo,$ThreadID,$ThreadName,$Date"));
		vtReturn.addElement(createParameterDefinition("DraftDir", "Alert/Draft", ParameterType.PARAM_TEXTBOX_MAX, "256", "Alerts taken from the alert log wait here until mailed"));
		vtReturn.addElement(createParameterDefinition("BackupDir", "Alert/Backup", ParameterType.PARAM_TEXTBOX_MAX, "256", "Mailed drafts are moved here"));
		vtValue = new Vector();
		vtValue.addElement(FileUtil.BACKUP_DIRECTLY);
		vtValue.addElement(FileUtil.BACKUP_DAILY);
		vtValue.addElement(FileUtil.BACKUP_MONTHLY);
		vtValue.addElement(FileUtil.BACKUP_YEARLY);
		vtReturn.addElement(createParameterDefinition("BackupStyle", FileUtil.BACKUP_DAILY, ParameterType.PARAM_COMBOBOX, vtValue, ""));
		vtValue = new Vector();
		vtValue.addElement("Y");
		vtValue.addElement("N");
		vtReturn.addElement(createParameterDefinition("SendAgain", "Y", ParameterType.PARAM_COMBOBOX, vtValue, "Send a draft again at the next release when mailing it failed"));
		vtReturn.addElement(createParameterDefinition("ReleaseInterval", "0", ParameterType.PARAM_TEXTBOX_MAX, "256", "Minutes since the last mail before the 1st, 2nd ... mail of a run of alerts, separated by ,; the last one repeats"));
		vtReturn.addAll(super.getParameterDefinition());
		removeParameterDefinition(vtReturn, "ConnectDB");
		return vtReturn;
	}

	public void
		fillParameter()
		throws	AppException
	{
		// User and Password may be empty; an empty User turns authentication off in prepareSMTP.
		mstrHost = loadMandatory("Host");
		miPort = loadUnsignedInteger("Port");
		mstrUser = StringUtil.nvl(getParameter("User"), "");
		mstrPassword = StringUtil.nvl(getParameter("Password"), "");
		mstrProtocol = loadMandatory("Protocol");
		mstrSender = loadMandatory("Sender");
		mstrRecipient = loadMandatory("Recipient");
		mvtRecipient = StringUtil.toStringVector(mstrRecipient, ",;");
		mstrSubjectFormat = loadMandatory("SubjectFormat");
		mstrContentFormat = loadMandatory("ContentFormat");
		mstrDraftDir = loadDirectory("DraftDir", true, true);
		mstrBackupDir = loadDirectory("BackupDir", true, true);
		mstrBackupStyle = StringUtil.nvl(getParameter("BackupStyle"), "");
		// Any value but "N", including a missing one, turns resending on.
		mblSendAgain = !"N".equals(getParameter("SendAgain"));
		mvtReleaseInterval = StringUtil.toStringVector(StringUtil.nvl(getParameter("ReleaseInterval"), ""));
		// mbAutoConnectDB is cleared after super.fillParameter so that whatever the base class
		// sets is overridden.
		super.fillParameter();
		mbAutoConnectDB = false;
	}

	public void
		validateParameter()
		throws
			Exception
	{
		super.validateParameter();
		try
		{
			// Strict parsing rejects malformed addresses; each failure is reported with the name
			// of the parameter at fault.
			new InternetAddress(mstrSender, true);
		}
		catch (AddressException e)
		{
			throw new AppException("FSS-00004", "SMTPAlerter.validateParameter", "Sender");
		}
		try
		{
			// Each recipient is checked alone, and one bad address fails the whole Recipient
			// parameter.
			for (int iIndex = 0; iIndex < mvtRecipient.size(); iIndex++)
				new InternetAddress((String)mvtRecipient.elementAt(iIndex), true);
		}
		catch (AddressException e)
		{
			throw new AppException("FSS-00004", "SMTPAlerter.validateParameter", "Recipient");
		}
		try
		{
			// The schedule is computed here once, so a text such as "5m" fails validation with
			// NumberFormatException instead of failing later in shouldSendMessageNow.
			mlReleaseSchedule = getReleaseSchedule();
		}
		catch (NumberFormatException e)
		{
			throw new AppException("FSS-00004", "SMTPAlerter.validateParameter", "ReleaseInterval");
		}
	}

	public boolean
		shouldSendMessageNow()
		throws	Exception
	{
		// Example with ReleaseInterval "0,5,30": the schedule is {0, 300000, 1800000}; with
		// miSuccessCount 0 the wait is 0, with 1 it is 5 minutes, and from 2 on it stays 30
		// minutes, as Math.min clamps the index to the last entry.
		if (mlReleaseSchedule == null || mlReleaseSchedule.length == 0)
			return true;
		// The n-th mail of a run of alerts waits the n-th interval after the mail before it.
		long lWait = mlReleaseSchedule[Math.min(miSuccessCount, mlReleaseSchedule.length - 1)];
		// The elapsed time is compared with >=, so a zero wait is always met.
		return System.currentTimeMillis() - mlLastReleaseTime >= lWait;
	}

	public void
		beforeSession()
		throws
			Exception
	{
		super.beforeSession();
		// Builds the session and the message that sendMail reuses for the mails of this session.
		prepareSMTP();
	}

	public void
		prepareSMTP()
		throws
			AddressException,
			MessagingException
	{
		// Keys are built from the protocol, so choosing smtps sets mail.smtps.host and
		// mail.smtps.port instead of the smtp keys.
		Properties prt = new Properties();
		prt.put("mail.transport.protocol", mstrProtocol);
		prt.put("mail.transport.protocol.rfc822", mstrProtocol);
		prt.put("mail." + mstrProtocol + ".host", mstrHost);
		prt.put("mail." + mstrProtocol + ".port", String.valueOf(miPort));
		// Authentication is asked for only when a user is set; the Authenticator then supplies the
		// fields' values as they are when the session calls it.
		prt.put("mail." + mstrProtocol + ".auth", String.valueOf(mstrUser.length() > 0));
		Authenticator auth = new Authenticator()
		{
			protected PasswordAuthentication getPasswordAuthentication()
			{
				return new PasswordAuthentication(mstrUser, mstrPassword);
			}
		};
		// Session.getInstance gives a new session on each call, so parameters changed since the
		// last call take effect.
		Session objSession = Session.getInstance(prt, auth);
		// Sender and recipients are fixed here; createMessage(String, String, int) later fills in
		// only subject, content and date.
		prepareMessage = new MimeMessage(objSession);
		prepareMessage.setFrom(new InternetAddress(mstrSender));
		InternetAddress[] addrRecipient = new InternetAddress[mvtRecipient.size()];
		for (int iIndex = 0; iIndex < addrRecipient.length; iIndex++)
			addrRecipient[iIndex] = new InternetAddress((String)mvtRecipient.elementAt(iIndex));
		prepareMessage.setRecipients(Message.RecipientType.TO, addrRecipient);
	}

	public void
		processSession()
		throws
			Exception
	{
		try
		{
			// The waiting alerts become a draft when a mail is due, so alerts raised meanwhile
			// go with the next mail.
			File flAlert = mmgrMain == null ? null : mmgrMain.getAlertLogFile();
			// flAlert is null when mmgrMain is null, and then only drafts already waiting are
			// mailed.
			if (flAlert != null && shouldSendMessageNow())
			{
				// The rename happens under mmgrMain's lock, so code that synchronizes on the same
				// object does not write to the log in the middle of it; an empty log is left in
				// place.
				synchronized (mmgrMain)
				{
					if (flAlert.length() > 0)
						FileUtil.renameFile(flAlert.getPath(), mstrDraftDir + "Alert" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + ".txt");
				}
			}
			// listFiles returns null when the folder cannot be listed, which is handled like an
			// empty folder.
			File[] flDraft = new File(mstrDraftDir).listFiles();
			if (flDraft == null || flDraft.length == 0)
			{
				// Nothing waits when a mail is due: the next alert starts a new run of the release
				// schedule.
				if (shouldSendMessageNow())
					miSuccessCount = 0;
				return;
			}
			if (!shouldSendMessageNow())
				return;
			// Set once before the loop, so all drafts present go out in this session even though
			// each mail advances miSuccessCount.
			mlLastReleaseTime = System.currentTimeMillis();
			// File.compareTo orders by path name, which here is the time order given by the draft
			// names, oldest first.
			Arrays.sort(flDraft);
			// A stop command ends the loop between drafts; the rest wait for a later session.
			for (int iIndex = 0; iIndex < flDraft.length && miThreadCommand != COMMAND_STOP; iIndex++)
			{
				Vector vtRecord = new Vector();
				BufferedReader rd = new BufferedReader(new InputStreamReader(new FileInputStream(flDraft[iIndex]), "UTF-8"));
				try
				{
					String strLine;
					while ((strLine = rd.readLine()) != null)
					{
						if (strLine.length() == 0)
							continue;
						// The limit -1 keeps trailing empty fields, so a line ending in a tab
						// still counts all its fields.
						String[] str = strLine.split("\t", -1);
						// A line with fewer than five fields becomes the alert text whole, with
						// empty date, thread and type; for "disk\tfull" the alert is "disk\tfull"
						// under an empty thread ID. Fields past the fifth are ignored.
						if (str.length < 5)
							str = new String[] {"", "", "", "", strLine};
						Vector vtRow = new Vector();
						for (int iField = 0; iField < 5; iField++)
							vtRow.addElement(StringEscapeUtil.unescapeJava(str[iField]));
						vtRecord.addElement(vtRow);
					}
				}
				finally
				{
					FileUtil.safeClose(rd);
				}
				// A draft with no alert lines is not mailed but is still backed up.
				if (vtRecord.size() > 0)
				{
					// The short alert is the first line of the first alert, at most 100 characters.
					mstrShortAlert = ((String)((Vector)vtRecord.elementAt(0)).elementAt(4)).trim();
					if (mstrShortAlert.indexOf('\n') >= 0)
						mstrShortAlert = mstrShortAlert.substring(0, mstrShortAlert.indexOf('\n')).trim();
					if (mstrShortAlert.length() > 100)
						mstrShortAlert = mstrShortAlert.substring(0, 100);
					// Numbers count from 1 within a run; miSuccessCount grows only after a
					// successful send, so a failed mail keeps its number for the retry.
					int iSequenceNo = miSuccessCount + 1;
					try
					{
						sendMail(formatSubject(iSequenceNo), buildContentTable(vtRecord), iSequenceNo);
						miSuccessCount++;
						logMonitor("Alert mail " + iSequenceNo + " sent: " + vtRecord.size() + " alerts of draft " + flDraft[iIndex].getName());
					}
					catch (Exception e)
					{
						sendError(e);
						// With SendAgain the loop stops before the backup step, so the failed
						// draft and those after it stay for the next due session; without it the
						// draft is backed up unsent.
						if (mblSendAgain)
							break;
					}
				}
				// Moves the draft out of the draft folder in the BackupStyle layout, so it is not
				// mailed again.
				FileUtil.backup(mstrDraftDir, mstrBackupDir, flDraft[iIndex].getName(), flDraft[iIndex].getName(), mstrBackupStyle);
			}
		}
		catch (Exception e)
		{
			// Failures outside a single send, such as reading a draft, end the session's work and
			// are only logged.
			sendError(e);
		}
	}

	public void
		sendError(
			Exception		eError)
	{
		eError.printStackTrace();
		logMonitor("Error occured while sending alert mail\r\n\t" + eError.getMessage());
	}

	public String
		formatSubject(
			int		iSequenceNo)
		throws	Exception
	{
		// Example with the default "Alert $SequenceNo: $ShortAlert", number 3 and short alert
		// "Disk full": the subject is "Alert 3: Disk full".
		String strSubject = StringUtil.replaceAll(mstrSubjectFormat, "$SequenceNo", String.valueOf(iSequenceNo));
		strSubject = StringUtil.replaceAll(strSubject, "$ThreadID", mstrThreadID);
		strSubject = StringUtil.replaceAll(strSubject, "$ThreadName", mstrThreadName);
		strSubject = StringUtil.replaceAll(strSubject, "$Date", StringUtil.format(new Date(), "dd/MM/yyyy HH:mm:ss"));
		// $ShortAlert is replaced last, so placeholders inside the alert text stay as written.
		return StringUtil.replaceAll(strSubject, "$ShortAlert", StringUtil.nvl(mstrShortAlert, ""));
	}

	public String
		formatContent(
			String	strContent,
			int		iSequenceNo)
		throws	Exception
	{
		// $Content goes in last, so the alert texts are not formatted.
		String strReturn = StringUtil.replaceAll(mstrContentFormat, "$SequenceNo", String.valueOf(iSequenceNo));
		strReturn = StringUtil.replaceAll(strReturn, "$ThreadID", mstrThreadID);
		strReturn = StringUtil.replaceAll(strReturn, "$ThreadName", mstrThreadName);
		strReturn = StringUtil.replaceAll(strReturn, "$Date", StringUtil.format(new Date(), "dd/MM/yyyy HH:mm:ss"));
		strReturn = StringUtil.replaceAll(strReturn, "$Content", strContent);
		// An empty Html entry sends the formatted body as it is.
		String strHtml = mdicTemplate.getString("Html");
		if (strHtml.length() == 0)
			return strReturn;
		// The subject is HTML-escaped for the template, but the body goes in unescaped because it
		// is HTML already; $Subject is replaced before $Content, so body text holding "$Subject"
		// is left alone.
		strHtml = StringUtil.replaceAll(strHtml, "$Subject", StringEscapeUtil.escapeHtml(formatSubject(iSequenceNo)));
		return StringUtil.replaceAll(strHtml, "$Content", strReturn);
	}

	public void
		sendMailOld(
			String		strSubject,
			String		strContent,
			int			iSequenceNo)
		throws	Exception
	{
		// Opens its own session and transport for one message, unlike sendMail, which reuses
		// prepareMessage.
		Session objSession = Session.getInstance(new Properties());
		Transport objTransport = objSession.getTransport(new URLName(mstrProtocol, mstrHost, miPort, null, null, null));
		try
		{
			// With no user, null user and password are passed, so the transport connects without
			// logging in.
			objTransport.connect(mstrHost, miPort, mstrUser.length() == 0 ? null : mstrUser, mstrUser.length() == 0 ? null : mstrPassword);
			MimeMessage objMessage = createMessage(objSession, strSubject, strContent, iSequenceNo);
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

	public void
		sendMail(
			String		strSubject,
			String		strContent,
			int			iSequenceNo)
		throws	Exception
	{
		createMessage(strSubject, strContent, iSequenceNo);
		// Transport.send connects through the prepared message's session, whose properties and
		// Authenticator come from prepareSMTP.
		Transport.send(prepareMessage);
	}

	public MimeMessage
		createMessage(
			Session		objSession,
			String		strSubject,
			String		strContent,
			int			iSequenceNo)
		throws	Exception
	{
		MimeMessage objMessage = new MimeMessage(objSession);
		objMessage.setFrom(new InternetAddress(mstrSender));
		// Recipients are joined with commas and parsed back into addresses.
		objMessage.setRecipients(Message.RecipientType.TO, InternetAddress.parse(StringUtil.join(mvtRecipient, ",")));
		objMessage.setSubject(strSubject, "UTF-8");
		objMessage.setContent(formatContent(strContent, iSequenceNo), "text/html; charset=UTF-8");
		objMessage.setSentDate(new Date());
		return objMessage;
	}

	public void
		createMessage(
			String		strSubject,
			String		strContent,
			int			iSequenceNo)
		throws	Exception
	{
		// The prepared message keeps its sender and recipients; subject and content change.
		prepareMessage.setSubject(strSubject, "UTF-8");
		prepareMessage.setContent(formatContent(strContent, iSequenceNo), "text/html; charset=UTF-8");
		prepareMessage.setSentDate(new Date());
	}

	public void
		sendMessage(
			Transport		objTransport,
			MimeMessage		objMessage)
		throws	Exception
	{
		// Sends to every address set on the message.
		objTransport.sendMessage(objMessage, objMessage.getAllRecipients());
	}

	private static int
		buildContentTable(
			Vector			vtRecord,
			StringBuffer	sbTable)
	{
		// Needs vtRecord sorted by thread ID, because each call of the inner overload takes one
		// contiguous run of equal IDs; unsorted input would show a thread in several groups.
		// Returns the number of groups.
		int iGroup = 0;
		for (int iRow = 0; iRow < vtRecord.size(); iGroup++)
		{
			// A total per thread only when the mail holds more than one alert
			iRow = buildContentTable(vtRecord, iRow, sbTable, vtRecord.size() > 1);
		}
		return iGroup;
	}

	private static int
		summariseTotalRow(
			Vector			vtRecord,
			int				iRow,
			StringBuffer	sbTable)
	{
		// Counts the same contiguous run that the caller has just listed and appends "Total" over
		// two columns plus the count, filling the table's three columns; three alerts of one
		// thread give "Total | 3".
		String strThreadID = (String)((Vector)vtRecord.elementAt(iRow)).elementAt(1);
		int iCount = 0;
		while (iRow + iCount < vtRecord.size() && strThreadID.equals(((Vector)vtRecord.elementAt(iRow + iCount)).elementAt(1)))
			iCount++;
		StringBuffer sbRow = new StringBuffer();
		addTotalCell(sbRow, "Total", 2);
		addNumberCell(sbRow, String.valueOf(iCount));
		sbTable.append("<tr>").append(sbRow).append("</tr>\r\n");
		return iCount;
	}

	private static int
		buildContentTable(
			Vector			vtRecord,
			int				iRow,
			StringBuffer	sbTable,
			boolean			blSummariseTotal)
	{
		// Rows (Date, ThreadID, ThreadName, LogType, Alert) of one thread from iRow on, under a
		// row naming the thread; returns the first row of the next thread.
		Vector vtFirst = (Vector)vtRecord.elementAt(iRow);
		// Example: ID "12" with name "Loader" heads the group as "12 - Loader"; an empty name
		// shows just "12".
		String strThreadName = (String)vtFirst.elementAt(2);
		StringBuffer sbRow = new StringBuffer();
		addMergedCell(sbRow, vtFirst.elementAt(1) + (strThreadName.length() > 0 ? " - " + strThreadName : ""), 3);
		sbTable.append("<tr bgcolor=\"#E0E0E0\">").append(sbRow).append("</tr>\r\n");
		int iNext = iRow;
		// The loop runs at least once, since the row at iRow matches its own ID.
		while (iNext < vtRecord.size() && vtFirst.elementAt(1).equals(((Vector)vtRecord.elementAt(iNext)).elementAt(1)))
		{
			Vector vtRow = (Vector)vtRecord.elementAt(iNext);
			sbRow = new StringBuffer();
			addDateCell(sbRow, (String)vtRow.elementAt(0));
			addCell(sbRow, (String)vtRow.elementAt(3));
			addCell(sbRow, (String)vtRow.elementAt(4));
			sbTable.append("<tr>").append(sbRow).append("</tr>\r\n");
			iNext++;
		}
		if (blSummariseTotal)
			summariseTotalRow(vtRecord, iRow, sbTable);
		return iNext;
	}

	public static String
		buildContentTable(
			Vector		vtRecord)
	{
		// Grouped by thread; the sort keeps the order of the alerts of one thread.
		Vector vtSorted = new Vector(vtRecord);
		// The copy leaves the caller's vector in draft order. IDs compare as text, so "10" sorts
		// before "9".
		Collections.sort(vtSorted, new Comparator()
		{
			public int compare(Object obj1, Object obj2)
			{
				return ((String)((Vector)obj1).elementAt(1)).compareTo((String)((Vector)obj2).elementAt(1));
			}
		});
		// The three header columns match the group, alert and total rows built below.
		StringBuffer sbTable = new StringBuffer("<table border=\"1\" cellspacing=\"0\" cellpadding=\"4\">\r\n");
		sbTable.append("<tr><th>Time</th><th>Type</th><th>Alert</th></tr>\r\n");
		buildContentTable(vtSorted, sbTable);
		return sbTable.append("</table>").toString();
	}

	public static void
		addCell(
			StringBuffer	sbRow,
			String			strData)
	{
		// Line breaks and tabs of the text are kept.
		String strHtml = StringEscapeUtil.escapeHtml(StringUtil.nvl(strData, "").trim());
		// Escaping comes first so the inserted <br> tags are not escaped; \r\n is folded to \n
		// first so a CRLF gives one <br>, not two.
		strHtml = StringUtil.replaceAll(StringUtil.replaceAll(strHtml, "\r\n", "\n"), "\n", "<br>");
		strHtml = StringUtil.replaceAll(strHtml, "\t", "&nbsp;&nbsp;&nbsp;&nbsp;");
		sbRow.append("<td>").append(strHtml).append("</td>");
	}

	public static void
		addDateCell(
			StringBuffer	sbRow,
			String			strData)
	{
		// Dates are escaped but not trimmed, and nowrap keeps them on one line.
		sbRow.append("<td nowrap>").append(StringEscapeUtil.escapeHtml(StringUtil.nvl(strData, ""))).append("</td>");
	}

	public static void
		addNumberCell(
			StringBuffer	sbRow,
			String			strData)
	{
		sbRow.append("<td align=\"right\">").append(StringEscapeUtil.escapeHtml(StringUtil.nvl(strData, ""))).append("</td>");
	}

	public static void
		addTotalCell(
			StringBuffer	sbRow,
			String			strData,
			int				iColumnNumber)
	{
		sbRow.append("<td colspan=\"").append(iColumnNumber).append("\" align=\"right\"><b>").append(StringEscapeUtil.escapeHtml(StringUtil.nvl(strData, ""))).append("</b></td>");
	}

	public static void
		addMergedCell(
			StringBuffer	sbRow,
			String			strData,
			int				iColumnNumber)
	{
		sbRow.append("<td colspan=\"").append(iColumnNumber).append("\"><b>").append(StringEscapeUtil.escapeHtml(StringUtil.nvl(strData, ""))).append("</b></td>");
	}

	public long[]
		getReleaseSchedule()
	{
		// Minutes to milliseconds
		long[] lSchedule = new long[mvtReleaseInterval == null ? 0 : mvtReleaseInterval.size()];
		// Example: "0,5,30" gives {0, 300000, 1800000}; a non-numeric entry throws
		// NumberFormatException, which validateParameter reports as a bad ReleaseInterval. A null
		// vector gives an empty array.
		for (int iIndex = 0; iIndex < lSchedule.length; iIndex++)
			lSchedule[iIndex] = Long.parseLong((String)mvtReleaseInterval.elementAt(iIndex)) * 60000L;
		return lSchedule;
	}
}
