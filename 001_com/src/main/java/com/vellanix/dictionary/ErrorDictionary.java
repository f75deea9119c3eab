package com.vellanix.dictionary;

import java.io.IOException;
import java.util.Hashtable;

/**
 * The error messages of each language, keyed by error code (FSS-xxxxx), from
 * resource/com/vellanix/dictionary/ErrorDictionary&lt;LANG&gt;.txt. A message may use $1 ... $n for
 * its parameters.
 */
public class ErrorDictionary
{
	/**
	 * A cache apart from DefaultDictionary's, but keyed by the same language text.
	 */
	private static Hashtable mhtDictionary = new Hashtable();

	public static String getCurrentLanguage()
	{
		// The same current language as DefaultDictionary.
		return DefaultDictionary.getCurrentLanguage();
	}

	/**
	 * The messages of a language; the default language's when it has none
	 */
	public static synchronized Dictionary getDictionary(String strLanguage)
	{
		Dictionary dic = (Dictionary)mhtDictionary.get(strLanguage);
		if (dic == null)
		{
			try
			{
				dic = new ErrorDictionaryImpl("resource/com/vellanix/dictionary/ErrorDictionary" + strLanguage + ".txt");
			}
			catch (IOException e)
			{
				// A language without a file shares the default language's instance. The default
				// language falls back to an empty ErrorDictionaryImpl, which ends the recursion.
				dic = strLanguage.equals(DefaultDictionary.DEFAULT_LANGUAGE) ? new ErrorDictionaryImpl() : getDictionary(DefaultDictionary.DEFAULT_LANGUAGE);
			}
			mhtDictionary.put(strLanguage, dic);
		}
		return dic;
	}
}
