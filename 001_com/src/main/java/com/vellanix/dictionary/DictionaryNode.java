package com.vellanix.dictionary;

import com.vellanix.util.StringUtil;

import java.util.Vector;

/**
 * One node of a dictionary: a name (any text but '.'), a value and ordered children. Children
 * are addressed by dotted paths such as "Connection.A.User".
 */
public class DictionaryNode
{
	public String mstrName;
	public String mstrValue;
	/**
	 * Set by addChild; null only for a root.
	 */
	public DictionaryNode mndParent;
	/** Where the node was read from, for error messages */
	public String mstrSource;
	/**
	 * 0 when the node was not read from text, and getTrace then leaves out the line.
	 */
	public int miLine;
	private Vector mvtChild = new Vector();

	public DictionaryNode()
	{
	}

	public DictionaryNode(String strName, String strValue)
	{
		mstrName = strName;
		mstrValue = strValue;
	}

	public String getValue()
	{
		return StringUtil.nvl(mstrValue, "");
	}

	public DictionaryNode addChild(DictionaryNode nd)
	{
		// The node is not removed from an earlier parent. It is returned so the caller can go on
		// with it.
		nd.mndParent = this;
		mvtChild.addElement(nd);
		return nd;
	}

	public Vector getChildList()
	{
		// The live list, so changes to it change this node.
		return mvtChild;
	}

	public Vector getChildNameList()
	{
		Vector vtReturn = new Vector();
		for (int iIndex = 0; iIndex < mvtChild.size(); iIndex++)
			vtReturn.addElement(((DictionaryNode)mvtChild.elementAt(iIndex)).mstrName);
		return vtReturn;
	}

	public Vector getChildValueList()
	{
		Vector vtReturn = new Vector();
		for (int iIndex = 0; iIndex < mvtChild.size(); iIndex++)
			vtReturn.addElement(((DictionaryNode)mvtChild.elementAt(iIndex)).getValue());
		return vtReturn;
	}

	/**
	 * Rows for a combo box or a table: one per child, its name and value followed by the values
	 * of its own children
	 */
	public Vector getVector()
	{
		Vector vtReturn = new Vector();
		for (int iIndex = 0; iIndex < mvtChild.size(); iIndex++)
		{
			DictionaryNode nd = (DictionaryNode)mvtChild.elementAt(iIndex);
			Vector vtRow = new Vector();
			vtRow.addElement(nd.mstrName);
			vtRow.addElement(nd.getValue());
			// Rows are as long as each child's own child list, so they may differ in length.
			vtRow.addAll(nd.getChildValueList());
			vtReturn.addElement(vtRow);
		}
		return vtReturn;
	}

	/**
	 * The first node at the dotted path under this one, null when there is none
	 */
	public DictionaryNode getChild(String strPath)
	{
		return getChild(strPath, false);
	}

	public DictionaryNode getChildIgnoreCase(String strPath)
	{
		return getChild(strPath, true);
	}

	private DictionaryNode getChild(String strPath, boolean bIgnoreCase)
	{
		// A null or empty path gives null, not this node.
		if (strPath == null || strPath.length() == 0)
			return null;
		DictionaryNode nd = this;
		int iStart = 0;
		// <= lets a trailing '.' look for an empty name: "A." finds the child of A named "".
		while (nd != null && iStart <= strPath.length())
		{
			int iEnd = strPath.indexOf('.', iStart);
			if (iEnd < 0)
				iEnd = strPath.length();
			String strName = strPath.substring(iStart, iEnd);
			DictionaryNode ndFound = null;
			// The first child of the name wins.
			for (int iIndex = 0; ndFound == null && iIndex < nd.mvtChild.size(); iIndex++)
			{
				DictionaryNode ndChild = (DictionaryNode)nd.mvtChild.elementAt(iIndex);
				if (bIgnoreCase ? strName.equalsIgnoreCase(ndChild.mstrName) : strName.equals(ndChild.mstrName))
					ndFound = ndChild;
			}
			nd = ndFound;
			iStart = iEnd + 1;
		}
		return nd;
	}

	public String getString(String strPath)
	{
		DictionaryNode nd = getChild(strPath);
		return nd == null ? "" : nd.getValue();
	}

	public String getStringIgnoreCase(String strPath)
	{
		DictionaryNode nd = getChildIgnoreCase(strPath);
		return nd == null ? "" : nd.getValue();
	}

	/**
	 * The value with $1 ... $n replaced by the parameters. The text is split on ',' into as many
	 * parameters as the value uses, the last one keeping the rest.
	 */
	public String getStringIgnoreCase(String strPath, String strParameter)
	{
		String strValue = getStringIgnoreCase(strPath);
		// Example: value "File $1 at $2" and text "a,b,c" count 2 parameters, so the split gives
		// "a" and "b,c" and the result is "File a at b,c". A value with no $1 keeps the whole text
		// as one parameter.
		return fillParameter(strValue, StringUtil.nvl(strParameter, "").split(",", Math.max(1, countParameter(strValue))));
	}

	public String getStringIgnoreCase(String strPath, String[] strParameter)
	{
		return fillParameter(getStringIgnoreCase(strPath), strParameter);
	}

	static int countParameter(String strValue)
	{
		int iCount = 0;
		// Stops at the first missing number, so a value using $2 without $1 counts 0.
		while (strValue.indexOf("$" + (iCount + 1)) >= 0)
			iCount++;
		return iCount;
	}

	static String fillParameter(String strValue, String[] strParameter)
	{
		// From the last so that $1 does not take the start of $10
		for (int iIndex = strParameter == null ? 0 : strParameter.length; iIndex > 0; iIndex--)
			strValue = StringUtil.replaceAll(strValue, "$" + iIndex, StringUtil.nvl(strParameter[iIndex - 1], ""));
		return strValue;
	}

	/**
	 * The dotted path of this node from the root
	 */
	public String getPath()
	{
		if (mndParent == null)
			return "";
		String strParent = mndParent.getPath();
		// Children of the root carry no leading dot.
		return strParent.length() == 0 ? mstrName : strParent + "." + mstrName;
	}

	/**
	 * Where the node stands, for error messages
	 */
	public String getTrace()
	{
		StringBuilder str = new StringBuilder("node '").append(getPath()).append("'");
		if (mstrSource != null)
			str.append(" of '").append(mstrSource).append("'");
		if (miLine > 0)
			str.append(", line ").append(miLine);
		return str.toString();
	}
}
