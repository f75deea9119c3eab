/*
 * String helpers: null-safe toString, literal replacement, splitting lists into trimmed non-empty
 * items, joining, and date formatting.
 */
package com.vellanix.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

public class StringUtil
{
	/**
	 * The string value of an object, or the default when it is null
	 */
	public static String nvl(Object obj, String strDefault)
	{
		if (obj == null)
			return strDefault;
		return obj.toString();
	}

	/**
	 * Replaces every occurrence of strFind by strReplace; both are literal text, not patterns
	 */
	public static String replaceAll(String strSource, String strFind, String strReplace)
	{
		// An empty search text would match at the same index forever, so a null or empty strFind
		// returns the source unchanged; a null replacement counts as empty.
		if (strSource == null || strFind == null || strFind.length() == 0)
			return strSource;
		strReplace = nvl(strReplace, "");
		StringBuilder strReturn = new StringBuilder();
		int iStart = 0;
		int iIndex;
		while ((iIndex = strSource.indexOf(strFind, iStart)) >= 0)
		{
			strReturn.append(strSource, iStart, iIndex).append(strReplace);
			// The search resumes after the match, so inserted text is never searched again:
			// replacing "a" by "aa" in "aa" gives "aaaa".
			iStart = iIndex + strFind.length();
		}
		return strReturn.append(strSource.substring(iStart)).toString();
	}

	/**
	 * Splits a comma separated list into trimmed items
	 */
	public static Vector toStringVector(String str)
	{
		return toStringVector(str, ",");
	}

	public static Vector toStringVector(String str, String strSeparator)
	{
		Vector vtReturn = new Vector();
		if (str == null)
			return vtReturn;
		// StringTokenizer treats each character of strSeparator as a delimiter and skips empty
		// runs, so "a,,b" gives [a, b]; items that are blank after trimming are dropped too.
		StringTokenizer stk = new StringTokenizer(str, strSeparator);
		while (stk.hasMoreTokens())
		{
			String strItem = stk.nextToken().trim();
			if (strItem.length() > 0)
				vtReturn.addElement(strItem);
		}
		return vtReturn;
	}

	public static String[] toStringArray(String str)
	{
		return toStringArray(str, ",");
	}

	public static String[] toStringArray(String str, String strSeparator)
	{
		Vector vt = toStringVector(str, strSeparator);
		return (String[])vt.toArray(new String[vt.size()]);
	}

	public static String join(List lst, String strSeparator)
	{
		return join(lst.toArray(), strSeparator);
	}

	public static String join(Object[] obj, String strSeparator)
	{
		StringBuilder strReturn = new StringBuilder();
		for (int iIndex = 0; obj != null && iIndex < obj.length; iIndex++)
		{
			if (iIndex > 0)
				strReturn.append(strSeparator);
			// Null elements join as empty text, and a null array gives "".
			strReturn.append(nvl(obj[iIndex], ""));
		}
		return strReturn.toString();
	}

	public static String format(Date dt, String strFormat)
	{
		// A null date gives empty text rather than an exception.
		if (dt == null)
			return "";
		return new SimpleDateFormat(strFormat).format(dt);
	}
}
