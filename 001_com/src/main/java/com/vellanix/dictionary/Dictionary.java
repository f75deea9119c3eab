package com.vellanix.dictionary;

import com.vellanix.util.FileUtil;
import com.vellanix.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.Vector;

/**
 * A tree of named values read from a text file (server and thread configuration, form and bean
 * descriptions, language files, the error dictionary).
 *
 * <pre>
 * # a comment
 * Name = value
 * Node
 * {
 *     Child = value
 * }
 * Script = """
 * several lines
 * """
 * </pre>
 * Names hold any text but '.', values are trimmed, and a value of three double quotes starts a
 * value that runs to the next line holding only three double quotes.
 */
public class Dictionary
{
	public static final String MULTI_LINE = "\"\"\"";

	public DictionaryNode mndRoot = new DictionaryNode();

	public Dictionary()
	{
	}

	public Dictionary(DictionaryNode nd)
	{
		// A null node keeps the new empty root.
		if (nd != null)
			mndRoot = nd;
	}

	/**
	 * From dotted keys and their values
	 */
	public Dictionary(Hashtable prt)
	{
		Enumeration enm = prt.keys();
		while (enm.hasMoreElements())
		{
			Object objKey = enm.nextElement();
			// Each key becomes a path split on '.'. Example: "A.B" = "1" makes node A with child B
			// valued "1". The order of the nodes follows the table's enumeration.
			setString(objKey.toString(), StringUtil.nvl(prt.get(objKey), ""));
		}
	}

	public Dictionary(InputStream is) throws IOException
	{
		load(is, null);
	}

	/**
	 * From the file at the path, or from the class path resource of that name when no such file
	 * exists
	 */
	public Dictionary(String strFileName) throws IOException
	{
		InputStream is = null;
		try
		{
			// A file on disk wins over a class path resource of the same name.
			if (new File(strFileName).isFile())
				is = new FileInputStream(strFileName);
			else
			{
				// The thread's context class loader is tried first, then the loader of this class.
				ClassLoader cl = Thread.currentThread().getContextClassLoader();
				if (cl != null)
					is = cl.getResourceAsStream(strFileName);
				if (is == null)
					is = Dictionary.class.getClassLoader().getResourceAsStream(strFileName);
			}
			if (is == null)
				throw new FileNotFoundException(strFileName);
			load(is, strFileName);
		}
		finally
		{
			// Closes the stream this constructor opened; load itself leaves it open.
			FileUtil.safeClose(is);
		}
	}

	public void load(InputStream is, String strSource) throws IOException
	{
		// Read as UTF-8. Lines go to the current parent, which '{' and '}' change.
		BufferedReader rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		Stack stkParent = new Stack();
		DictionaryNode ndParent = mndRoot;
		// The node a following '{' opens. It is null right after '{', so "{" twice in a row is an
		// error.
		DictionaryNode ndLast = null;
		String strLine;
		int iLine = 0;
		while ((strLine = rd.readLine()) != null)
		{
			iLine++;
			String str = strLine.trim();
			if (str.length() == 0 || str.startsWith("#"))
				continue;
			if (str.equals("{"))
			{
				if (ndLast == null)
					throw new IOException("'{' without a node, at '" + strSource + "', line " + iLine);
				stkParent.push(ndParent);
				ndParent = ndLast;
				ndLast = null;
				continue;
			}
			if (str.equals("}"))
			{
				if (stkParent.isEmpty())
					throw new IOException("'}' without '{', at '" + strSource + "', line " + iLine);
				// The closed node becomes the last one, so "Node { A } { B }" adds B to Node as
				// well.
				ndLast = ndParent;
				ndParent = (DictionaryNode)stkParent.pop();
				continue;
			}
			// The name runs to the first '=' and the value is the rest. "A = b = c" gives name "A"
			// and value "b = c". A line without '=' is a node with an empty value.
			int iIndex = str.indexOf('=');
			DictionaryNode nd = new DictionaryNode(iIndex < 0 ? str : str.substring(0, iIndex).trim(), iIndex < 0 ? "" : str.substring(iIndex + 1).trim());
			nd.mstrSource = strSource;
			nd.miLine = iLine;
			// Only a trimmed value of exactly three double quotes starts a multi-line value.
			if (nd.mstrValue.equals(MULTI_LINE))
			{
				StringBuilder strValue = new StringBuilder();
				// Lines are kept untrimmed and joined with "\n". The end line is matched after
				// trimming, and without one the value runs to the end of the file.
				while ((strLine = rd.readLine()) != null && !strLine.trim().equals(MULTI_LINE))
				{
					iLine++;
					if (strValue.length() > 0)
						strValue.append("\n");
					strValue.append(strLine);
				}
				// Counts the end line, so the next node's line number stays right.
				iLine++;
				nd.mstrValue = strValue.toString();
			}
			// Names may repeat. Every node is kept, and lookups find the first.
			ndLast = ndParent.addChild(nd);
		}
	}

	public void store(String strFileName) throws IOException
	{
		// The file is overwritten.
		OutputStream os = new FileOutputStream(strFileName);
		try
		{
			store(os);
		}
		finally
		{
			FileUtil.safeClose(os);
		}
	}

	public void store(OutputStream os) throws IOException
	{
		// Only flushed, so the caller's stream stays open.
		Writer wr = new OutputStreamWriter(os, "UTF-8");
		store(wr, mndRoot, "");
		wr.flush();
	}

