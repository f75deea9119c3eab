package com.vellanix.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;

public class UrlUtil
{
	/**
	 * URL of a file where one exists at the path, else of the resource of that name in the class path
	 */
	public static URL getFileUrl(String strPath) throws Exception
	{
		File fl = new File(strPath);
		// An existing file wins over a class path resource.
		if (fl.exists())
			return fl.toURI().toURL();
		// Class loader resource names have no leading '/'.
		String strResource = strPath.startsWith("/") ? strPath.substring(1) : strPath;
		// The thread's context loader is tried first, then the loader of this class.
		URL url = Thread.currentThread().getContextClassLoader().getResource(strResource);
		if (url == null)
			url = UrlUtil.class.getClassLoader().getResource(strResource);
		if (url == null)
			throw new FileNotFoundException(strPath);
		return url;
	}
}
