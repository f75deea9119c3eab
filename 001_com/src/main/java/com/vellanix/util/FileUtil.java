/*
 * File helpers for closing quietly, copying streams, creating folders, moving files and filing
 * backups. backup picks a dated folder through getBackupFolder and makes sure it exists. It then
 * either copies through copyResource or moves through renameFile, which falls back to
 * copy-and-delete when a plain rename fails. File names are built by replacing placeholders with
 * StringUtil.replaceAll.
 */
package com.vellanix.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileUtil
{
	public static final String BACKUP_DIRECTLY = "Directly";
	public static final String BACKUP_DAILY = "Daily";
	public static final String BACKUP_MONTHLY = "Monthly";
	public static final String BACKUP_YEARLY = "Yearly";

	/**
	 * Closes the object when it is not null and swallows any error, so a finally block can close
	 * several streams without one failure skipping the rest.
	 */
	public static void safeClose(Closeable obj)
	{
		try
		{
			if (obj != null)
				obj.close();
		}
		catch (Exception e)
		{
		}
	}

	public static void copyStream(InputStream is, OutputStream os) throws IOException
	{
		byte[] bt = new byte[8192];
		int iRead;
		// Stops at end of stream (-1), and a read of zero bytes also ends the copy; neither stream
		// is closed here, as callers own them.
		while ((iRead = is.read(bt)) > 0)
			os.write(bt, 0, iRead);
	}

	public static void forceFolderExist(String strFolder) throws IOException
	{
		File fl = new File(strFolder);
		// An existing path passes even when it is a file rather than a folder.
		if (!fl.exists() && !fl.mkdirs())
			throw new IOException("Can not create folder '" + strFolder + "'");
	}

	public static void deleteFile(String strFile) throws IOException
	{
		File fl = new File(strFile);
		if (fl.exists() && !fl.delete())
			throw new IOException("Can not delete file '" + strFile + "'");
	}

	/**
	 * Moves a file, replacing the target
	 */
	public static void renameFile(String strSource, String strTarget) throws IOException
	{
		File flSource = new File(strSource);
		File flTarget = new File(strTarget);
		if (flTarget.getParentFile() != null)
			forceFolderExist(flTarget.getParent());
		// Deleting the target first lets renameTo succeed where it refuses to replace an existing
		// file.
		deleteFile(strTarget);
		// When renameTo fails, for example across file systems, the bytes are copied and the
		// source is deleted only after the copy finishes.
		if (!flSource.renameTo(flTarget))
		{
			InputStream is = new java.io.FileInputStream(flSource);
			OutputStream os = null;
			try
			{
				os = new FileOutputStream(flTarget);
				copyStream(is, os);
			}
			finally
			{
				safeClose(is);
				safeClose(os);
			}
			deleteFile(strSource);
		}
	}

	/**
	 * Copies a resource of the class path (or a file of that name) to a file
	 */
	public static void copyResource(Class cls, String strResource, String strTarget) throws IOException
	{
		InputStream is = null;
		OutputStream os = null;
		try
		{
			// A real file at the path wins over a class-path resource of the same name; backup
			// relies on this to copy a plain file.
			if (new File(strResource).isFile())
				is = new java.io.FileInputStream(strResource);
			else
				is = cls.getResourceAsStream(strResource);
			if (is == null)
				throw new IOException("Resource '" + strResource + "' not found");
			os = new FileOutputStream(strTarget);
			copyStream(is, os);
		}
		finally
		{
			safeClose(is);
			safeClose(os);
		}
	}

	/**
	 * Builds a file name from a format that may use $FileName, $BaseFileName and $FileExtension;
	 * an empty format keeps the name
	 */
	public static String formatFileName(String strFileName, String strFormat)
	{
		if (strFormat == null || strFormat.length() == 0)
			return strFileName;
		String strBase = strFileName;
		String strExtension = "";
		// The last dot splits the name: for "data.tar.gz" and format
		// "$BaseFileName_bak.$FileExtension" the result is "data.tar_bak.gz". A name without a dot
		// keeps the whole name as base and an empty extension.
		int iIndex = strFileName.lastIndexOf('.');
		if (iIndex >= 0)
		{
			strBase = strFileName.substring(0, iIndex);
			strExtension = strFileName.substring(iIndex + 1);
		}
		String strReturn = StringUtil.replaceAll(strFormat, "$FileName", strFileName);
		strReturn = StringUtil.replaceAll(strReturn, "$BaseFileName", strBase);
		return StringUtil.replaceAll(strReturn, "$FileExtension", strExtension);
	}

	/**
	 * Folder of the backup, by style: Directly the backup folder itself, Daily yyyyMMdd, Monthly
	 * yyyyMM, Yearly yyyy under it
	 */
	public static String getBackupFolder(String strBackupDir, String strStyle)
	{
		String strFormat = null;
		if (BACKUP_DAILY.equals(strStyle))
			strFormat = "yyyyMMdd";
		else if (BACKUP_MONTHLY.equals(strStyle))
			strFormat = "yyyyMM";
		else if (BACKUP_YEARLY.equals(strStyle))
			strFormat = "yyyy";
		// A trailing separator is added when missing, so the date folder and the backup file name
		// can be joined directly.
		if (!strBackupDir.endsWith("/") && !strBackupDir.endsWith(File.separator))
			strBackupDir += File.separator;
		if (strFormat == null)
			return strBackupDir;
		// Uses the current time in the default zone, so style Monthly gives the backup folder plus
		// this year and month; an unknown or null style gives the backup folder itself.
		return strBackupDir + new SimpleDateFormat(strFormat).format(new Date()) + File.separator;
	}

	public static String backup(String strSourceDir, String strBackupDir, String strSourceFile, String strBackupFile, String strStyle) throws IOException
	{
		return backup(strSourceDir, strBackupDir, strSourceFile, strBackupFile, strStyle, false);
	}

	/**
	 * Moves (or copies when bKeepSource) a file into the backup folder of the style and returns the
	 * path it lands on
	 */
	public static String backup(String strSourceDir, String strBackupDir, String strSourceFile, String strBackupFile, String strStyle, boolean bKeepSource) throws IOException
	{
		String strFolder = getBackupFolder(strBackupDir, strStyle);
		forceFolderExist(strFolder);
		// The target is plain concatenation, which works because getBackupFolder always ends the
		// folder with a separator.
		String strSource = new File(strSourceDir, strSourceFile).getPath();
		String strTarget = strFolder + strBackupFile;
		if (bKeepSource)
			copyResource(FileUtil.class, strSource, strTarget);
		else
			renameFile(strSource, strTarget);
		return strTarget;
	}
}
