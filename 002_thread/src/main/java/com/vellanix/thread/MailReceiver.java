package com.vellanix.thread;

import com.vellanix.util.AppException;
import com.vellanix.util.FileUtil;
import com.vellanix.util.StringEscapeUtil;
import com.vellanix.util.StringUtil;
import com.vellanix.util.WildcardFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;

public class MailReceiver extends ManageableThread
{
	// local data
	protected Session mailsession;
	protected Store mailstore;
	protected Folder folderRemote;
	protected Folder folderBackup;
	
	// Parameters
	protected String mstrHost;
	protected int miPort;
	protected String mstrUser;
	protected String mstrPassword;
	protected String mstrProtocol;
	protected String mstrRemoteDir;
	protected String mstrLocalDir;
	protected String mstrLocalStyle;
	protected String mstrLocalFileFormat;
	protected String mstrBackupDir;
	protected String mstrSubjectWildcard;
	protected String mstrSenderWildcard;
	protected String mstrAttachmentWildcard;
	protected String mstrTempDir;
	
	protected boolean mbListing = false;
	protected int miListItemCount; // count of index list
	protected Vector mvtMessageList;

	///////////////////////////////////////////////////////////////////////////////////
	// Core definition
	
	/**
	 * Return list parameter definition
	 * 
	 * @return 
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Vector getParameterDefinition() 
	{
		Vector vtReturn = new Vector();
		
		vtReturn.addElement(createParameterDefinition("Host", "", ParameterType.PARAM_TEXTBOX_FILTER, ParameterType.FILTER_REGULAR, ""));		
		vtReturn.addElement(createParameterDefinition("Port", "", ParameterType.PARAM_TEXTBOX_MASK, "99990", ""));
		vtReturn.addElement(createParameterDefinition("User", "", ParameterType.PARAM_TEXTBOX_MAX, "256", ""));		
		vtReturn.addElement(createParameterDefinition("Password", "", ParameterType.PARAM_PASSWORD, "100", ""));
		{
			Vector vtValue = new Vector();
			vtValue.addElement("imap");
			vtValue.addElement("pop3");
			vtReturn.addElement(createParameterDefinition("Protocol", "", ParameterType.PARAM_COMBOBOX, vtValue, ""));
		}
		vtReturn.addElement(createParameterDefinition("RemoteDir", "", ParameterType.PARAM_TEXTBOX_MAX, "256", ""));
		vtReturn.addElement(createParameterDefinition("LocalDir", "", ParameterType.PARAM_TEXTBOX_MAX, "256", ""));
		{
			Vector vtValue = new Vector();
			vtValue.addElement("Directly");
			vtValue.addElement("Daily");
			vtValue.addElement("Monthly");
			vtValue.addElement("Yearly");
			vtReturn.addElement(createParameterDefinition("LocalStyle", "", ParameterType.PARAM_COMBOBOX, vtValue, ""));
		}
		vtReturn.addElement(createParameterDefinition("LocalFileFormat", "", ParameterType.PARAM_TEXTBOX_MAX, "256", "Format local file name.\r\n Can use $FileName,$BaseFileName,$FileExtension as parameter"));
		vtReturn.addElement(createParameterDefinition("BackupDir", "", ParameterType.PARAM_TEXTBOX_MAX, "256", ""));
		vtReturn.addElement(createParameterDefinition("SubjectWildcard", "", ParameterType.PARAM_TEXTBOX_MAX, "256", ""));
		vtReturn.addElement(createParameterDefinition("SenderWildcard", "", ParameterType.PARAM_TEXTBOX_MAX, "256", ""));
		vtReturn.addElement(createParameterDefinition("AttachmentWildcard", "", ParameterType.PARAM_TEXTBOX_MAX, "256", ""));
		vtReturn.addElement(createParameterDefinition("TempDir", "", ParameterType.PARAM_TEXTBOX_MAX, "256", ""));
		vtReturn.addAll(super.getParameterDefinition());

		// remove unused parameter
		removeParameterDefinition(vtReturn,"ConnectDB");
		
		return vtReturn;
	}
	
	/**
	 * Fill parameter to variable
	 * 
	 * @throws AppException 
	 */
	@Override
	public void fillParameter() throws AppException
	{
		mstrHost = loadMandatory("Host");
	 	miPort = loadUnsignedInteger("Port");
	 	mstrUser = StringUtil.nvl(getParameter("User"),"");
	 	mstrPassword = StringUtil.nvl(getParameter("Password"),"");
	 	mstrProtocol = loadMandatory("Protocol");
	 	mstrRemoteDir = (String)getParameter("RemoteDir");
		mstrLocalDir = loadDirectory("LocalDir",true,true);
		mstrLocalStyle = StringUtil.nvl(getParameter("LocalStyle"),"");
		mstrLocalFileFormat = StringUtil.nvl(getParameter("LocalFileFormat"),"");
		// A BackupDir value is a mail folder name on the server, not a local path.
		mstrBackupDir = StringUtil.nvl(getParameter("BackupDir"),"");		
		mstrSubjectWildcard = loadMandatory("SubjectWildcard");
		mstrSenderWildcard = loadMandatory("SenderWildcard");
		mstrAttachmentWildcard = loadMandatory("AttachmentWildcard");
		mstrTempDir = loadDirectory("TempDir",true,false);
		
		super.fillParameter();	
		
		// Set after super.fillParameter so the base class cannot turn the database connection back
		// on.
		mbAutoConnectDB = false;
	}
		
