package com.vellanix.csv;

import com.vellanix.util.FileUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Rows of named columns written as text: fields parted by the field symbol, each row ended by
 * the row symbol. store appends to the file, so a template copied there first stays at its head.
 */
public class CSVUtil
{
	/**
	 * Put between the fields of a row; mstrEORSymbol ends each row, the last one included.
	 */
	private String mstrEOFSymbol;
	private String mstrEORSymbol;
	private Vector mvtColumn = new Vector();
	private Vector mvtRow = new Vector();

	public CSVUtil(String strEOFSymbol, String strEORSymbol)
	{
		mstrEOFSymbol = strEOFSymbol;
		mstrEORSymbol = strEORSymbol;
	}

	public void setColumnList(Vector vtColumn)
	{
		mvtColumn = vtColumn;
	}

	/**
	 * Index of a column, ignoring case, -1 when there is none
	 */
	public int getFieldIndex(String strName)
	{
		for (int iIndex = 0; iIndex < mvtColumn.size(); iIndex++)
		{
			if (((String)mvtColumn.elementAt(iIndex)).equalsIgnoreCase(strName))
				return iIndex;
		}
		return -1;
	}

	public void addRow()
	{
		Vector vtRow = new Vector();
		// A new row holds one empty string per column known now. Rows added before a later
		// setColumnList keep their old width.
		for (int iIndex = 0; iIndex < mvtColumn.size(); iIndex++)
			vtRow.addElement("");
		mvtRow.addElement(vtRow);
	}

	/**
	 * Sets a field of the last row
	 */
	public void setFieldValue(String strValue, int iFieldIndex)
	{
		((Vector)mvtRow.lastElement()).setElementAt(strValue, iFieldIndex);
	}

	public void store(String strFileName) throws IOException
	{
		// true appends, and the file is created when missing, so a template copied there first
		// stays ahead of the rows.
		OutputStream os = new FileOutputStream(strFileName, true);
		try
		{
			StringBuilder str = new StringBuilder();
			for (int iRow = 0; iRow < mvtRow.size(); iRow++)
			{
				Vector vtRow = (Vector)mvtRow.elementAt(iRow);
				for (int iIndex = 0; iIndex < vtRow.size(); iIndex++)
					str.append(iIndex > 0 ? mstrEOFSymbol : "").append(vtRow.elementAt(iIndex));
				str.append(mstrEORSymbol);
			}
			// The whole text is built first and written in one call, as UTF-8.
			os.write(str.toString().getBytes("UTF-8"));
		}
		finally
		{
			FileUtil.safeClose(os);
		}
	}
}
