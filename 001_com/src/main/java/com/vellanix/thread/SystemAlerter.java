package com.vellanix.thread;

import com.vellanix.util.AppException;

import java.sql.Connection;
import java.util.Vector;

import unnamed.MimeMessage;
import unnamed.Session;
import unnamed.Transport;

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
	protected	String		mstrSendingCase			;
	protected	String		mstrDBUrl				;
	protected	String		mstrDBUserName			;
	protected	String		mstrDBPassword			;
	/**
	 * Declared int, so the size it holds is capped at Integer.MAX_VALUE in whatever unit the
	 * caller uses.
	 */
	protected	int			miRemainFileSize		;
	protected	Vector		mvtVolumeInformation	;
	protected	Vector		mvtTablespaceInformation	;
	protected	Vector		mvtTablePartitionInformation	;
	protected	Vector		mvtRecipient			;
	
	public
		SystemAlerter()
	{
		if( true ) { throw new Error("Unresolved compilation problems: " + "\n" + "	The import javax.mail cannot be resolved" + "\n" + "	The import javax.mail cannot be resolved" + "\n" + "	Session cannot be resolved to a type" + "\n" + "	Transport cannot be resolved to a type" + "\n" + "	javax.mail cannot be resolved" + "\n" + "	URLName cannot be resolved to a type" + "\n" + "	MimeMessage cannot be resolved to a type" + "\n" + "	MessagingException cannot be resolved to a type" + "\n" + "	MimeMessage cannot be resolved to a type" + "\n" + "	Session cannot be resolved to a type" + "\n" + "	MimeMessage cannot be resolved to a type" + "\n" + "	MimeMessage cannot be resolved to a type" + "\n" + "	InternetAddress cannot be resolved to a type" + "\n" + "	Message cannot be resolved to a variable" + "\n" + "	InternetAddress cannot be resolved to a type" + "\n" + "	Transport cannot be resolved to a type" + "\n" + "	MimeMessage cannot be resolved to a type" + "\n" ); }
		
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
		throws	Exception
	{
		throw new Error("Unresolved compilation problem: " + "\n" );
	}

	public void
		beforeSession()
		throws	Exception
	{
		throw new Error("Unresolved compilation problem: " + "\n" );
	}

	public void
		processSession()
		throws	Exception
	{
		throw new Error("Unresolved compilation problem: " + "\n" );
	}

	public void
		sendError(
			Exception		eError)
	{
		throw new Error("Unresolved compilation problem: " + "\n" );
	}
	
	public static Vector
		getTBFreeSpace(
			Connection		con,
			String			strTBName,
			int				iRemainSize)
		throws	Exception
	{
		throw new Error("Unresolved compilation problem: " + "\n" );
	}
	
	public static Vector
		getDistanceFromLastTablePartition(
			Connection		con,
			String			strTBName)
		throws	Exception
	{
		throw new Error("Unresolved compilation problem: " + "\n" );
	}
	
	public static long[]
		getFreeSpace(
			String			strDir)
		throws	Exception
	{
		throw new Error("Unresolved compilation problem: " + "\n" );
	}
	
	private static long[]
		getFreeSpaceOnWindows(
			String			strFileName)
		throws	Exception
	{
		throw new Error("Unresolved compilation problem: " + "\n" );
	}
	
	private static long[]
		getFreeSpaceOnLinux(
			String			strPath)
		throws	Exception
	{
		throw new Error("Unresolved compilation problem: " + "\n" );
	}
	
	private static long[]
		getFreeSpaceOnSunOS(
			String			strPath)
		throws	Exception
	{
		throw new Error("Unresolved compilation problem: " + "\n" );
	}
	
	public String
		formatSubject(
			int				iReferenceNo)
		throws	Exception
	{
		throw new Error("Unresolved compilation problem: " + "\n" );
	}
	
	public void
		sendMail(
			String		strSubject,
			String		strContent,
			int			iReferenceNo)
		throws	Exception
	{
		throw new Error("Unresolved compilation problems: \n\tSession cannot be resolved to a type\n\tTransport cannot be resolved to a type\n\tjavax.mail cannot be resolved\n\tURLName cannot be resolved to a type\n\tMimeMessage cannot be resolved to a type\n\tMessagingException cannot be resolved to a type\n" );
	}
	
	public MimeMessage
		createMessage(
			Session		objSession,
			String		strSubject,
			String		strContent,
			int			iReferenceNo)
		throws	Exception
	{
		throw new Error("Unresolved compilation problems: \n\tMimeMessage cannot be resolved to a type\n\tSession cannot be resolved to a type\n\tMimeMessage cannot be resolved to a type\n\tMimeMessage cannot be resolved to a type\n\tInternetAddress cannot be resolved to a type\n\tMessage cannot be resolved to a variable\n\tInternetAddress cannot be resolved to a type\n" );
	}
	
	public void
		sendMessage(
			Transport		objTransport,
			MimeMessage		objMessage)
		throws	Exception
	{
		throw new Error("Unresolved compilation problems: \n\tTransport cannot be resolved to a type\n\tMimeMessage cannot be resolved to a type\n" );
	}
}