	///////////////////////////////////////////////////////////////////////////////////
	// Core definition
	
	/**
	 * Connect to mail server using JavaMail API
	 *
	 * @throws Exception 
	 */
	@Override
	public void beforeSession() throws Exception
	{
		super.beforeSession();
		
		SimpleAuthenticator auth = new SimpleAuthenticator(mstrUser,mstrPassword);
		mailsession = Session.getInstance(System.getProperties(),auth);
		mailstore = mailsession.getStore(mstrProtocol);
		mailstore.connect(mstrHost, miPort, mstrUser, mstrPassword);
		
		// open Remote directory
		folderRemote = null;
		// An empty or absent RemoteDir falls back to the store's default folder.
		if (mstrRemoteDir != null && mstrRemoteDir.length() != 0)
		{
			folderRemote = mailstore.getFolder(mstrRemoteDir);
		}
		else
		{
			folderRemote = mailstore.getDefaultFolder();
		}	
		
		// open Backup directory if assigned
		folderBackup = null;
		// The backup folder is only looked up here; it is opened lazily on the first message that
		// needs copying.
		if (mstrBackupDir != null && mstrBackupDir.length() > 0)
		{
			folderBackup = mailstore.getFolder(mstrBackupDir);
		}	
		
		// The remote folder is opened read-write because messages are later flagged deleted and
		// copied out of it.
		folderRemote.open(Folder.READ_WRITE);
	}

	/**
	 * After processing all task
	 *
	 * @throws Exception 
	 */
	@Override
	public void afterSession() throws Exception
	{
		try
		{
			if (folderRemote != null && folderRemote.isOpen())
			{
				// close(true) expunges, so messages flagged deleted in getMessage are removed from
				// the server only here.
				folderRemote.close(true);
			}
			if (folderBackup != null && folderBackup.isOpen())
			{
				folderBackup.close(true);
			}
			if (mailstore != null && mailstore.isConnected())
			{
				mailstore.close();
			}
		}
		catch (MessagingException ex)
		{
			ex.printStackTrace();
		}
		super.afterSession();
	}
	
