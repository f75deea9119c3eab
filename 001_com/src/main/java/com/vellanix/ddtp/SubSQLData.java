/*
 * Builds SQL fragments from a dictionary node whose children describe columns, and returns the
 * text with ? placeholders plus the values for them in order, as a SubSQLData. Each column's value
 * is turned by StringUtil.toStringVector into parameter names. A numeric name is added to the
 * caller's vtNumericName and keeps a ? placeholder, while any other name is looked up in the value
 * map. A column's optional Format child replaces its default placeholder text, and a column with
 * missing values can be dropped. The createConditionClause overloads then pass the result through
 * replaceAll to put the looked-up values in as quoted literals.
 */
package com.vellanix.ddtp;

import com.vellanix.dictionary.DictionaryNode;
import com.vellanix.util.NumberUtil;
import com.vellanix.util.StringEscapeUtil;
import com.vellanix.util.StringUtil;

import java.util.Map;
import java.util.Vector;

public class SubSQLData {
	/**
	 * Holds the condition text, the insert column-name list, or the update assignment list,
	 * depending on which builder filled it.
	 */
	public String strPreSQL;
	/**
	 * Set only by the insert builder, where it holds the comma-separated value formats that match
	 * the names in strPreSQL.
	 */
	public String strPstSQL;
	/**
	 * Has one entry per placeholder, in order: either a looked-up value or PARAMETER_MARKER for a
	 * numeric name.
	 */
	public Vector vtValue;
	
	/**
	 * Made with new String so it is its own object, which replaceAll tells apart by identity from
	 * a map value that equals "?".
	 */
	protected static final String PARAMETER_MARKER = new String("?");
	
	public static String AND_OPERATOR = " AND ";
	public static String WHERE_KEYWORD = " WHERE ";
	
	/**
	 * Drops a column whose value is null or blank, and with no numeric-name vector any numeric
	 * parameter name makes the call throw.
	 */
	public static String createConditionClause(DictionaryNode ndColumnList, 
		Map mapValue, String strSeparator) throws Exception {
			
		return createConditionClause(ndColumnList, mapValue, 
			strSeparator, true, true);
	}


	public static String createConditionClause(DictionaryNode ndColumnList, 
		Map mapValue, String strSeparator, boolean bIgnoreNullValue, boolean bIgnoreBlankValue) 
			throws Exception {
		SubSQLData dat = createConditionSubSQLData(ndColumnList, mapValue, 
			strSeparator, bIgnoreNullValue, bIgnoreBlankValue);
		
		// Each ? in the fragment is filled, in order, with the matching entry of vtValue.
		return replaceAll(dat.strPreSQL, "?", dat.vtValue);
	}

	public static SubSQLData createConditionSubSQLData(DictionaryNode ndColumnList, 
		Map mapValue, String strSeparator, boolean bIgnoreNullValue, boolean bIgnoreBlankValue) 
			throws Exception {
		return createConditionSubSQLData(ndColumnList, 
			mapValue, strSeparator, null, bIgnoreNullValue, bIgnoreBlankValue);
	}

	public static SubSQLData createConditionSubSQLData(DictionaryNode ndColumnList, 
		Map mapValue, String strSeparator) throws Exception {
		return createConditionSubSQLData(ndColumnList, mapValue, 
			strSeparator, null);
	}
	
	public static String createConditionClause(DictionaryNode ndColumnList, 
		Map mapValue, String strSeparator, Vector vtNumericName) throws Exception {
			return createConditionClause(ndColumnList, mapValue, 
				strSeparator, vtNumericName, true, true);
	}
	
	public static String createConditionClause(DictionaryNode ndColumnList, 
		Map mapValue, String strSeparator, Vector vtNumericName, boolean bIgnoreNullValue, 
		boolean bIgnoreBlankValue) throws Exception {
		SubSQLData dat = createConditionSubSQLData(ndColumnList, mapValue, 
			strSeparator, vtNumericName, bIgnoreNullValue, bIgnoreBlankValue);
		
		return replaceAll(dat.strPreSQL, "?", dat.vtValue);
	}

	public static SubSQLData createConditionSubSQLData(DictionaryNode ndColumnList, 
		Map mapValue, String strSeparator, Vector vtNumericName) throws Exception {
		return createConditionSubSQLData(ndColumnList, mapValue, 
			strSeparator, vtNumericName, true, true);
	}
	
