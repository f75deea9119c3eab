package com.vellanix.util;

/**
 * Checks who a user is and what the user may do
 */
public interface AuthenticateInterface
{
	/**
	 * The ID of the user with that name and password; an exception when there is none
	 */
	public String authenticate(String strUserName, String strPassword) throws Exception;

	/**
	 * An exception when the user has not the right (S select, I insert, U update, D delete) on the
	 * module
	 */
	public void checkPrivilege(String strUserID, String strModuleName, String strRight) throws Exception;
}
