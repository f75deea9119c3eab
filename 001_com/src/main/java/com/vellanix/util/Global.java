package com.vellanix.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.TimeZone;

public class Global
{
	/**
	 * APP_NAME, APP_VERSION and APP_KEY also make up the Encrypter key.
	 */
	public static String APP_NAME = "Thread Manager";
	public static String APP_VERSION = "1.0";
	public static String APP_KEY = "vellanix.thread.manager";
	public static String ENCODE = "UTF-8";
	public static String RESOURCE_DIR = "";
	/** The user's own settings of the client programs, such as the last log-in host */
	public static String FILE_CONFIG = System.getProperty("user.home") + java.io.File.separator + ".threadmanager.properties";
	public static SimpleDateFormat FORMAT_DATE = new DefaultZoneFormat("dd/MM/yyyy");
	public static SimpleDateFormat FORMAT_DATE_TIME = new DefaultZoneFormat("dd/MM/yyyy HH:mm:ss");
	public static DecimalFormat FORMAT_NUMBER = new DecimalFormat("#,##0.##");

	/**
	 * A date format in the default time zone of each use: the server sets its zone after these
	 * formats are made
	 */
	private static class DefaultZoneFormat extends SimpleDateFormat
	{
		DefaultZoneFormat(String strPattern)
		{
			super(strPattern);
		}

		public StringBuffer format(Date dt, StringBuffer str, FieldPosition pos)
		{
			// The zone is set again on every call, so a default zone changed after these formats
			// were made still applies.
			setTimeZone(TimeZone.getDefault());
			return super.format(dt, str, pos);
		}

		public Date parse(String str, ParsePosition pos)
		{
			setTimeZone(TimeZone.getDefault());
			return super.parse(str, pos);
		}
	}

	/**
	 * Reads a key=value file into a table
	 */
	public static Hashtable loadHashtable(String strFileName) throws Exception
	{
		Properties prt = new Properties();
		InputStream is = new FileInputStream(strFileName);
		try
		{
			prt.load(is);
		}
		finally
		{
			FileUtil.safeClose(is);
		}
		// Properties is a Hashtable, so it is returned as it stands; a missing file throws
		// instead.
		return prt;
	}

	public static void storeHashtable(Hashtable prt, String strFileName) throws Exception
	{
		Properties prtStore = new Properties();
		// Copied into a Properties object so that store can write it; every key and value must be
		// a String.
		prtStore.putAll(prt);
		// Any existing file is overwritten.
		OutputStream os = new FileOutputStream(strFileName);
		try
		{
			prtStore.store(os, APP_NAME);
		}
		finally
		{
			FileUtil.safeClose(os);
		}
	}
}