	/**
	 * Each kept column adds a space, its format and strSeparator. For example, with " AND ", a
	 * column A listing one name found as x and a column B listing the number 3 give " A=? AND
	 * B=?", values [x, marker], and 3 added to vtNumericName.
	 */
	public static SubSQLData createConditionSubSQLData(DictionaryNode ndColumnList, 
		Map mapValue, String strSeparator, Vector vtNumericName, 
		boolean bIgnoreNullValue, boolean bIgnoreBlankValue) throws Exception {
		StringBuffer strSQL = new StringBuffer();
		Vector vtValue = new Vector();

		Vector vtColumnList = ndColumnList.getChildList();
		for (int iIndex = 0; iIndex < vtColumnList.size(); iIndex++) {
			DictionaryNode ndColumn = (DictionaryNode) vtColumnList.elementAt(iIndex);

			boolean bFound = false;
			// Values collect here first, so a column dropped partway adds nothing to vtValue.
			Vector vt = new Vector();
			Vector vtParameter = StringUtil.toStringVector(ndColumn.getValue());
			for (int iParameterIndex = 0; iParameterIndex < vtParameter.size(); iParameterIndex++) {
				String strName = (String) vtParameter.elementAt(iParameterIndex);
				if (NumberUtil.isNumber(strName)) {
					if (vtNumericName == null) {
						throw new Exception("Value of " + ndColumn.mstrName + 
							" should be list of parameter name");
					}
					vtNumericName.addElement(strName);
					vt.addElement(PARAMETER_MARKER);
				} else {
					Object obj = mapValue.get(strName);
					// A null value drops the whole column, not just this name.
					if (bIgnoreNullValue && obj == null) {
						bFound = true;
						break;
					}
					// The blank check uses the nvl result, so with bIgnoreNullValue false a null
					// becomes "" and is still dropped when bIgnoreBlankValue is true.
					String str = StringUtil.nvl(obj, "");
					if (bIgnoreBlankValue && str.equals("")) {
						bFound = true;
						break;
					}
					vt.addElement(str);
				}
			}
			if (!bFound) {
				String strFormat = ndColumn.getStringIgnoreCase("Format");
				// Without Format the column is compared by equality to one placeholder, so a
				// custom Format needs one ? per listed name for values to line up in replaceAll.
				if (strFormat.equals("")) {
					strFormat = ndColumn.mstrName + "=?";
				}
				strSQL.append(' ');
				strSQL.append(strFormat);
				strSQL.append(strSeparator);
				vtValue.addAll(vt);
			}
		}
		if (strSQL.length() > 0) {
			// Cuts off the last separator; if no column was kept the fragment stays empty.
			strSQL.setLength(strSQL.length() - strSeparator.length());
		}
		
		SubSQLData datReturn = new SubSQLData();
		datReturn.strPreSQL = strSQL.toString();
		datReturn.vtValue = vtValue;
		return datReturn;
	}

	public static SubSQLData createInsertSubSQLData(DictionaryNode ndColumnList, 
		Map mapValue, Vector vtNumericName) throws Exception {
		return createInsertSubSQLData(ndColumnList, mapValue, vtNumericName, true);
	}

	/**
	 * Fills strPreSQL with comma-separated column names and strPstSQL with their formats ("?" by
	 * default) in the same order, so columns A and B give "A,B" and "?,?". Unlike the condition
	 * builder, blank values are kept.
	 */
	public static SubSQLData createInsertSubSQLData(DictionaryNode ndColumnList, 
		Map mapValue, Vector vtNumericName, boolean bIgnoreNullValue) throws Exception {
		StringBuffer strName = new StringBuffer();
		StringBuffer strValue = new StringBuffer();
		Vector vtValue = new Vector();
		
		Vector vtColumnList = ndColumnList.getChildList();
		for (int iIndex = 0; iIndex < vtColumnList.size(); iIndex++) {
			DictionaryNode ndColumn = (DictionaryNode) vtColumnList.elementAt(iIndex);
			Vector vtParameter = StringUtil.toStringVector(ndColumn.getValue());
			boolean bFound = false;
			// A column that is left out takes its values out of the list too
			int iValueCount = vtValue.size();
			for (int iParameterIndex = 0; iParameterIndex < vtParameter.size(); iParameterIndex++) {
				String strParameterName = (String) vtParameter.elementAt(iParameterIndex);
				if (NumberUtil.isNumber(strParameterName)) {
					if (vtNumericName == null) {
						throw new Exception("Value of " + ndColumn.mstrName + 
							" should be list of parameter name");
					}
					vtNumericName.addElement(strParameterName);
					vtValue.addElement(PARAMETER_MARKER);
				} else {
					Object obj = mapValue.get(strParameterName);
					if (bIgnoreNullValue && obj == null) {
						bFound = true;
						vtValue.setSize(iValueCount);
						break;
					}
					// With bIgnoreNullValue false, a null value is stored as "" here.
					vtValue.addElement(StringUtil.nvl(obj, ""));
				}
			}
			if (!bFound) {
				String strFormat = ndColumn.getStringIgnoreCase("Format");
				if (strFormat.equals("")) {
					strFormat = "?";
				}
				strName.append(ndColumn.mstrName);
				strName.append(',');
				strValue.append(strFormat);
				strValue.append(',');
			}
		}
		// Both lists lose their trailing comma, and this only happens when at least one column was
		// kept.
		if (strName.length() > 0) {
			strName.setLength(strName.length() - 1);
		}
		if (strValue.length() > 0) {
			strValue.setLength(strValue.length() - 1);
		}
		SubSQLData datReturn = new SubSQLData();
		datReturn.strPreSQL = strName.toString();
		datReturn.strPstSQL = strValue.toString();
		datReturn.vtValue = vtValue;
		return datReturn;
	}
	
