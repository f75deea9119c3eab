/*
 * Thin wrappers that pass strings to Apache Commons Lang StringEscapeUtils for Java, SQL and HTML
 * escaping; null in gives null out.
 */
package com.vellanix.util;

import org.apache.commons.lang.StringEscapeUtils;

public class StringEscapeUtil
{
	public static String escapeJava(String str)
	{
		return StringEscapeUtils.escapeJava(str);
	}

	public static String unescapeJava(String str)
	{
		return StringEscapeUtils.unescapeJava(str);
	}

	public static String escapeSql(String str)
	{
		return StringEscapeUtils.escapeSql(str);
	}

	public static String escapeHtml(String str)
	{
		return StringEscapeUtils.escapeHtml(str);
	}
}
