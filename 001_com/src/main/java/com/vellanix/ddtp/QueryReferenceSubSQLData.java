/*
 * Builds and runs nested reference queries from dictionary nodes, each query appending its results
 * to the rows of its parent query. Preparation is recursive: each DetailData child becomes one
 * prepared statement, whose WHERE clause mixes fixed text, values looked up in the input map, and
 * placeholders bound later from parent-row columns, with its own DetailData children prepared
 * beneath it. queryReference binds those placeholders from a parent row, turns the result set into
 * row vectors, and appends each nested query's result vector to every returned row. If preparation
 * fails, any statement already prepared in that list is closed before the exception is rethrown.
 */
package com.vellanix.ddtp;

import com.vellanix.dictionary.DictionaryNode;
import com.vellanix.sql.Database;
import com.vellanix.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.Map;
import java.util.Vector;

public class QueryReferenceSubSQLData extends SubSQLData {
	/**
	 * prepared reference query<br>
	 */
	public PreparedStatement stmt;
	/**
	 * index of each parameter column in the parent row<br>
	 */
	public int[] iValueIndex;
	/**
	 * nested reference queries run for every returned row<br>
	 */
	public QueryReferenceSubSQLData[] datDetailData = null;

	public static QueryReferenceSubSQLData[] prepareQueryReferenceStatementList(Connection cn, DictionaryNode ndDetailData, Map mapInput) throws Exception {
		Vector vt = ndDetailData.getChildList();
		QueryReferenceSubSQLData[] datDetailData = new QueryReferenceSubSQLData[vt.size()];
		try {
			for (int iIndex = 0; iIndex < vt.size(); iIndex++) {
				DictionaryNode ndReference = (DictionaryNode)vt.elementAt(iIndex);
				datDetailData[iIndex] = prepareQueryReferenceStatement(cn, ndReference, mapInput);
			}
			return datDetailData;
		} catch (Exception ex) {
			// Entries after the failing one are still null, and closeStatementList skips them.
			closeStatementList(datDetailData);
			throw ex;
		}
	}

	/**
	 * Closes the statement of each entry and those of its nested reference queries, at every level
	 */
	public static void closeStatementList(QueryReferenceSubSQLData[] datDetailData) {
		for (int iIndex = 0; datDetailData != null && iIndex < datDetailData.length; iIndex++) {
			if (datDetailData[iIndex] != null) {
				Database.closeObject(datDetailData[iIndex].stmt);
				closeStatementList(datDetailData[iIndex].datDetailData);
			}
		}
	}

	public static QueryReferenceSubSQLData prepareQueryReferenceStatement(Connection cn, DictionaryNode ndReference, Map mapInput) throws Exception {
		String strTableName = ndReference.getValue();
		if ((strTableName == null) || (strTableName.equals(""))) {
			throw new Exception("Value of 'DetailData." + ndReference.mstrName + "' is empty, can not do query reference");
		}
		// The node's value is the SQL text that the WHERE clause is appended to.
		return createQueryReferenceSubSQLData(cn, strTableName, ndReference.getChildIgnoreCase("Condition"), ndReference.getChildIgnoreCase("DetailData"), mapInput);
	}

