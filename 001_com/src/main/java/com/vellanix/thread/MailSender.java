/*
 * Scans a local folder, or its date-named subfolders from a process date on, for files matching a
 * wildcard and mails each one as an attachment over SMTP or SMTPS, then moves it to a backup
 * folder. fillParameter reads the settings, validateParameter checks the addresses and resolves
 * the process date, and processSession runs listFile, processFileList and, when a newer date
 * folder was seen, changeProcessDate. Listing fills mvtFileList and mmapDirectoryList, which the
 * sending and date steps then read. One transport connection is opened per session before the
 * first file and closed after the last, even when a send fails.
 */
package com.vellanix.thread;

import com.vellanix.util.AppException;
import com.vellanix.util.DateUtil;
import com.vellanix.util.FileUtil;
import com.vellanix.util.StringUtil;
import com.vellanix.util.WildcardFilter;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.URLName;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class MailSender extends ManageableThread {

	protected Session mailsession;
	protected Transport transport;
	protected String mstrHost;
	protected int miPort;
	protected String mstrUser;
	protected String mstrPassword;
	protected String mstrProtocol;
	protected String mstrSender;
	protected String mstrRecipient;
	protected String mstrSubjectFormat;
	protected String mstrContentFormat;
	protected String mstrLocalDir;
	protected String mstrLocalStyle;
	protected String mstrBackupDir;
	protected String mstrBackupStyle;
	protected String mstrBackupFileFormat;
	protected String mstrWildcard;
	protected boolean mbRecursive;
	protected String mstrDateFormat;
	protected String mstrProcessDate;
	protected boolean mbNewDirectory;
	protected String mstrScanDir;
	protected Vector mvtRecipient;
	protected boolean mbListing;
	protected int miListItemCount;
	protected Vector mvtFileList;
	protected Map mmapDirectoryList;
	
	/**
	 * Constructor.
	 */
	public MailSender() {
		super();
	}

	@Override
	public Vector getParameterDefinition() {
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
		vtReturn.addElement(createParameterDefinition("SubjectFormat", "$FileName", ParameterType.PARAM_TEXTBOX_MAX, "256", "Can use $FileName,$ProcessDate,$ThreadID,$ThreadName,$Date"));
		vtReturn.addElement(createParameterDefinition("ContentFormat", "", ParameterType.PARAM_TEXTAREA_MAX, "4000", "Text of the mail; can use the same as SubjectFormat"));
		vtReturn.addElement(createParameterDefinition("LocalDir", "", ParameterType.PARAM_TEXTBOX_MAX, "256", "Folder of the files to send"));
		vtValue = new Vector();
		vtValue.addElement(FileUtil.BACKUP_DIRECTLY);
		vtValue.addElement(FileUtil.BACKUP_DAILY);
		vtValue.addElement(FileUtil.BACKUP_MONTHLY);
		vtValue.addElement(FileUtil.BACKUP_YEARLY);
		vtReturn.addElement(createParameterDefinition("LocalStyle", FileUtil.BACKUP_DIRECTLY, ParameterType.PARAM_COMBOBOX, vtValue, "Directly: the files are in LocalDir; else in its date folders"));
		vtReturn.addElement(createParameterDefinition("DateFormat", "", ParameterType.PARAM_TEXTBOX_MAX, "64", "Names of the date folders; empty: yyyyMMdd, yyyyMM or yyyy by LocalStyle"));
		vtReturn.addElement(createParameterDefinition("ProcessDate", "", ParameterType.PARAM_TEXTBOX_MAX, "64", "First date folder to send from; empty: today"));
		vtReturn.addElement(createParameterDefinition("Wildcard", "*", ParameterType.PARAM_TEXTBOX_MAX, "256", ""));
		Vector vtYesNo = new Vector();
		vtYesNo.addElement("Y");
		vtYesNo.addElement("N");
		vtReturn.addElement(createParameterDefinition("Recursive", "N", ParameterType.PARAM_COMBOBOX, vtYesNo, "Send the files of the sub folders too"));
		vtReturn.addElement(createParameterDefinition("BackupDir", "", ParameterType.PARAM_TEXTBOX_MAX, "256", "Sent files are moved here"));
		// BackupStyle reuses the LocalStyle choice list, so Directly is offered here too.
		vtReturn.addElement(createParameterDefinition("BackupStyle", FileUtil.BACKUP_DAILY, ParameterType.PARAM_COMBOBOX, vtValue, ""));
		vtReturn.addElement(createParameterDefinition("BackupFileFormat", "", ParameterType.PARAM_TEXTBOX_MAX, "256", "Format backup file name.\r\n Can use $FileName,$BaseFileName,$FileExtension as parameter"));
		vtReturn.addAll(super.getParameterDefinition());
		// This class's own definitions come first and the base class's follow; ConnectDB is then
		// removed, matching mbAutoConnectDB being set false in fillParameter.
		removeParameterDefinition(vtReturn, "ConnectDB");
		return vtReturn;
	}
	
	@Override
    public void fillParameter() throws AppException {
		mstrHost = loadMandatory("Host");
		miPort = loadUnsignedInteger("Port");
		mstrUser = StringUtil.nvl(getParameter("User"), "");
		mstrPassword = StringUtil.nvl(getParameter("Password"), "");
		mstrProtocol = loadMandatory("Protocol");
		mstrSender = loadMandatory("Sender");
		mstrRecipient = loadMandatory("Recipient");
		// Splits the recipient text on both comma and semicolon; each piece is checked as an
		// address in validateParameter and becomes one TO address in putFile.
		mvtRecipient = StringUtil.toStringVector(mstrRecipient, ",;");
		mstrSubjectFormat = loadMandatory("SubjectFormat");
		mstrContentFormat = StringUtil.nvl(getParameter("ContentFormat"), "");
		mstrLocalDir = loadDirectory("LocalDir", true, true);
		mstrLocalStyle = StringUtil.nvl(getParameter("LocalStyle"), FileUtil.BACKUP_DIRECTLY);
		// Trimmed so that a blank value counts as empty and gets the default below; with the
		// Directly style no default is set, and the format is then never used because no dates are
		// parsed in that style.
		mstrDateFormat = StringUtil.nvl(getParameter("DateFormat"), "").trim();
		// The date folders that MailReceiver and FileUtil.backup make, by default
		if (mstrDateFormat.length() == 0)
		{
			if (FileUtil.BACKUP_DAILY.equals(mstrLocalStyle))
				mstrDateFormat = "yyyyMMdd";
			else if (FileUtil.BACKUP_MONTHLY.equals(mstrLocalStyle))
				mstrDateFormat = "yyyyMM";
			else if (FileUtil.BACKUP_YEARLY.equals(mstrLocalStyle))
				mstrDateFormat = "yyyy";
		}
		mstrProcessDate = StringUtil.nvl(getParameter("ProcessDate"), "").trim();
		mstrWildcard = loadMandatory("Wildcard");
		mbRecursive = "Y".equals(getParameter("Recursive"));
		mstrBackupDir = loadDirectory("BackupDir", true, true);
		mstrBackupStyle = StringUtil.nvl(getParameter("BackupStyle"), "");
		mstrBackupFileFormat = StringUtil.nvl(getParameter("BackupFileFormat"), "");
		super.fillParameter();
		// Assigned after super.fillParameter so that no value set there replaces it.
		mbAutoConnectDB = false;
	}
	
	@Override
    public void validateParameter() throws Exception {
		super.validateParameter();
		try
		{
			// The second argument asks for strict parsing, so a malformed sender or any malformed
			// recipient throws AddressException, reported as one error naming both parameters.
			new InternetAddress(mstrSender, true);
			for (int iIndex = 0; iIndex < mvtRecipient.size(); iIndex++)
				new InternetAddress((String)mvtRecipient.elementAt(iIndex), true);
		}
		catch (AddressException e)
		{
			throw new AppException("FSS-00004", "MailSender.validateParameter", "Sender, Recipient");
		}
		if (!FileUtil.BACKUP_DIRECTLY.equals(mstrLocalStyle))
		{
			try
			{
				// An empty ProcessDate is resolved here to today's date in DateFormat, so a daily
				// style starts from today's yyyyMMdd folder; this method only sets the field and
				// does not call setParameter.
				if (mstrProcessDate.length() == 0)
					mstrProcessDate = StringUtil.format(new Date(), mstrDateFormat);
			}
			catch (IllegalArgumentException e)
			{
				throw new AppException("FSS-00004", "MailSender.validateParameter", "DateFormat");
			}
			// Rejects a ProcessDate that does not fit DateFormat, because listFile parses it to
			// compare against the folder names.
			if (!DateUtil.isDate(mstrProcessDate, mstrDateFormat))
				throw new AppException("FSS-00004", "MailSender.validateParameter", "ProcessDate");
		}
	}
	
	@Override
	public void processSession() throws Exception {
		listFile();
		// The count is fixed here so that processFileList walks exactly the files listed in this
		// session.
		miListItemCount = mvtFileList.size();
		if (miListItemCount > 0)
		{
			processFileList();
		}
		// Once every file is sent, a newer date folder ends the older ones.
		if (mbNewDirectory && miThreadCommand != COMMAND_STOP)
		{
			changeProcessDate();
		}
	}
	
	/**
	 * Returns the file itself to add to the list, or null for a directory or a name the wildcard
	 * rejects; being public and non-final, subclasses can override it to filter differently.
	 */
	public File createListItem(File file) {
		if (file.isFile() && WildcardFilter.match(mstrWildcard, file.getName()))
			return file;
		return null;
	}
		
	/**
	 * Hook called at the start of every listing, before the file list is reset.
	 */
	protected void beforeListFile() throws Exception {		
		// do nothing
	}
	
	protected void listFile() throws Exception {		
		// mbListing stays true while the folders are scanned and is cleared in the finally block
		// even when listing throws.
		mbListing = true;
		try
		{
			beforeListFile();
			mvtFileList = new Vector();
			// Reset each session; only the dated branch below can set it, so the Directly style
			// never moves the process date.
			mbNewDirectory = false;
			if (FileUtil.BACKUP_DIRECTLY.equals(mstrLocalStyle))
			{
				mstrScanDir = mstrLocalDir;
				listFile(mstrLocalDir);
			}
			else
			{
				// The date folders from the process date on, oldest first
				Date dtProcess = DateUtil.toDate(mstrProcessDate, mstrDateFormat);
				// A TreeMap keyed by the folder date keeps the folders in date order, so the
				// values loop below scans the oldest first and lastKey gives the newest.
				mmapDirectoryList = new TreeMap();
				File[] flList = new File(mstrLocalDir).listFiles();
				// listFiles returns null when LocalDir cannot be read as a folder; the null check
				// then leaves the map empty and nothing is listed.
				for (int iIndex = 0; flList != null && iIndex < flList.length; iIndex++)
				{
					String strName = flList[iIndex].getName();
					if (flList[iIndex].isDirectory() && DateUtil.isDate(strName, mstrDateFormat))
					{
						Date dt = DateUtil.toDate(strName, mstrDateFormat);
						// Keeps folders dated on or after the process date whose name is exactly
						// the text that formatting the parsed date gives back, so names that
						// merely parse are skipped. Only a folder strictly after the process date
						// sets mbNewDirectory; the process date's own folder does not.
						if (!dt.before(dtProcess) && strName.equals(StringUtil.format(dt, mstrDateFormat)))
						{
							mmapDirectoryList.put(dt, flList[iIndex].getPath());
							if (dt.after(dtProcess))
								mbNewDirectory = true;
						}
					}
				}
				Iterator itr = mmapDirectoryList.values().iterator();
				while (itr.hasNext())
				{
					// mstrScanDir holds the date folder being scanned, which subclasses can read
					// while listing.
					mstrScanDir = (String)itr.next();
					listFile(mstrScanDir);
				}
			}
			afterListFile();
		}
		finally
		{
			mbListing = false;
		}
	}
								
	/**
	 * Adds the accepted files of one folder to mvtFileList, descending into subfolders only when
	 * Recursive is Y; a folder that cannot be listed adds nothing.
	 */
	protected void listFile(String filterdirectory) throws Exception {					
		File[] flList = new File(filterdirectory).listFiles();
		for (int iIndex = 0; flList != null && iIndex < flList.length; iIndex++)
		{
			if (flList[iIndex].isDirectory())
			{
				if (mbRecursive)
					listFile(flList[iIndex].getPath());
			}
			else
			{
				File file = createListItem(flList[iIndex]);
				if (file != null)
					mvtFileList.addElement(file);
			}
		}
	}
				
	protected void afterListFile() throws Exception {		
		// Oldest first
		Collections.sort(mvtFileList, new Comparator()
		{
			public int compare(Object obj1, Object obj2)
			{
				long lTime1 = ((File)obj1).lastModified();
				long lTime2 = ((File)obj2).lastModified();
				// Compares with < and == rather than subtracting, since the difference of two long
				// times cast to int could overflow and flip the sign.
				return lTime1 < lTime2 ? -1 : (lTime1 == lTime2 ? 0 : 1);
			}
		});
	}
	
	protected void beforeProcessFileList() throws Exception {				
		Properties prt = new Properties();
		// JavaMail reads mail.<protocol>.auth, so with protocol smtps and a user set this puts
		// mail.smtps.auth=true; with no user it is false.
		prt.put("mail." + mstrProtocol + ".auth", String.valueOf(mstrUser.length() > 0));
		mailsession = Session.getInstance(prt);
		transport = mailsession.getTransport(new URLName(mstrProtocol, mstrHost, miPort, null, null, null));
		// An empty user passes null for both user and password, so the connection is made without
		// a log-in.
		transport.connect(mstrHost, miPort, mstrUser.length() == 0 ? null : mstrUser, mstrUser.length() == 0 ? null : mstrPassword);
	}
	
	protected void processFileList() throws Exception {		
		// Called outside the try, so if connecting fails afterProcessFileList is not run; once
		// connected, the finally closes the transport even when a file fails.
		beforeProcessFileList();
		try
		{
			// Stops between two files when the thread is told to stop
			for (int iIndex = 0; iIndex < miListItemCount && miThreadCommand != COMMAND_STOP; iIndex++)
			{
				putFile((File)mvtFileList.elementAt(iIndex));
			}
		}
		finally
		{
			afterProcessFileList();
		}
	}
	
	protected void afterProcessFileList() throws Exception {		
		try
		{
			// Checks isConnected first, and a close failure is only printed, so it cannot replace
			// an exception already thrown from the send loop.
			if (transport != null && transport.isConnected())
			{
				transport.close();
			}
		}
		catch (MessagingException ex)
		{
			ex.printStackTrace();
		}
	}
	
	protected void beforePutFile(File file) throws Exception {						
		logMonitor("Start sending file " + file.getPath());
	}
	
	protected void afterPutFile(File file) throws Exception {						
		logMonitor("Sending file " + file.getPath() + " completed");
	}
	
	protected void errPutFile(File file, String err) {							
		logMonitor("Error occured while sending file " + file.getPath() + ":\r\n" + err);
	}
		
	protected void putFile(File file) throws Exception {				
		try
		{
			beforePutFile(file);
			MimeBodyPart mbpText = new MimeBodyPart();
			// formatContent fills every placeholder except $FileName, which only this method knows
			// and replaces here; the text is encoded as UTF-8.
			mbpText.setText(StringUtil.replaceAll(formatContent(), "$FileName", file.getName()), "UTF-8");
			MimeBodyPart mbpFile = new MimeBodyPart();
			mbpFile.attachFile(file);
			Multipart mp = new MimeMultipart();
			mp.addBodyPart(mbpText);
			mp.addBodyPart(mbpFile);
			MimeMessage msg = new MimeMessage(mailsession);
			msg.setFrom(new InternetAddress(mstrSender));
			// Recipients are parsed again without strict mode; they already passed the strict
			// check in validateParameter.
			Address[] addrRecipient = new Address[mvtRecipient.size()];
			for (int iIndex = 0; iIndex < addrRecipient.length; iIndex++)
				addrRecipient[iIndex] = new InternetAddress((String)mvtRecipient.elementAt(iIndex));
			msg.setRecipients(Message.RecipientType.TO, addrRecipient);
			msg.setSubject(StringUtil.replaceAll(formatSubject(), "$FileName", file.getName()), "UTF-8");
			msg.setContent(mp);
			msg.setSentDate(new Date());
			msg.saveChanges();
			// Sends to the recipients set on the message, after saveChanges above has updated its
			// headers.
			transport.sendMessage(msg, msg.getAllRecipients());
			// A sent file is moved to the backup, so it is not sent again.
			FileUtil.backup(file.getParent(), mstrBackupDir, file.getName(), FileUtil.formatFileName(file.getName(), mstrBackupFileFormat), mstrBackupStyle);
			afterPutFile(file);
		}
		catch (Exception ex)
		{
			// Logs the failure and rethrows it, which ends processFileList's loop, so the
			// remaining files stay in LocalDir for a later session; the failed file is not moved
			// because backup comes only after a successful send.
			errPutFile(file, ex.getMessage());
			throw ex;
		}
	}

	/**
	 * Precondition: mmapDirectoryList is not empty, which holds when processSession calls this
	 * because mbNewDirectory is only set after a folder is put in the map. The new date is also
	 * passed to setParameter as ProcessDate.
	 */
	public void changeProcessDate() throws Exception {
		// The newest date folder becomes the process date; the older ones are done.
		Date dt = (Date)((TreeMap)mmapDirectoryList).lastKey();
		mstrProcessDate = StringUtil.format(dt, mstrDateFormat);
		setParameter("ProcessDate", mstrProcessDate);
		mbNewDirectory = false;
		logMonitor("Process date changed to " + mstrProcessDate);
	}
	
	/**
	 * Replaces $ProcessDate (empty when none is set), $ThreadID, $ThreadName and $Date, the last
	 * as the current time in dd/MM/yyyy HH:mm:ss; $FileName is left for putFile.
	 */
	public String formatSubject() throws Exception {
		String strReturn = StringUtil.replaceAll(mstrSubjectFormat, "$ProcessDate", StringUtil.nvl(mstrProcessDate, ""));
		strReturn = StringUtil.replaceAll(strReturn, "$ThreadID", mstrThreadID);
		strReturn = StringUtil.replaceAll(strReturn, "$ThreadName", mstrThreadName);
		return StringUtil.replaceAll(strReturn, "$Date", StringUtil.format(new Date(), "dd/MM/yyyy HH:mm:ss"));
	}
	
	/**
	 * Same placeholders as formatSubject, applied to ContentFormat instead of SubjectFormat.
	 */
	public String formatContent() throws Exception {
		String strReturn = StringUtil.replaceAll(mstrContentFormat, "$ProcessDate", StringUtil.nvl(mstrProcessDate, ""));
		strReturn = StringUtil.replaceAll(strReturn, "$ThreadID", mstrThreadID);
		strReturn = StringUtil.replaceAll(strReturn, "$ThreadName", mstrThreadName);
		return StringUtil.replaceAll(strReturn, "$Date", StringUtil.format(new Date(), "dd/MM/yyyy HH:mm:ss"));
	}
	
}
