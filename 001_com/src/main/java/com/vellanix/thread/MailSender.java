package com.vellanix.thread;

import com.vellanix.util.AppException;

import java.io.File;
import java.util.Map;
import java.util.Vector;

import unnamed.Session;
import unnamed.Transport;

/**
 * Thread that sends local files by mail through a Session and Transport, with the same hook layout
 * as MailReceiver but for files: list, process, then per-file put.
 */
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
	/**
	 * Recipients are kept both as the raw string and as this Vector.
	 */
	protected Vector mvtRecipient;
	protected boolean mbListing;
	protected int miListItemCount;
	protected Vector mvtFileList;
	/**
	 * The raw Map type allows any key and value, so readers must cast what they take out.
	 */
	protected Map mmapDirectoryList;
	
	/**
	 * Constructor.
	 */
	public MailSender() {
		super();
		throw new Error("Unresolved compilation problems: \n\tThe import javax.mail cannot be resolved\n\tThe import javax.mail cannot be resolved\n\tSession cannot be resolved to a type\n\tTransport cannot be resolved to a type\n\tSession cannot be resolved to a type\n\tjavax.mail cannot be resolved\n\tTransport cannot be resolved to a type\n\tSession cannot be resolved to a type\n\tURLName cannot be resolved to a type\n\tTransport cannot be resolved to a type\n\tTransport cannot be resolved to a type\n\tTransport cannot be resolved to a type\n\tTransport cannot be resolved to a type\n\tMessagingException cannot be resolved to a type\n\tMimeBodyPart cannot be resolved to a type\n\tMimeBodyPart cannot be resolved to a type\n\tMimeBodyPart cannot be resolved to a type\n\tMimeBodyPart cannot be resolved to a type\n\tMimeMessage cannot be resolved to a type\n\tMimeMessage cannot be resolved to a type\n\tSession cannot be resolved to a type\n\tMultipart cannot be resolved to a type\n\tMimeMultipart cannot be resolved to a type\n\tAddress cannot be resolved to a type\n\tInternetAddress cannot be resolved to a type\n\tMessage cannot be resolved to a variable\n\tInternetAddress cannot be resolved to a type\n\tTransport cannot be resolved to a type\n");
	}

	@Override
	public Vector getParameterDefinition() {
        throw new Error("Unresolved compilation problem: \n");
	}
	
	@Override
    public void fillParameter() throws AppException {
        throw new Error("Unresolved compilation problem: \n");
	}
	
	@Override
    public void validateParameter() throws Exception {
        throw new Error("Unresolved compilation problem: \n");
	}
	
	@Override
	public void processSession() throws Exception {
        throw new Error("Unresolved compilation problem: \n");
	}
	
	/**
	 * Builds one list entry from a File.
	 */
	public File createListItem(File file) {
        throw new Error("Unresolved compilation problem: \n");
	}
		
	protected void beforeListFile() throws Exception {		
        throw new Error("Unresolved compilation problem: \n");
	}
	
	protected void listFile() throws Exception {		
        throw new Error("Unresolved compilation problem: \n");
	}
								
	/**
	 * Overload that lists a single given directory, beside the no-argument listFile.
	 */
	protected void listFile(String filterdirectory) throws Exception {					
        throw new Error("Unresolved compilation problem: \n");
	}
				
	protected void afterListFile() throws Exception {		
        throw new Error("Unresolved compilation problem: \n");
	}
	
	protected void beforeProcessFileList() throws Exception {				
        throw new Error("Unresolved compilation problems: \n\tSession cannot be resolved to a type\n\tjavax.mail cannot be resolved\n\tTransport cannot be resolved to a type\n\tSession cannot be resolved to a type\n\tURLName cannot be resolved to a type\n\tTransport cannot be resolved to a type\n");
	}
	
	protected void processFileList() throws Exception {		
        throw new Error("Unresolved compilation problem: \n");
	}
	
	protected void afterProcessFileList() throws Exception {		
        throw new Error("Unresolved compilation problems: \n\tTransport cannot be resolved to a type\n\tTransport cannot be resolved to a type\n\tTransport cannot be resolved to a type\n\tMessagingException cannot be resolved to a type\n");
	}
	
	protected void beforePutFile(File file) throws Exception {						
        throw new Error("Unresolved compilation problem: \n");
	}
	
	protected void afterPutFile(File file) throws Exception {						
        throw new Error("Unresolved compilation problem: \n");
	}
	
	/**
	 * Error hook for a failed send. It declares no checked exception, so it can be called from a
	 * catch block without another try.
	 */
	protected void errPutFile(File file, String err) {							
        throw new Error("Unresolved compilation problem: \n");
	}
		
	protected void putFile(File file) throws Exception {				
        throw new Error("Unresolved compilation problems: \n\tMimeBodyPart cannot be resolved to a type\n\tMimeBodyPart cannot be resolved to a type\n\tMimeBodyPart cannot be resolved to a type\n\tMimeBodyPart cannot be resolved to a type\n\tMimeMessage cannot be resolved to a type\n\tMimeMessage cannot be resolved to a type\n\tSession cannot be resolved to a type\n\tMultipart cannot be resolved to a type\n\tMimeMultipart cannot be resolved to a type\n\tAddress cannot be resolved to a type\n\tInternetAddress cannot be resolved to a type\n\tMessage cannot be resolved to a variable\n\tInternetAddress cannot be resolved to a type\n\tTransport cannot be resolved to a type\n");
	}

	/**
	 * Public, so callers outside the thread can change the process date.
	 */
	public void changeProcessDate() throws Exception {
        throw new Error("Unresolved compilation problem: \n");
	}
	
	public String formatSubject() throws Exception {
        throw new Error("Unresolved compilation problem: \n");
	}
	
	public String formatContent() throws Exception {
        throw new Error("Unresolved compilation problem: \n");
	}
	
}
