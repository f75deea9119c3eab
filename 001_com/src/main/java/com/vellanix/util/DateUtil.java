/*
 * Date helpers: strict whole-text parsing with a SimpleDateFormat pattern, a true/false check
 * built on it, and day arithmetic through Calendar.
 */
package com.vellanix.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil
{
	/**
	 * Parses the whole text strictly with the format
	 */
	public static Date toDate(String str, String strFormat) throws ParseException
	{
		SimpleDateFormat fmt = new SimpleDateFormat(strFormat);
		fmt.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		Date dt = (str == null) ? null : fmt.parse(str, pos);
		// Null text, a failed parse or characters left after the matched part all throw, so text
		// with one extra trailing character is rejected even though its prefix fits the pattern.
		if (dt == null || pos.getIndex() != str.length())
			throw new ParseException(str, pos.getErrorIndex());
		return dt;
	}

	public static boolean isDate(String str, String strFormat)
	{
		try
		{
			toDate(str, strFormat);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public static Date addDay(Date dt, int iDay)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(dt);
		// A negative iDay goes back in time; Calendar carries over into month and year, in the
		// default zone.
		cal.add(Calendar.DATE, iDay);
		return cal.getTime();
	}
}