	/**
	 * For example, a Condition child ID with no Format and the single parameter "!PARENT_ID" adds
	 * " ID=?", a PARAMETER_MARKER value and the name PARENT_ID, so the query later binds the
	 * parent row's PARENT_ID column.
	 */
	public static QueryReferenceSubSQLData createQueryReferenceSubSQLData(Connection cn, String strTableName, DictionaryNode ndCondition, DictionaryNode ndDetailData, Map mapValue) throws Exception {
		Vector vtName = new Vector();
		String strCondition = "";
		if (ndCondition != null) {
			Vector vtValue = new Vector();
			Vector vtCondition = ndCondition.getChildList();
			StringBuffer strSQL = new StringBuffer();
			for (int iIndex = 0; iIndex < vtCondition.size(); iIndex++) {
				DictionaryNode ndColumn = (DictionaryNode)vtCondition.elementAt(iIndex);
				boolean bFound = false;
				Vector vtValueRow = new Vector();
				Vector vtNameRow = new Vector();
				Vector vtParameter = StringUtil.toStringVector(ndColumn.getValue());
				for (int iParameterIndex = 0; iParameterIndex < vtParameter.size(); iParameterIndex++) {
					String strName = (String)vtParameter.elementAt(iParameterIndex);
					// "!" marks a column taken from the parent row at query time
					if (strName.startsWith("!")) {
						vtValueRow.addElement(PARAMETER_MARKER);
						vtNameRow.addElement(strName.substring(1, strName.length()));
					} else {
						// A missing or empty map value drops this whole column condition rather
						// than failing the query; bFound actually means "skip".
						String strValue = StringUtil.nvl(mapValue.get(strName), "");
						if (strValue.equals("")) {
							bFound = true;
							break;
						}
						vtValueRow.addElement(strValue);
					}
				}
				if (!bFound) {
					String strFormat = ndColumn.getStringIgnoreCase("Format");
					if (strFormat.equals("")) {
						// The default format has one ?, so a column with several parameters needs
						// an explicit Format with a matching number of ?.
						strFormat = ndColumn.mstrName + "=?";
					}
					strSQL.append(' ');
					strSQL.append(strFormat);
					strSQL.append(AND_OPERATOR);
					vtValue.addAll(vtValueRow);
					vtName.addAll(vtNameRow);
				}
			}
			if (strSQL.length() > 0) {
				// Removes the trailing AND_OPERATOR left by the last appended condition.
				strSQL.setLength(strSQL.length() - AND_OPERATOR.length());
			}
			String strFixedCondition = ndCondition.getValue();
			// The ? placeholders and the collected values are passed to replaceAll in the same
			// order they were gathered.
			String strColumnCondition = replaceAll(strSQL.toString(), "?", vtValue);
			if ((strFixedCondition == null) || (strFixedCondition.equals(""))) {
				strCondition = StringUtil.nvl(strColumnCondition, "");
			} else {
				if ((strColumnCondition == null) || (strColumnCondition.equals(""))) {
					strCondition = StringUtil.nvl(strFixedCondition, "");
				} else {
					strCondition = strFixedCondition + " AND " + strColumnCondition;
				}
			}
		}
		if (!strCondition.equals("")) {
			strCondition = " WHERE " + strCondition;
		}
		PreparedStatement stmt = null;
		String strSQL = null;
		try {
			strSQL = strTableName + strCondition;
			stmt = cn.prepareStatement(strSQL);
			QueryReferenceSubSQLData  datReturn = new QueryReferenceSubSQLData();
			datReturn.stmt = stmt;
			datReturn.strPreSQL = strSQL;
			// vtValue here holds the parent column names for the remaining parameters, in
			// placeholder order, and buildValueIndex reads them from it.
			datReturn.vtValue = vtName;
			if (ndDetailData != null) {
				// If nested preparation fails, that list closes itself, and the catch below closes
				// this statement.
				datReturn.datDetailData = prepareQueryReferenceStatementList(cn, ndDetailData, mapValue);
			}
			return datReturn;
		} catch (Exception e) {
			System.out.println(strSQL);
			Database.closeObject(stmt);
			throw e;
		}
	}

	/**
	 * Maps each parameter name, case-insensitively, to a zero-based column position in the parent
	 * query's result, matching the parent row vectors. A name with no matching column throws.
	 */
	public void buildValueIndex(ResultSetMetaData metadata) throws Exception {
		int iColumnCount = metadata.getColumnCount();
		iValueIndex = new int[vtValue.size()];
		for (int iIndex = 0; iIndex < vtValue.size(); iIndex++) {
			String strColumnName = (String)vtValue.elementAt(iIndex);
			boolean bFound = false;
			for (int iColumnIndex = 0; iColumnIndex < iColumnCount; iColumnIndex++) {
				if (strColumnName.equalsIgnoreCase(metadata.getColumnName(iColumnIndex + 1))) {
					bFound = true;
					iValueIndex[iIndex] = iColumnIndex;
					break;
				}
			}
			if (!bFound) {
				throw new Exception("Column '" + strColumnName + "' not found in query result");
			}
		}
	}

	public Vector queryReference(Vector vtParameter) throws Exception {
		// iValueIndex must already be set. Nested entries get it below, but a top-level entry
		// needs buildValueIndex called first. Null parent values are bound as empty strings.
		for (int iIndex = 0; iIndex < iValueIndex.length; iIndex++) {
			stmt.setString(iIndex + 1, StringUtil.nvl(vtParameter.elementAt(iValueIndex[iIndex]), ""));
		}
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			Vector vtReturn = Database.convertToVector(rs);
			if (datDetailData != null) {
				for (int iIndex = 0; iIndex < datDetailData.length; iIndex++) {
					// Indexes are built once, from the first result set's metadata, and reused on
					// later calls.
					if (datDetailData[iIndex].iValueIndex == null) {
						datDetailData[iIndex].buildValueIndex(rs.getMetaData());
					}
				}
			}
			// The result set is closed before running nested queries, so only one is open per
			// level at a time.
			Database.closeObject(rs);
			if (datDetailData != null) {
				for (int iRowIndex = 0; iRowIndex < vtReturn.size(); iRowIndex++) {
					Vector vtRow = (Vector)vtReturn.elementAt(iRowIndex);
					for (int iIndex = 0; iIndex < datDetailData.length; iIndex++) {
						// Each nested result is appended after the row's own columns, so the
						// computed column indexes stay valid.
						vtRow.addElement(datDetailData[iIndex].queryReference(vtRow));
					}
				}
				return vtReturn;
			} else {
				return vtReturn;
			}
		} finally {
			Database.closeObject(rs);
		}
	}
}
