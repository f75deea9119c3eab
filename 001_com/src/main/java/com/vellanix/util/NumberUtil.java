/*
 * Number parsing, with a plain Double form and a DecimalFormat pattern form, plus true/false
 * checks that turn any failure into false.
 */
package com.vellanix.util;

import java.text.DecimalFormat;
import java.text.ParsePosition;

public class NumberUtil
{
	public static boolean isNumber(String str)
	{
		try
		{
			toNumber(str);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * True when the whole text parses with the given DecimalFormat pattern
	 */
	public static boolean isNumber(String str, String strFormat)
	{
		try
		{
			toNumber(str, strFormat);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public static double toNumber(String str)
	{
		return Double.parseDouble(str.trim());
	}

	public static double toNumber(String str, String strFormat) throws java.text.ParseException
	{
		if (strFormat == null || strFormat.length() == 0)
			return toNumber(str);
		ParsePosition pos = new ParsePosition(0);
		Number num = new DecimalFormat(strFormat).parse(str.trim(), pos);
		// The index must reach the end of the trimmed text: with "#,##0.##", "1,234.5" gives
		// 1234.5, but "12abc" throws because parsing stops after 12.
		if (num == null || pos.getIndex() != str.trim().length())
			throw new java.text.ParseException(str, pos.getErrorIndex());
		return num.doubleValue();
	}
}