	public static SubSQLData createUpdateSubSQLData(DictionaryNode ndColumnList, 
		Map mapValue, Vector vtNumericName) throws Exception {
			return createUpdateSubSQLData(ndColumnList, mapValue, vtNumericName, true);	
	}
	/**
	 * Builds comma-separated name=format pairs, so columns A and B with no Format give "A=?,B=?".
	 */
	public static SubSQLData createUpdateSubSQLData(DictionaryNode ndColumnList, 
		Map mapValue, Vector vtNumericName, boolean bIgnoreNullValue) throws Exception {
		StringBuffer strSQL = new StringBuffer();
		Vector vtValue = new Vector();
		
		Vector vtColumnList = ndColumnList.getChildList();
		for (int iIndex = 0; iIndex < vtColumnList.size(); iIndex++) {
			DictionaryNode ndColumn = (DictionaryNode) vtColumnList.elementAt(iIndex);
			Vector vtParameter = StringUtil.toStringVector(ndColumn.getValue());
			boolean bFound = false;
			// A column that is left out takes its values out of the list too
			int iValueCount = vtValue.size();
			for (int iParameterIndex = 0; iParameterIndex < vtParameter.size(); iParameterIndex++) {
				String strParameterName = (String) vtParameter.elementAt(iParameterIndex);
				if (NumberUtil.isNumber(strParameterName)) {
					if (vtNumericName == null) {
						throw new Exception("Value of " + ndColumn.mstrName + 
							" should be list of parameter name");
					}
					vtNumericName.addElement(strParameterName);
					vtValue.addElement(PARAMETER_MARKER);
				} else {
					Object obj = mapValue.get(vtParameter.elementAt(iParameterIndex));
					if (bIgnoreNullValue && obj == null) {
						bFound = true;
						vtValue.setSize(iValueCount);
						break;
					}
					vtValue.addElement(StringUtil.nvl(obj, ""));
				}
			}
			if (!bFound) {
				String strFormat = ndColumn.getStringIgnoreCase("Format");
				if (strFormat.equals("")) {
					strFormat = "?";
				}
				strSQL.append(ndColumn.mstrName);
				strSQL.append('=');
				strSQL.append(strFormat);
				strSQL.append(',');
			}
		}
		if (strSQL.length() > 0) {
			strSQL.setLength(strSQL.length() - 1);
		}
		SubSQLData datReturn = new SubSQLData();
		datReturn.strPreSQL = strSQL.toString();
		datReturn.vtValue = vtValue;
		return datReturn;
	}
	
	/**
	 * Walks strSrc from left to right and replaces each strFind with the next entry of vtReplace.
	 * A marker entry stays "?", and any other value is wrapped in single quotes after
	 * StringEscapeUtil.escapeSql. The search goes on in strSrc after each match, so inserted text
	 * is never scanned again.
	 */
	public static String replaceAll(String strSrc, String strFind, Vector vtReplace) {
		int iLocation = 0;
		if (strFind == null || strFind.length() == 0) {
			return strSrc;
		}
		int iPrevLocation = 0;
		int iCount = 0;
		StringBuffer strResult = new StringBuffer();
		// Stops when the values run out, so any further matches are copied unchanged.
		while ((iLocation = strSrc.indexOf(strFind, iLocation)) >= 0 && iCount < vtReplace.size()) {
      strResult.append(strSrc.substring(iPrevLocation, iLocation));
      Object objReplace = vtReplace.elementAt(iCount);
      // Identity, not equals, so only the marker object keeps the placeholder.
      if (objReplace == PARAMETER_MARKER) {
        strResult.append("?");
      } else {
        strResult.append("'" + StringEscapeUtil.escapeSql(StringUtil.nvl(objReplace, "")) + "'");
      }
			iCount++;
			iLocation += strFind.length();
			iPrevLocation = iLocation;
		}
		// Copies the text after the last replaced match.
		strResult.append(strSrc.substring(iPrevLocation, strSrc.length()));
		return strResult.toString();
	}
}
