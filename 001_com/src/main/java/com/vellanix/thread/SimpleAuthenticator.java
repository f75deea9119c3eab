/*
 * Holds one user name and password given at construction and hands them to JavaMail whenever a
 * session asks for authentication; the getters read the same stored pair back.
 */
package com.vellanix.thread;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

public class
	SimpleAuthenticator
extends
	Authenticator
{
	private		PasswordAuthentication			m_Authentication	;
	
	public
		SimpleAuthenticator(
			String		strUserName,
			String		strPassword)
	{
		m_Authentication = new PasswordAuthentication(strUserName, strPassword);
	}
	
	protected PasswordAuthentication
		getPasswordAuthentication()
	{
		return m_Authentication;
	}

	public String
		getPassword()
	{
		return m_Authentication.getPassword();
	}

	public String
		getUserName()
	{
		return m_Authentication.getUserName();
	}
}
