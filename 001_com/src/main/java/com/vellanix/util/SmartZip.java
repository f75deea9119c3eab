/*
 * Compresses one file to gzip, or a file or folder tree to zip by a recursive walk; streams are
 * closed in finally blocks, and closing the gzip or zip stream writes its trailer.
 */
package com.vellanix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SmartZip
{
	/**
	 * Compresses a file to a gzip file
	 */
	public static void GZip(String strSource, String strTarget) throws Exception
	{
		InputStream is = null;
		OutputStream os = null;
		try
		{
			is = new FileInputStream(strSource);
			os = new GZIPOutputStream(new FileOutputStream(strTarget));
			FileUtil.copyStream(is, os);
		}
		finally
		{
			FileUtil.safeClose(is);
			FileUtil.safeClose(os);
		}
	}

	/**
	 * Compresses a file or a folder to a zip file; bFullPath keeps the source path in the entry names
	 */
	public static void Zip(String strSource, String strTarget, boolean bFullPath) throws Exception
	{
		ZipOutputStream os = null;
		try
		{
			os = new ZipOutputStream(new FileOutputStream(strTarget));
			File fl = new File(strSource);
			// With bFullPath, the source path as given becomes the entry prefix; otherwise only
			// its last name is used, so zipping folder a/b gives entries under b/.
			addEntry(os, fl, bFullPath ? fl.getPath() : fl.getName());
		}
		finally
		{
			FileUtil.safeClose(os);
		}
	}

	private static void addEntry(ZipOutputStream os, File fl, String strName) throws Exception
	{
		// Backslashes become slashes, as zip entry names use '/'.
		strName = strName.replace('\\', '/');
		if (fl.isDirectory())
		{
			File[] flList = fl.listFiles();
			// listFiles gives null for an unreadable folder, which the loop treats as empty; an
			// empty folder adds no entry.
			for (int iIndex = 0; flList != null && iIndex < flList.length; iIndex++)
				addEntry(os, flList[iIndex], strName + "/" + flList[iIndex].getName());
			return;
		}
		os.putNextEntry(new ZipEntry(strName));
		InputStream is = new FileInputStream(fl);
		try
		{
			FileUtil.copyStream(is, os);
		}
		finally
		{
			FileUtil.safeClose(is);
		}
		os.closeEntry();
	}
}
