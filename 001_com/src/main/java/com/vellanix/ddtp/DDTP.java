package com.vellanix.ddtp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * A request or response of the remote protocol: named values in the order they were set (null
 * values allowed), and the return value of the function that served it
 */
public class DDTP extends LinkedHashMap implements Serializable
{
	private static final long serialVersionUID = 1L;
	private Object mobjReturn;

	public Object getReturn()
	{
		return mobjReturn;
	}

	public void setReturn(Object objReturn)
	{
		mobjReturn = objReturn;
	}

	public String getString(String strName)
	{
		Object obj = get(strName);
		// A missing name and a name holding null both give null.
		return obj == null ? null : obj.toString();
	}

	public void setString(String strName, String strValue)
	{
		put(strName, strValue);
	}

	public Vector getVector(String strName)
	{
		// Throws ClassCastException when the value under the name is not a Vector.
		return (Vector)get(strName);
	}

	public void setVector(String strName, Vector vtValue)
	{
		put(strName, vtValue);
	}

	public Vector getValueList()
	{
		// A copy, in the order the names were first set.
		return new Vector(values());
	}

	public Vector getValueList(int iStartIndex)
	{
		return getValueList(iStartIndex, size());
	}

	/**
	 * The values from iStartIndex to before iEndIndex
	 */
	public Vector getValueList(int iStartIndex, int iEndIndex)
	{
		// Example: with values a, b, c, (1, 3) gives b, c. An index outside 0..size throws
		// IndexOutOfBoundsException, and a start after the end throws IllegalArgumentException.
		return new Vector(new ArrayList(values()).subList(iStartIndex, iEndIndex));
	}
}
