package com.vellanix.util;

import java.util.List;
import java.util.Vector;

public class CollectionUtil
{
	/**
	 * Index of the first element equal to the object, -1 when none
	 */
	public static int indexOf(Object[] obj, Object objFind)
	{
		// A null array gives -1.
		for (int iIndex = 0; obj != null && iIndex < obj.length; iIndex++)
		{
			// A null element matches only a null object; otherwise the element's equals decides.
			if (obj[iIndex] == null ? objFind == null : obj[iIndex].equals(objFind))
				return iIndex;
		}
		return -1;
	}

	public static int indexOf(List lst, Object objFind)
	{
		return lst == null ? -1 : lst.indexOf(objFind);
	}

	/**
	 * Copies a vector and the vectors it holds, so rows can be changed without touching the source
	 */
	public static Vector cloneVector(Vector vt)
	{
		if (vt == null)
			return null;
		Vector vtReturn = new Vector(vt.size());
		for (int iIndex = 0; iIndex < vt.size(); iIndex++)
		{
			Object obj = vt.elementAt(iIndex);
			// Only nested Vectors are copied; any other element is shared with the source.
			vtReturn.addElement(obj instanceof Vector ? cloneVector((Vector)obj) : obj);
		}
		return vtReturn;
	}
}