	private void store(Writer wr, DictionaryNode nd, String strIndent) throws IOException
	{
		Vector vt = nd.getChildList();
		for (int iIndex = 0; iIndex < vt.size(); iIndex++)
		{
			DictionaryNode ndChild = (DictionaryNode)vt.elementAt(iIndex);
			String strValue = ndChild.getValue();
			wr.write(strIndent + ndChild.mstrName);
			// A value with a line break is written between lines of three double quotes, the form
			// load reads back.
			if (strValue.indexOf('\n') >= 0 || strValue.indexOf('\r') >= 0)
				wr.write(" = " + MULTI_LINE + "\n" + strValue + "\n" + strIndent + MULTI_LINE);
			else if (strValue.length() > 0)
				wr.write(" = " + strValue);
			wr.write("\n");
			// Braces are written only for nodes with children.
			if (ndChild.getChildList().size() > 0)
			{
				wr.write(strIndent + "{\n");
				store(wr, ndChild, strIndent + "\t");
				wr.write(strIndent + "}\n");
			}
		}
	}

	/**
	 * A dictionary read once and kept in the cache; null when it can not be read
	 */
	public static Dictionary getCachedDictionary(String strFileName, Map mapCache)
	{
		// The map's lock is held while the file is read, so two threads do not read it twice. A
		// failure is not cached, and the next call tries again.
		synchronized (mapCache)
		{
			Dictionary dic = (Dictionary)mapCache.get(strFileName);
			if (dic == null)
			{
				try
				{
					dic = new Dictionary(strFileName);
					mapCache.put(strFileName, dic);
				}
				catch (IOException e)
				{
					return null;
				}
			}
			return dic;
		}
	}

	public DictionaryNode getChild(String strPath)
	{
		return mndRoot.getChild(strPath);
	}

	public DictionaryNode getNode(String strPath)
	{
		return mndRoot.getChild(strPath);
	}

	public DictionaryNode getChildIgnoreCase(String strPath)
	{
		return mndRoot.getChildIgnoreCase(strPath);
	}

	/**
	 * The value at the path, "" when there is none
	 */
	public String getString(String strPath)
	{
		return mndRoot.getString(strPath);
	}

	public String getStringIgnoreCase(String strPath)
	{
		return mndRoot.getStringIgnoreCase(strPath);
	}

	public String getStringIgnoreCase(String strPath, String strParameter)
	{
		return mndRoot.getStringIgnoreCase(strPath, strParameter);
	}

	public String getStringIgnoreCase(String strPath, String[] strParameter)
	{
		return mndRoot.getStringIgnoreCase(strPath, strParameter);
	}

	/**
	 * The value of the key ignoring case, else of the first top level key that the text contains
	 * (an error code within a message)
	 */
	public String getStringLike(String strKey)
	{
		String strReturn = getStringIgnoreCase(strKey);
		Vector vt = mndRoot.getChildList();
		// Stops at the first hit. Empty names are skipped, since every text contains "".
		for (int iIndex = 0; strReturn.length() == 0 && iIndex < vt.size(); iIndex++)
		{
			DictionaryNode nd = (DictionaryNode)vt.elementAt(iIndex);
			// Containment ignoring case. Example: "Error FSS-00012: no file" matches a top level
			// key "fss-00012".
			if (nd.mstrName.length() > 0 && strKey.toUpperCase().indexOf(nd.mstrName.toUpperCase()) >= 0)
				strReturn = nd.getValue();
		}
		return strReturn;
	}

	/**
	 * The value at the path, null when there is none
	 */
	public String getProperty(String strPath)
	{
		DictionaryNode nd = getChild(strPath);
		return nd == null ? null : nd.getValue();
	}

	public String getProperty(String strPath, String strDefault)
	{
		DictionaryNode nd = getChild(strPath);
		return nd == null ? strDefault : nd.getValue();
	}

	/**
	 * Sets the value at the path, making the nodes that are missing
	 */
	public void setString(String strPath, String strValue)
	{
		DictionaryNode nd = mndRoot;
		// The limit -1 keeps empty parts. "A..B" walks through a node named "" between A and B.
		String[] strName = strPath.split("\\.", -1);
		for (int iIndex = 0; iIndex < strName.length; iIndex++)
		{
			DictionaryNode ndChild = nd.getChild(strName[iIndex]);
			// An existing node is reused, the first of its name.
			nd = (ndChild == null) ? nd.addChild(new DictionaryNode(strName[iIndex], "")) : ndChild;
		}
		// Only the value changes; the node's children stay.
		nd.mstrValue = strValue;
	}

	/**
	 * Every node as a dotted key and its value
	 */
	public Properties toProperties()
	{
		// Properties can not hold null, and getValue never gives it. When paths repeat, the node
		// written last wins.
		Properties prt = new Properties();
		toProperties(prt, mndRoot, "");
		return prt;
	}

	private void toProperties(Properties prt, DictionaryNode nd, String strPrefix)
	{
		Vector vt = nd.getChildList();
		for (int iIndex = 0; iIndex < vt.size(); iIndex++)
		{
			DictionaryNode ndChild = (DictionaryNode)vt.elementAt(iIndex);
			String strKey = strPrefix + ndChild.mstrName;
			prt.setProperty(strKey, ndChild.getValue());
			toProperties(prt, ndChild, strKey + ".");
		}
	}
}
