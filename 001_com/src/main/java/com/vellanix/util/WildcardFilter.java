/*
 * FileFilter on file names by wildcard; matching is done by a recursive matcher over lower-cased
 * copies of both strings.
 */
package com.vellanix.util;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the files whose name matches a wildcard: '*' stands for any text, '?' for one
 * character, and the comparison ignores case.
 */
public class WildcardFilter implements FileFilter
{
	private String mstrWildcard;

	public WildcardFilter(String strWildcard)
	{
		mstrWildcard = strWildcard;
	}

	public boolean accept(File fl)
	{
		return match(mstrWildcard, fl.getName());
	}

	public static boolean match(String strWildcard, String str)
	{
		if (strWildcard == null || str == null)
			return false;
		return match(strWildcard.toLowerCase(), 0, str.toLowerCase(), 0);
	}

	private static boolean match(String strWildcard, int iWildcard, String str, int iIndex)
	{
		while (iWildcard < strWildcard.length())
		{
			char c = strWildcard.charAt(iWildcard);
			if (c == '*')
			{
				// '*' tries every split, from the empty match up to the whole rest: "*.txt"
				// against "a.txt" succeeds when the rest starts at index 1.
				for (int i = iIndex; i <= str.length(); i++)
				{
					if (match(strWildcard, iWildcard + 1, str, i))
						return true;
				}
				return false;
			}
			if (iIndex >= str.length() || (c != '?' && c != str.charAt(iIndex)))
				return false;
			iWildcard++;
			iIndex++;
		}
		// Without a trailing '*', the name must be used up: "a?" matches "ab" but not "abc".
		return iIndex == str.length();
	}
}
