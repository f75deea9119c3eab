package com.vellanix.thread;

import com.vellanix.util.AppException;

import java.util.Vector;

import unnamed.Address;
import unnamed.Folder;
import unnamed.Message;
import unnamed.Multipart;
import unnamed.Session;
import unnamed.Store;

/**
 * Thread that reads mail through a Store and Folder session, with overrides for the
 * ManageableThread lifecycle hooks and a list, then process, then per-message sequence of
 * protected hooks.
 */
public class MailReceiver extends ManageableThread {
	protected Session mailsession;
	protected Store mailstore;
	/**
	 * Two folder handles are kept, one for the remote folder and one for the backup folder.
	 */
	protected Folder folderRemote, folderBackup;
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
	protected boolean mbListing;
	protected int miListItemCount;
	/**
	 * A Vector is synchronized on each call, but a compound step such as checking the size and
	 * then reading an item still needs outside locking if more than one thread touches it.
	 */
	protected Vector mvtMessageList;
	
	/**
	 * Constructor.
	 */
	public MailReceiver() {
		super();
		throw new Error("Unresolved compilation problems: \n\tThe import javax.mail cannot be resolved\n\tThe import javax.mail cannot be resolved\n\tSession cannot be resolved to a type\n\tStore cannot be resolved to a type\n\tFolder cannot be resolved to a type\n\tFolder cannot be resolved to a type\n\tSession cannot be resolved to a type\n\tjavax.mail cannot be resolved\n\tStore cannot be resolved to a type\n\tFolder cannot be resolved to a type\n\tFolder cannot be resolved to a type\n\tFolder cannot be resolved to a type\n\tFolder cannot be resolved to a type\n\tFolder cannot be resolved to a type\n\tFolder cannot be resolved to a type\n\tFolder cannot be resolved to a variable\n\tFolder cannot be resolved to a type\n\tFolder cannot be resolved to a type\n\tFolder cannot be resolved to a type\n\tFolder cannot be resolved to a type\n\tFolder cannot be resolved to a type\n\tFolder cannot be resolved to a type\n\tMessagingException cannot be resolved to a type\n\tMessage cannot be resolved to a type\n\tFlags cannot be resolved to a variable\n\tThe method getMessagePartInfo(Multipart) from the type MailReceiver refers to the missing type Multipart\n\tMultipart cannot be resolved to a type\n\tMessage cannot be resolved to a type\n\tFolder cannot be resolved to a type\n\tMessage cannot be resolved to a type\n\tMessage cannot be resolved to a type\n\tMessage cannot be resolved to a type\n\tMessage cannot be resolved to a type\n\tMessagingException cannot be resolved to a type\n\tMessage cannot be resolved to a type\n\tMessage cannot be resolved to a type\n\tMessage cannot be resolved to a type\n\tMessagingException cannot be resolved to a type\n\tPart cannot be resolved to a type\n\tFolder cannot be resolved to a type\n\tFolder cannot be resolved to a type\n\tFolder cannot be resolved to a type\n\tFolder cannot be resolved to a variable\n\tFolder cannot be resolved to a type\n\tMessage cannot be resolved to a type\n\tMessage cannot be resolved to a type\n\tFolder cannot be resolved to a type\n\tMessage cannot be resolved to a type\n\tFlags cannot be resolved to a variable\n\tAddress cannot be resolved to a type\n\tInternetAddress cannot be resolved to a type\n\tInternetAddress cannot be resolved to a type\n\tInternetAddress cannot be resolved to a type\n\tInternetAddress cannot be resolved to a type\n\tInternetAddress cannot be resolved to a type\n\tMultipart cannot be resolved to a type\n\tPart cannot be resolved to a type\n\tThe method getMessagePartInfo(Multipart) from the type MailReceiver refers to the missing type Multipart\n\tMultipart cannot be resolved to a type\n");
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
	public void beforeSession() throws Exception {
        throw new Error("Unresolved compilation problems: \n\tSession cannot be resolved to a type\n\tjavax.mail cannot be resolved\n\tStore cannot be resolved to a type\n\tFolder cannot be resolved to a type\n\tFolder cannot be resolved to a type\n\tFolder cannot be resolved to a type\n\tFolder cannot be resolved to a type\n\tFolder cannot be resolved to a type\n\tFolder cannot be resolved to a type\n\tFolder cannot be resolved to a variable\n");
	}

	@Override
	public void afterSession() throws Exception {
        throw new Error("Unresolved compilation problems: \n\tFolder cannot be resolved to a type\n\tFolder cannot be resolved to a type\n\tFolder cannot be resolved to a type\n\tFolder cannot be resolved to a type\n\tFolder cannot be resolved to a type\n\tFolder cannot be resolved to a type\n\tMessagingException cannot be resolved to a type\n");
	}
	
	@Override
	public void processSession() throws Exception {
        throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * Builds one list entry from a Message.
	 */
	public MessagePartInfo createListItem(Message message) throws Exception {
        throw new Error("Unresolved compilation problems: \n\tMessage cannot be resolved to a type\n\tFlags cannot be resolved to a variable\n\tThe method getMessagePartInfo(Multipart) from the type MailReceiver refers to the missing type Multipart\n\tMultipart cannot be resolved to a type\n");
	}
	
    protected void beforelistMessage() throws Exception {
        throw new Error("Unresolved compilation problem: \n");
	}
	
	protected void listMessage() throws Exception {
        throw new Error("Unresolved compilation problems: \n\tMessage cannot be resolved to a type\n\tFolder cannot be resolved to a type\n\tMessage cannot be resolved to a type\n\tMessage cannot be resolved to a type\n");
	}
	
	protected void afterlistMessage() throws Exception {		
        throw new Error("Unresolved compilation problems: \n\tMessage cannot be resolved to a type\n\tMessage cannot be resolved to a type\n\tMessagingException cannot be resolved to a type\n");
	}
	
	protected void beforeProcessMessageList() throws Exception {				
        throw new Error("Unresolved compilation problem: \n");
	}
	
	protected void processMessageList() throws Exception {		
        throw new Error("Unresolved compilation problem: \n");
	}
		
	protected void afterProcessMessageList() throws Exception {		
        throw new Error("Unresolved compilation problem: \n");
	}
		
	protected void beforeGetMessage(MessagePartInfo messageinfo) throws Exception {						
        throw new Error("Unresolved compilation problem: \n\tMessage cannot be resolved to a type\n");
	}
	
	protected void afterGetMessage(MessagePartInfo messageinfo) throws Exception {						
        throw new Error("Unresolved compilation problem: \n\tMessage cannot be resolved to a type\n");
	}
	
	protected void errGetMessage(MessagePartInfo messageinfo, String err) {							
        throw new Error("Unresolved compilation problems: \n\tMessage cannot be resolved to a type\n\tMessagingException cannot be resolved to a type\n");
	}
		
	protected void getMessage(MessagePartInfo messageinfo) throws Exception {				
        throw new Error("Unresolved compilation problems: \n\tPart cannot be resolved to a type\n\tFolder cannot be resolved to a type\n\tFolder cannot be resolved to a type\n\tFolder cannot be resolved to a type\n\tFolder cannot be resolved to a variable\n\tFolder cannot be resolved to a type\n\tMessage cannot be resolved to a type\n\tMessage cannot be resolved to a type\n\tFolder cannot be resolved to a type\n\tMessage cannot be resolved to a type\n\tFlags cannot be resolved to a variable\n");
	}

	/**
	 * Static, so it holds no state of the receiver and can be called without an instance.
	 */
	public static String formatAddress(Address[] addresses) {
        throw new Error("Unresolved compilation problems: \n\tAddress cannot be resolved to a type\n\tInternetAddress cannot be resolved to a type\n\tInternetAddress cannot be resolved to a type\n\tInternetAddress cannot be resolved to a type\n\tInternetAddress cannot be resolved to a type\n\tInternetAddress cannot be resolved to a type\n");
	}

	/**
	 * Builds the part info from a Multipart.
	 */
	public MessagePartInfo getMessagePartInfo(Multipart multipart) throws Exception {
        throw new Error("Unresolved compilation problems: \n\tMultipart cannot be resolved to a type\n\tPart cannot be resolved to a type\n\tThe method getMessagePartInfo(Multipart) from the type MailReceiver refers to the missing type Multipart\n\tMultipart cannot be resolved to a type\n");
	}
	
}
