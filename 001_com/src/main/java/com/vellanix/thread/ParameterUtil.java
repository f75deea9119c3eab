package com.vellanix.thread;

import com.vellanix.util.AppException;
import com.vellanix.util.StringUtil;

import java.io.File;

/**
 * Checks of thread parameter values; the errors name the parameter
 */
public class ParameterUtil
{
	/** The value, FSS-00002 when it is empty */
	public static String loadMandatory(String strName, String strValue) throws AppException
	{
		// A value of spaces only counts as empty. The value is returned untrimmed.
		if (strValue == null || strValue.trim().length() == 0)
			throw new AppException("FSS-00002", "ParameterUtil.loadMandatory", strName);
		return strValue;
	}

	/** A mandatory integer, FSS-00004 when it is not one */
	public static int loadInteger(String strName, String strValue) throws AppException
	{
		loadMandatory(strName, strValue);
		try
		{
			// Trimmed, so " 60 " gives 60. A value outside the int range also gives FSS-00004.
			return Integer.parseInt(strValue.trim());
		}
		catch (NumberFormatException e)
		{
			throw new AppException("FSS-00004", "ParameterUtil.loadInteger", strName);
		}
	}

	/** A mandatory integer not below 0, FSS-00004 when it is not one */
	public static int loadUnsignedInteger(String strName, String strValue) throws AppException
	{
		int iValue = loadInteger(strName, strValue);
		if (iValue < 0)
			throw new AppException("FSS-00004", "ParameterUtil.loadUnsignedInteger", strName);
		return iValue;
	}

	/**
	 * A directory ending with a separator ("" when it is empty and not mandatory); with bCreate
	 * the directory is made where it is missing
	 */
	public static String loadDirectory(String strName, String strValue, boolean bMandatory, boolean bCreate) throws AppException
	{
		String strDir = StringUtil.nvl(strValue, "").trim();
		if (bMandatory)
			loadMandatory(strName, strDir);
		if (strDir.length() == 0)
			return "";
		// "/" is taken as a separator on every platform; otherwise the platform separator is
		// added, e.g. "data" becomes "data/" on Unix.
		if (!strDir.endsWith("/") && !strDir.endsWith(File.separator))
			strDir += File.separator;
		File fl = new File(strDir);
		// mkdirs failing gives FSS-00004. Without bCreate, existence is not checked.
		if (bCreate && !fl.isDirectory() && !fl.mkdirs())
			throw new AppException("FSS-00004", "ParameterUtil.loadDirectory", strName);
		return strDir;
	}
}