	/**
	 * Process data
	 * @throws Exception
	 */
	@Override
	public void processSession() throws Exception
	{
		listMessage();
		// The count is fixed after listing, so processMessageList walks exactly the entries found
		// now.
		miListItemCount = mvtMessageList.size();
		if (miListItemCount > 0)
		{
			processMessageList();
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////
	// Special Task
		
	/**
	 * Check a message and return the attachment to download, or null if none
	 * 
	 * @return 
	 * @param msg
	 * @throws java.lang.Exception
	 */
	public MessagePartInfo createListItem(Message msg) throws Exception
	{	
		// Messages already flagged deleted are skipped, since they will be expunged on close.
		if (msg.getFlags().contains(Flags.Flag.DELETED) == false)
		{
			boolean bHasAttachment;
			if (WildcardFilter.match(mstrSubjectWildcard, msg.getSubject())
			&&  WildcardFilter.match(mstrSenderWildcard, formatAddress(msg.getFrom())))
			{
				// Only multipart messages can carry an attachment; single-part messages are never
				// listed.
				bHasAttachment = msg.isMimeType("multipart/*");
				if (!bHasAttachment) return null;
				return getMessagePartInfo( (Multipart)msg.getContent());
			} else
			return null;
		} else
		{
			return null;
		}
	}

	/**
	 * Override beforelistMessage to add more command before doing listMessage
	 * 
	 * @throws Exception
	 */
	protected void beforelistMessage() throws Exception
	{
		// do nothing
	}
	
	/**
	 * Get all Messages list
	 * 
	 * @throws java.lang.Exception
	 */
	protected void listMessage() throws Exception
	{
		// mbListing is true only while the list is being built and is cleared even when listing
		// throws.
		mbListing = true;
		try
		{
			beforelistMessage();
			
			// get list of all index need download
			mvtMessageList = new Vector();
			Message[] msgList = folderRemote.getMessages();
						
			for (int iIndex=0; iIndex<msgList.length; iIndex++)
			{
				Message message = msgList[iIndex];
				MessagePartInfo mpi = createListItem(message);
				if (mpi != null)
				{
					// The message is attached here because getMessagePartInfo only knows the part.
					mpi.message = message;
					mvtMessageList.add(mpi);
				}
			}
			
			afterlistMessage();
		}
		finally
		{
			mbListing = false;
		}
	}
	
	/**
	 * Called after doing listMessage, sorts the message list by sent date
	 * 
	 * @throws Exception
	 */
	protected void afterlistMessage() throws Exception
	{
		// sort array list
		Collections.sort(mvtMessageList,new Comparator() 
		{ 
			public int compare(Object obj1, Object obj2) 
			{ 
				try
				{
					MessagePartInfo d1 = (MessagePartInfo)obj1;
					MessagePartInfo d2 = (MessagePartInfo)obj2;
					// Sorting by sent date makes attachments download oldest first; a message
					// without a sent date comes first.
					Date dt1 = d1.message.getSentDate(), dt2 = d2.message.getSentDate();
					if (dt1 == null || dt2 == null)
						return dt1 == dt2 ? 0 : dt1 == null ? -1 : 1;
					return dt1.compareTo(dt2); 
				}
				catch (MessagingException ex)
				{
					// A failure while reading the dates makes the two entries compare as equal
					// instead of aborting the sort.
					return 0;
				}
			} 
		});	
	}
	
	/**
	 * Override beforeProcessMessageList to add more command before doing processMessageList
	 * 
	 * @throws Exception
	 */
	protected void beforeProcessMessageList() throws Exception
	{
		// do nothing
	}	
	
	/**
	 * Process message list
	 * 
	 * @throws Exception
	 */
	protected void processMessageList() throws Exception
	{
		beforeProcessMessageList();
		// The loop also stops once miThreadCommand becomes 2, leaving later messages on the server
		// untouched.
		for (int iIndex = 0; iIndex < miListItemCount && miThreadCommand != COMMAND_STOP; iIndex++)
		{
			MessagePartInfo mpi = (MessagePartInfo)mvtMessageList.elementAt(iIndex);
			getMessage(mpi);
		}
		afterProcessMessageList();
	}
	
	/**
	 * Override afterProcessMessageList to add more command after doing processMessageList
	 * 
	 * @throws Exception
	 */
	protected void afterProcessMessageList() throws Exception
	{
		// do nothing
	}
	
	/**
	 * Overrider beforeGetMessage to add more command
	 * 
	 * @throws java.lang.Exception
	 * @param mpi
	 */
	protected void beforeGetMessage(MessagePartInfo mpi) throws Exception
	{
		logMonitor("Start getting message " + mpi.message.getSubject() + " from mail server");
	}
	
	/**
	 * Overrider afterGetMessage to add more command
	 * 
	 * @throws java.lang.Exception
	 * @param mpi
	 */
	protected void afterGetMessage(MessagePartInfo mpi) throws Exception
	{
		logMonitor("Getting message " + mpi.message.getSubject() + " completed");
	}

	/**
	 * Log the error occurred while getting a message
	 * 
	 * @param mpi
	 * @param description
	 */		
	protected void errGetMessage(MessagePartInfo mpi, String description)
	{
		try
		{
			logMonitor("Error occured while getting message " + mpi.message.getSubject() + ":\r\n" + description);
		}
		catch (MessagingException ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Get the message
	 * 
	 * @throws java.lang.Exception
	 * @param mpi
	 */	
	protected void getMessage(MessagePartInfo mpi) throws Exception
	{
		try
		{
			beforeGetMessage(mpi);
			
			// get attachment
			InputStream is = null;
			FileOutputStream os = null;
			try
			{
				is = mpi.part.getInputStream();
				if (is == null)
				{
					throw new Exception("Download file " + mpi.mstrName + " failed");
				}
				// Both names are canonicalised, so a name carrying separators or ".." that
				// resolves outside the temp directory is refused before any file is created.
				if (!isInsideDirectory(mstrTempDir, mpi.mstrName))
				{
					throw new Exception("Invalid attachment file name " + mpi.mstrName);
				}
			
				// The temp path is built by plain concatenation, so the TempDir value is expected
				// to end with a separator.
				os = new FileOutputStream(mstrTempDir + mpi.mstrName);
				byte[] bt = new byte[8192];
				int iByteRead = 0;
				// read returns -1 only at end of stream; a zero-length read is written as nothing
				// and the loop goes on.
				while ((iByteRead = is.read(bt)) >= 0)
				{
					os.write(bt, 0, iByteRead);
				}
			}
			finally
			{
				// Both streams are closed even when the name check or the copy throws; either may
				// still be null here.
				FileUtil.safeClose(is);
				FileUtil.safeClose(os);		
			}
				
			// copy message to backup folder
			if (folderBackup != null)
			{
				if (folderBackup.isOpen() == false)
				{
					folderBackup.open(Folder.READ_WRITE);
				}
				// The copy into the backup folder happens before the message is flagged deleted,
				// so a failed copy leaves the message on the server for the next session.
				folderRemote.copyMessages(new Message[] {mpi.message}, folderBackup);
			}
			
			// backup temp file
			String strGettedFilePath = FileUtil.backup(mstrTempDir, mstrLocalDir, mpi.mstrName, FileUtil.formatFileName(mpi.mstrName, mstrLocalFileFormat), mstrLocalStyle);
			
			try
			{
				afterGetMessage(mpi);
			}
			catch (Exception ex)
			{
				// If the post-download hook fails, the file already moved to the local directory
				// is removed, and the message, not yet flagged deleted, stays on the server.
				FileUtil.deleteFile(strGettedFilePath);
				throw ex;
			}
			
			// Delete message, once its file is in the local directory
			mpi.message.setFlag(Flags.Flag.DELETED, true);
		}
		catch (Exception ex)
		{
			errGetMessage(mpi,ex.getMessage());
			// The error is logged and rethrown, so one failing message ends processMessageList for
			// the rest of the list.
			throw ex;
		}
	}
	
	///////////////////////////////////////////////////////////////////////////////////
	// Utility

	/**
	 * Check that a file name resolves to an entry directly inside a directory
	 * 
	 * @param strDir
	 * @param strName
	 * @return
	 * @throws IOException
	 */
	private static boolean isInsideDirectory(String strDir, String strName) throws IOException
	{
		// A null or empty directory is taken as the working directory, matching the relative path
		// the caller then writes to.
		File fileDir = new File(strDir == null || strDir.length() == 0 ? "." : strDir).getCanonicalFile();
		File fileTarget = new File(fileDir, strName).getCanonicalFile();
		// A name that lands in a subdirectory or a parent has a different parent file and is
		// rejected; "a.txt" under "/tmp" passes, "../a.txt" and "sub/a.txt" do not.
		return fileDir.equals(fileTarget.getParentFile());
	}

	/**
	 * return the list of Address as string
	 * 
	 * @param address
	 * @return
	 * @see javax.mail.Address
	 */
	public static String formatAddress(Address[] address)
	{
		if (address != null && address.length > 0)
		{
			StringBuffer strReturn = new StringBuffer();
			String strTemp = "";
			for (int iIndex = 0; iIndex < address.length; iIndex++)
			{
				if (address[iIndex] != null)
				{
					if (address[iIndex] instanceof InternetAddress)
					{
						try
						{
							String strName = ((InternetAddress)address[iIndex]).getPersonal();
							String strAddress = ((InternetAddress)address[iIndex]).getAddress();
							if (strName != null)
							{
								strTemp = strName + " <" + strAddress + ">";
							}
							else
							{
								strTemp = strAddress;
							}
						}
						catch (Exception e)
						{
							strTemp = address[iIndex].toString();
						}
					}
					else
					{
						strTemp = address[iIndex].toString();
					}
					strReturn.append(strTemp);
					strReturn.append("; ");
				}
			}
			// The trailing "; " separator is cut off, then the whole string is HTML-escaped, so
			// sender wildcards match the escaped text, e.g. "A <a@x>" becomes "A &lt;a@x&gt;".
			return StringEscapeUtil.escapeHtml(strReturn.substring(0, strReturn.length() - 2));
		}
		else
		{
			// No sender gives an empty string, which the sender wildcard still has to match.
			return "";
		}
	}	
	
	/**
	 * Recuse function to find first attachment
	 * return the first attachment info found.
	 * 
	 * @param mp
	 * @return
	 * @throws java.lang.Exception
	 */
    public MessagePartInfo getMessagePartInfo(Multipart mp) throws Exception 
    {        
        // Search is depth first through nested multiparts, and only the first part whose file name
        // matches the attachment wildcard is returned; further matching attachments in the same
        // message are ignored.
        for (int iIndex = 0; iIndex < mp.getCount(); iIndex++) 
        {
        	Part part = mp.getBodyPart(iIndex);
            if (part.isMimeType("multipart/*")) 
            {
            	MessagePartInfo mpinfo = getMessagePartInfo((Multipart) part.getContent());
            	if (mpinfo != null) return mpinfo;
            } else
            {
            	String strName = part.getFileName();
                // Parts without a file name, such as inline body text, are never treated as
                // attachments.
                if (strName != null &&
                    WildcardFilter.match(mstrAttachmentWildcard,part.getFileName())
                ) return new MessagePartInfo(part);
            }
        }    
            
        return null;
    }	
}
