package com.vellanix.thread;

import com.vellanix.dictionary.Dictionary;
import com.vellanix.util.AppException;

import java.util.Vector;

import unnamed.AddressException;
import unnamed.MessagingException;
import unnamed.MimeMessage;
import unnamed.Session;
import unnamed.Transport;

public class
	SMTPAlerter
extends
	ManageableThread
{
	/**
	 * Relative path; it resolves against the process working directory unless the loading code
	 * anchors it elsewhere.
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
	protected	Vector			mvtReleaseInterval		;
	protected	long			mlLastReleaseTime		;
	protected	long			mlReleaseSchedule[]		;

	protected	int				miSuccessCount			;
	protected	String			mstrShortAlert			;

	/**
	 * Static, so one template dictionary is shared by every SMTPAlerter instance in the JVM rather
	 * than held per thread.
	 */
	private	static	Dictionary	mdicTemplate			;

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
		if ( true ) { throw new Error("Unresolved compilation problems: " + "\n" + "	The import javax.mail cannot be resolved" + "\n" + "	The import javax.mail cannot be resolved" + "\n" + "	MimeMessage cannot be resolved to a type" + "\n" + "	The method prepareSMTP() from the type SMTPAlerter refers to the missing type AddressException" + "\n" + "	AddressException cannot be resolved to a type" + "\n" + "	MessagingException cannot be resolved to a type" + "\n" + "	Authenticator cannot be resolved to a type" + "\n" + "	Authenticator cannot be resolved to a type" + "\n" + "	PasswordAuthentication cannot be resolved to a type" + "\n" + "	PasswordAuthentication cannot be resolved to a type" + "\n" + "	Session cannot be resolved to a type" + "\n" + "	Session cannot be resolved" + "\n" + "	MimeMessage cannot be resolved to a type" + "\n" + "	MimeMessage cannot be resolved to a type" + "\n" + "	InternetAddress cannot be resolved to a type" + "\n" + "	InternetAddress cannot be resolved to a type" + "\n" + "	MimeMessage cannot be resolved to a type" + "\n" + "	InternetAddress cannot be resolved to a type" + "\n" + "	InternetAddress cannot be resolved to a type" + "\n" + "	InternetAddress cannot be resolved to a type" + "\n" + "	MimeMessage cannot be resolved to a type" + "\n" + "	Message cannot be resolved to a variable" + "\n" + "	Session cannot be resolved to a type" + "\n" + "	Transport cannot be resolved to a type" + "\n" + "	javax.mail cannot be resolved" + "\n" + "	URLName cannot be resolved to a type" + "\n" + "	MimeMessage cannot be resolved to a type" + "\n" + "	MessagingException cannot be resolved to a type" + "\n" + "	Transport cannot be resolved" + "\n" + "	MimeMessage cannot be resolved to a type" + "\n" + "	MimeMessage cannot be resolved to a type" + "\n" + "	Session cannot be resolved to a type" + "\n" + "	MimeMessage cannot be resolved to a type" + "\n" + "	MimeMessage cannot be resolved to a type" + "\n" + "	InternetAddress cannot be resolved to a type" + "\n" + "	Message cannot be resolved to a variable" + "\n" + "	InternetAddress cannot be resolved to a type" + "\n" + "	MimeMessage cannot be resolved to a type" + "\n" + "	MimeMessage cannot be resolved to a type" + "\n" + "	MimeMessage cannot be resolved to a type" + "\n" + "	Transport cannot be resolved to a type" + "\n" + "	MimeMessage cannot be resolved to a type" + "\n" );}
		
	}

	public Vector
		getParameterDefinition()
	{
		throw new Error("Unresolved compilation problem: " + "\n" );
	}

	public void
		fillParameter()
		throws	AppException
	{
		throw new Error("Unresolved compilation problem: " + "\n" );
	}

	public void
		validateParameter()
		throws
			Exception
	{
		throw new Error("Unresolved compilation problem: " + "\n" );
	}

	public boolean
		shouldSendMessageNow()
		throws	Exception
	{
		throw new Error("Unresolved compilation problem: " + "\n" );
	}

	public void
		beforeSession()
		throws
			Exception
	{
		throw new Error("Unresolved compilation problem: " + "\n" + "	The method prepareSMTP() from the type SMTPAlerter refers to the missing type AddressException" + "\n" );
	}

	public void
		prepareSMTP()
		throws
			AddressException,
			MessagingException
	{
		throw new Error("Unresolved compilation problems: \n\tAddressException cannot be resolved to a type\n\tMessagingException cannot be resolved to a type\n\tAuthenticator cannot be resolved to a type\n\tAuthenticator cannot be resolved to a type\n\tPasswordAuthentication cannot be resolved to a type\n\tPasswordAuthentication cannot be resolved to a type\n\tSession cannot be resolved to a type\n\tSession cannot be resolved\n\tMimeMessage cannot be resolved to a type\n\tMimeMessage cannot be resolved to a type\n\tInternetAddress cannot be resolved to a type\n\tInternetAddress cannot be resolved to a type\n\tMimeMessage cannot be resolved to a type\n\tInternetAddress cannot be resolved to a type\n\tInternetAddress cannot be resolved to a type\n\tInternetAddress cannot be resolved to a type\n\tMimeMessage cannot be resolved to a type\n\tMessage cannot be resolved to a variable\n" );
	}

	public void
		processSession()
		throws
			Exception
	{
		throw new Error("Unresolved compilation problem: " + "\n" );
	}

	public void
		sendError(
			Exception		eError)
	{
		throw new Error("Unresolved compilation problem: " + "\n" );
	}

	public String
		formatSubject(
			int		iSequenceNo)
		throws	Exception
	{
		throw new Error("Unresolved compilation problem: " + "\n" );
	}

	public String
		formatContent(
			String	strContent,
			int		iSequenceNo)
		throws	Exception
	{
		throw new Error("Unresolved compilation problem: " + "\n" );
	}

	public void
		sendMailOld(
			String		strSubject,
			String		strContent,
			int			iSequenceNo)
		throws	Exception
	{
		throw new Error("Unresolved compilation problems: \n\tSession cannot be resolved to a type\n\tTransport cannot be resolved to a type\n\tjavax.mail cannot be resolved\n\tURLName cannot be resolved to a type\n\tMimeMessage cannot be resolved to a type\n\tMessagingException cannot be resolved to a type\n" );
	}

	public void
		sendMail(
			String		strSubject,
			String		strContent,
			int			iSequenceNo)
		throws	Exception
	{
		throw new Error("Unresolved compilation problems: \n\tTransport cannot be resolved\n\tMimeMessage cannot be resolved to a type\n" );
	}

	public MimeMessage
		createMessage(
			Session		objSession,
			String		strSubject,
			String		strContent,
			int			iSequenceNo)
		throws	Exception
	{
		throw new Error("Unresolved compilation problems: \n\tMimeMessage cannot be resolved to a type\n\tSession cannot be resolved to a type\n\tMimeMessage cannot be resolved to a type\n\tMimeMessage cannot be resolved to a type\n\tInternetAddress cannot be resolved to a type\n\tMessage cannot be resolved to a variable\n\tInternetAddress cannot be resolved to a type\n" );
	}

	public void
		createMessage(
			String		strSubject,
			String		strContent,
			int			iSequenceNo)
		throws	Exception
	{
		throw new Error("Unresolved compilation problems: \n\tMimeMessage cannot be resolved to a type\n\tMimeMessage cannot be resolved to a type\n\tMimeMessage cannot be resolved to a type\n" );
	}

	public void
		sendMessage(
			Transport		objTransport,
			MimeMessage		objMessage)
		throws	Exception
	{
		throw new Error("Unresolved compilation problems: \n\tTransport cannot be resolved to a type\n\tMimeMessage cannot be resolved to a type\n" );
	}

	private static int
		buildContentTable(
			Vector			vtRecord,
			StringBuffer	sbTable)
	{
		throw new Error("Unresolved compilation problem: " + "\n" );
	}

	private static int
		summariseTotalRow(
			Vector			vtRecord,
			int				iRow,
			StringBuffer	sbTable)
	{
		throw new Error("Unresolved compilation problem: " + "\n" );
	}

	private static int
		buildContentTable(
			Vector			vtRecord,
			int				iRow,
			StringBuffer	sbTable,
			boolean			blSummariseTotal)
	{
		throw new Error("Unresolved compilation problem: " + "\n" );
	}

	public static String
		buildContentTable(
			Vector		vtRecord)
	{
		throw new Error("Unresolved compilation problem: " + "\n" );
	}

	public static void
		addCell(
			StringBuffer	sbRow,
			String			strData)
	{
		throw new Error("Unresolved compilation problem: " + "\n" );
	}

	public static void
		addDateCell(
			StringBuffer	sbRow,
			String			strData)
	{
		throw new Error("Unresolved compilation problem: " + "\n" );
	}

	public static void
		addNumberCell(
			StringBuffer	sbRow,
			String			strData)
	{
		throw new Error("Unresolved compilation problem: " + "\n" );
	}

	public static void
		addTotalCell(
			StringBuffer	sbRow,
			String			strData,
			int				iColumnNumber)
	{
		throw new Error("Unresolved compilation problem: " + "\n" );
	}

	public static void
		addMergedCell(
			StringBuffer	sbRow,
			String			strData,
			int				iColumnNumber)
	{
		throw new Error("Unresolved compilation problem: " + "\n" );
	}

	public long[]
		getReleaseSchedule()
	{
		throw new Error("Unresolved compilation problem: " + "\n" );
	}
}
