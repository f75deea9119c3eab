package com.vellanix.thread;

import unnamed.PasswordAuthentication;

public class
	SimpleAuthenticator
{
	/**
	 * Held per instance, so each SimpleAuthenticator carries its own user name and password pair.
	 */
	private		PasswordAuthentication			m_Authentication	;
	
	public
		SimpleAuthenticator(
			String		strUserName,
			String		strPassword)
	{
		throw new Error("Unresolved compilation problems: \n\tThe import javax.mail cannot be resolved\n\tAuthenticator cannot be resolved to a type\n\tPasswordAuthentication cannot be resolved to a type\n\tPasswordAuthentication cannot be resolved to a type\n\tPasswordAuthentication cannot be resolved to a type\n\tPasswordAuthentication cannot be resolved to a type\n\tPasswordAuthentication cannot be resolved to a type\n\tPasswordAuthentication cannot be resolved to a type\n\tPasswordAuthentication cannot be resolved to a type\n" );
	}
	
	protected PasswordAuthentication
		getPasswordAuthentication()
	{
		throw new Error("Unresolved compilation problems: \n\tPasswordAuthentication cannot be resolved to a type\n\tPasswordAuthentication cannot be resolved to a type\n" );
	}

	public String
		getPassword()
	{
		throw new Error("Unresolved compilation problem: " + "\n" + "	PasswordAuthentication cannot be resolved to a type" + "\n" );
	}

	public String
		getUserName()
	{
		throw new Error("Unresolved compilation problem: " + "\n" + "	PasswordAuthentication cannot be resolved to a type" + "\n" );
	}
}
