/*
 * Dictionary subclass whose constructors only pass their source to the base class; its lookup
 * replaces a missing entry with the "{Unspecified}" message, a CRLF and the key.
 */
package com.vellanix.dictionary;

import com.vellanix.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

class ErrorDictionaryImpl extends Dictionary
{
	public ErrorDictionaryImpl(Hashtable prt)
	{
		super(prt);
	}

	public ErrorDictionaryImpl(DictionaryNode nd)
	{
		super(nd);
	}

	public ErrorDictionaryImpl(InputStream is) throws IOException
	{
		super(is);
	}

	public ErrorDictionaryImpl(String strFileName) throws IOException
	{
		super(strFileName);
	}

	public ErrorDictionaryImpl()
	{
	}

	public String getString(String strKey)
	{
		if (strKey == null)
			return "";
		// The key check on the fallback stops recursion, so if "{Unspecified}" itself has no
		// entry, the result is just CRLF plus the key.
		String strReturn = getStringLike(strKey);
		// Unknown keys fall back to the "{Unspecified}" message followed by the key itself
		if (strReturn.length() == 0 && !strKey.equals("{Unspecified}"))
			return StringUtil.nvl(getString("{Unspecified}"), "") + "\r\n" + strKey;
		else
			return strReturn;
	}
}
