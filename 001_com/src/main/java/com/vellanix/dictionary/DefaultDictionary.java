/*
 * Loads and caches one Dictionary per language code, read from a file or class path resource, and
 * answers lookups in the current language, ignoring case.
 */
package com.vellanix.dictionary;

import java.io.IOException;
import java.util.Hashtable;

/**
 * The common words of each language, from resource/com/vellanix/dictionary/DefaultDictionary&lt;LANG&gt;.txt
 */
public class DefaultDictionary
{
	public static final String DEFAULT_LANGUAGE = "EN";
	private static String mstrCurrentLanguage = DEFAULT_LANGUAGE;
	private static Hashtable mhtDictionary = new Hashtable();

	public static String getCurrentLanguage()
	{
		return mstrCurrentLanguage;
	}

	public static void setCurrentLanguage(String strLanguage)
	{
		// A null or empty code resets to the default language.
		mstrCurrentLanguage = (strLanguage == null || strLanguage.length() == 0) ? DEFAULT_LANGUAGE : strLanguage;
	}

	/**
	 * The words of a language; the default language's when it has none
	 */
	public static synchronized Dictionary getDictionary(String strLanguage)
	{
		Dictionary dic = (Dictionary)mhtDictionary.get(strLanguage);
		if (dic == null)
		{
			try
			{
				dic = new Dictionary("resource/com/vellanix/dictionary/DefaultDictionary" + strLanguage + ".txt");
			}
			catch (IOException e)
			{
				// A language without a file shares the default's dictionary, cached under its own
				// code; a missing default file gives an empty one, so lookups return "".
				dic = strLanguage.equals(DEFAULT_LANGUAGE) ? new Dictionary() : getDictionary(DEFAULT_LANGUAGE);
			}
			mhtDictionary.put(strLanguage, dic);
		}
		return dic;
	}

	public static String getString(String strKey)
	{
		return getDictionary(getCurrentLanguage()).getStringIgnoreCase(strKey);
	}
}
