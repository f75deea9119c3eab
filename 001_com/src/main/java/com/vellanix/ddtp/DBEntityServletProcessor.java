package com.vellanix.ddtp;

import bsh.Interpreter;

import com.vellanix.dictionary.Dictionary;
import com.vellanix.dictionary.DictionaryNode;
import com.vellanix.sql.Database;
import com.vellanix.util.AppException;
import com.vellanix.util.Cache;
import com.vellanix.util.CachedObject;
import com.vellanix.util.DateUtil;
import com.vellanix.util.Global;
import com.vellanix.util.LogInterface;
import com.vellanix.util.NumberUtil;
import com.vellanix.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Processes the common database entity manipulation, modification and query.
 * Connection and logging mechanism is automatically implemented.
 * 
 * @see com.vellanix.ddtp.DBServletProcessor
 * @see com.vellanix.util.LogInterface 
 */
public abstract class DBEntityServletProcessor extends DBServletProcessor {

	/**
	 * One static map is shared by every subclass. Each class is told apart by its own file name.
	 */
	private static LinkedHashMap mapCache = new LinkedHashMap();

	/**
	 * primary key value
	 */
	protected String mstrPrimaryKey = null; // Primary key value.
	
	/**
	 * log ID value
	 * 
	 * @see com.vellanix.util.LogInterface 
	 */
	protected String mstrLogID = null;

	public String getConfigBase() {
		// absolute in classpath
		return "resource/";
	}

	public String getKey() {
		// The class name becomes a classpath path. For example, com.vellanix.ddtp.Foo reads
		// "resource/com/vellanix/ddtp/Foo.properties".
		return StringUtil.replaceAll(getClass().getName(), ".", "/");
	}

	public Dictionary getConfig() {
		return Dictionary.getCachedDictionary(getConfigBase() + getKey() + ".properties", mapCache);
	}

	/**
	 * This method evaluates sequence initiation parameters
	 * 
	 * @param ndSequenceInitiation
	 *            A dictionary node with sequence initiation parameters
	 * @throws Exception
	 */
	public void initializeSequenceParameter(DictionaryNode ndSequenceInitiation, String strTableName, String strFieldName) throws Exception {
		DictionaryNode ndSequence;
		// Each child names a request parameter and its value names the sequence. The drawn value
		// is written into the request so later column and key building pick it up.
		Vector vtParameterList = ndSequenceInitiation.getChildList();
		for (int iIndex = 0; iIndex < vtParameterList.size(); iIndex++) {
			ndSequence = (DictionaryNode) vtParameterList.elementAt(iIndex);
			if (ndSequence != null) {
				String strSequenceValue = Database.getSequenceValue(mcnMain, ndSequence.getValue(), strTableName, strFieldName);
				request.setString(ndSequence.mstrName, strSequenceValue);
				// Output "0" keeps the generated value out of the response. Any other value, or a
				// missing one, echoes it.
				if (!ndSequence.getStringIgnoreCase("Output").equals("0"))
					response.setString(ndSequence.mstrName, strSequenceValue);
				// A sequence named mstrPrimaryKey also refreshes the field, so storeParameter
				// returns the generated key.
				if (ndSequence.mstrName.equals("mstrPrimaryKey"))
					mstrPrimaryKey = StringUtil.nvl(request.getString("mstrPrimaryKey"), "");
			}
		}
	}

	/**
	 * Check unique key
	 */
	protected void checkUniqueKey(String strTableName, DictionaryNode ndUniqueKey, String strPrimaryCondition) throws Exception {
		// Each child is one unique key. Its value is the key name reported in the error, and its
		// own children give the columns to compare.
		Vector vtUniqueKey = ndUniqueKey.getChildList();
		for (int iIndex = 0; iIndex < vtUniqueKey.size(); iIndex++) {
			ndUniqueKey = (DictionaryNode) vtUniqueKey.elementAt(iIndex);
			SubSQLData datUniqueKey = SubSQLData.createConditionSubSQLData(ndUniqueKey, request, SubSQLData.AND_OPERATOR, false, false);
			checkUniqueKey(mcnMain, strTableName, datUniqueKey, strPrimaryCondition, ndUniqueKey.getValue());
		}
	}

	/**
	 * Fails with FSS-00011, carrying strKeyName, as soon as any row matches. A non-empty
	 * strPrimaryCondition is wrapped in NOT (...) so the row being updated does not collide with
	 * itself. For example, "CODE = ?" and "ID = 5" give "WHERE CODE = ? AND NOT (ID = 5)". With
	 * neither condition there is no WHERE, and any row in the table counts as a duplicate.
	 */
	private static void checkUniqueKey(Connection cn, String strTableName, SubSQLData datUniqueKey, String strPrimaryCondition, String strKeyName) throws Exception {
		StringBuffer strCondition = new StringBuffer();
		if (datUniqueKey.strPreSQL != null && !datUniqueKey.strPreSQL.equals("")) {
			strCondition.append(datUniqueKey.strPreSQL);
		}
		if (strPrimaryCondition != null && !strPrimaryCondition.equals("")) {
			if (strCondition.length() > 0) {
				strCondition.append(" AND NOT ");
			} else {
				strCondition.append(" NOT ");
			}
			strCondition.append('(');
			strCondition.append(strPrimaryCondition);
			strCondition.append(')');
		}
		StringBuffer strSQL = new StringBuffer();
		strSQL.append("SELECT 1 FROM ");
		strSQL.append(strTableName);
		if (strCondition.length() > 0) {
			strSQL.append(SubSQLData.WHERE_KEYWORD);
			strSQL.append(strCondition);
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = cn.prepareStatement(strSQL.toString());
			for (int iIndex = 0; iIndex < datUniqueKey.vtValue.size(); iIndex++) {
				stmt.setString(iIndex + 1, (String) datUniqueKey.vtValue.elementAt(iIndex));
			}
			rs = stmt.executeQuery();
			if (rs.next()) {
				throw new AppException("FSS-00011", "", strKeyName);
			}
			return;
		} catch (SQLException e) {
			System.out.println(strSQL);
			throw e;
		} finally {
			Database.closeObject(rs);
			Database.closeObject(stmt);
		}
	}

	/**
	 * Insert reference
	 */
	public static void insertDetailData(Connection cn, LogInterface log, String strLogID, DictionaryNode ndDetailData, Map mapInput) throws Exception {
		DictionaryNode ndReference;
		Vector vt = ndDetailData.getChildList();
		for (int iIndex = 0; iIndex < vt.size(); iIndex++) {
			ndReference = (DictionaryNode) vt.elementAt(iIndex);
			// A child named Nolog is a flag, not a reference table. An absent or empty input entry
			// means there is nothing to insert for that reference.
			if (ndReference.mstrName.equalsIgnoreCase("Nolog"))
				continue;
			Object objData = mapInput.get(ndReference.getValue());
			if (objData == null || objData.equals(""))
				continue;
			if (ndReference.getChildIgnoreCase("Nolog") == null) {
				insertReference(cn, log, strLogID, ndReference, mapInput, objData);
			} else {
				insertReference(cn, null, strLogID, ndReference, mapInput, objData);
			}
		}
	}

	/**
	 * objData must be a Vector of row Vectors. The ForeignKey values must be present because they
	 * also form the log condition.
	 */
	public static void insertReference(Connection cn, LogInterface log, String strLogID, DictionaryNode ndReference, Map mapInput, Object objData) throws Exception {
		if (!(objData instanceof Vector)) {
			throw new Exception("Parameter to insert reference should be a vector, at " + ndReference.getTrace());
		}
		Vector vtData = (Vector) objData;
		DictionaryNode ndForeignKey = ndReference.getChildIgnoreCase("ForeignKey");
		if (ndForeignKey == null) {
			throw new Exception("Node 'Reference." + ndReference.mstrName + ".ForeignKey' should be present under node Reference to insert reference, at " + ndReference.getTrace());
		}
		String strLogCondition = SubSQLData.createConditionClause(ndForeignKey, mapInput, SubSQLData.AND_OPERATOR);
		if (strLogCondition == null || strLogCondition.equals("")) {
			throw new Exception("Parameter value for 'Reference." + ndReference.mstrName + ".ForeignKey' is not present, can not do insert, at " + ndForeignKey.getTrace());
		}
		DictionaryNode ndColumn = ndReference.getChildIgnoreCase("Column");
		if (ndColumn == null) {
			throw new Exception("Node 'Reference." + ndReference.mstrName + ".Column' should be present under node Reference to insert reference, at " + ndReference.getTrace());
		}
		Vector vtNumericName = new Vector();
		SubSQLData datForeignKey = SubSQLData.createInsertSubSQLData(ndForeignKey, mapInput, vtNumericName);
		// Placeholders are first filled from the node's own values. Any quoted '?' left over is
		// turned back into a bare placeholder, and those are bound per input row from iColumnMap.
		datForeignKey.strPstSQL = SubSQLData.replaceAll(datForeignKey.strPstSQL, "?", datForeignKey.vtValue);
		datForeignKey.strPstSQL = StringUtil.replaceAll(datForeignKey.strPstSQL, "'?'", "?");
		SubSQLData datColumn = SubSQLData.createInsertSubSQLData(ndColumn, mapInput, vtNumericName);
		datColumn.strPstSQL = SubSQLData.replaceAll(datColumn.strPstSQL, "?", datColumn.vtValue);
		datColumn.strPstSQL = StringUtil.replaceAll(datColumn.strPstSQL, "'?'", "?");
		// vtNumericName is filled by both createInsertSubSQLData calls, and the i-th name is the
		// index into each input row for placeholder i+1. Every input row must therefore be a
		// Vector at least as long as the largest index plus one.
		int[] iColumnMap = new int[vtNumericName.size()];
		for (int iIndex = 0; iIndex < iColumnMap.length; iIndex++) {
			iColumnMap[iIndex] = Integer.parseInt((String) vtNumericName.elementAt(iIndex));
		}
		PreparedStatement stmt = null;
		String strSQL = null;
		try {
			strSQL = new StringBuilder("INSERT INTO ").append(ndReference.mstrName).append(" (").append(datColumn.strPreSQL).append(",").append(datForeignKey.strPreSQL).append(") VALUES (").append(datColumn.strPstSQL).append(",").append(datForeignKey.strPstSQL).append(")").toString();
			stmt = cn.prepareStatement(strSQL);
			for (int iIndex = 0; iIndex < vtData.size(); iIndex++) {
				Vector vtRow = (Vector) vtData.elementAt(iIndex);
				for (int iParameterIndex = 0; iParameterIndex < iColumnMap.length; iParameterIndex++) {
					stmt.setString(iParameterIndex + 1, StringUtil.nvl(vtRow.elementAt(iColumnMap[iParameterIndex]), ""));
				}
				stmt.executeUpdate();
			}
			stmt.close();
			// One log entry is written per reference table after all its rows are inserted. It
			// uses the foreign key condition, not one entry per row.
			if (log != null) {
				log.logAfterInsert(strLogID, ndReference.mstrName, strLogCondition);
			}
		} catch (SQLException e) {
			System.out.println(strSQL);
			throw e;
		} finally {
			Database.closeObject(stmt);
		}
	}

	/**
	 * Delete reference
	 */
	public static void deleteDetailData(Connection cn, LogInterface log, String strLogID, DictionaryNode ndDetailData, Map mapInput) throws Exception {
		DictionaryNode ndReference;
		Vector vt = ndDetailData.getChildList();
		for (int iIndex = 0; iIndex < vt.size(); iIndex++) {
			ndReference = (DictionaryNode) vt.elementAt(iIndex);
			if (ndReference.mstrName.equalsIgnoreCase("Nolog"))
				continue;
			// Unlike insert and update, delete does not look at the input data and always removes
			// the matching rows.
			if (ndReference.getChildIgnoreCase("Nolog") == null) {
				deleteReference(cn, log, strLogID, ndReference, mapInput);
			} else {
				deleteReference(cn, null, strLogID, ndReference, mapInput);
			}
		}
	}

	public static void deleteReference(Connection cn, LogInterface log, String strLogID, DictionaryNode ndReference, Map mapInput) throws Exception {
		DictionaryNode ndForeignKey = ndReference.getChildIgnoreCase("ForeignKey");
		if (ndForeignKey == null) {
			throw new Exception("Node 'Reference." + ndReference.mstrName + ".ForeignKey' should be present under node Reference to delete reference, at " + ndReference.getTrace());
		}
		String strLogCondition = SubSQLData.createConditionClause(ndForeignKey, mapInput, SubSQLData.AND_OPERATOR);
		if (strLogCondition == null || strLogCondition.equals("")) {
			throw new Exception("Parameter value for 'Reference." + ndReference.mstrName + ".ForeignKey' is not present, can not do delete, at " + ndForeignKey.getTrace());
		}
		Statement stmt = null;
		String strSQL = null;
		try {
			// The delete is logged before the rows are removed.
			if (log != null) {
				log.logBeforeDelete(strLogID, ndReference.mstrName, strLogCondition);
			}
			strSQL = new StringBuilder("DELETE ").append(ndReference.mstrName).append(SubSQLData.WHERE_KEYWORD).append(strLogCondition).toString();
			stmt = cn.createStatement();
			stmt.executeUpdate(strSQL);
			stmt.close();
		} catch (SQLException e) {
			System.out.println(strSQL);
			throw e;
		} finally {
			Database.closeObject(stmt);
		}
	}

	/**
	 * Fetch reference
	 */
	public static void fetchDetailData(Connection cn, DictionaryNode ndDetailData, Map mapInput, Map mapOutput) throws Exception {
		DictionaryNode ndReference;
		Vector vt = ndDetailData.getChildList();
		for (int iIndex = 0; iIndex < vt.size(); iIndex++) {
			ndReference = (DictionaryNode) vt.elementAt(iIndex);
			if (ndReference.mstrName.equalsIgnoreCase("Nolog"))
				continue;
			mapOutput.put(ndReference.getValue(), fetchReference(cn, ndReference, mapInput));
		}
	}

	/**
	 * The ForeignKey condition is bound as parameters, and null values are bound as empty strings.
	 */
	public static Vector fetchReference(Connection cn, DictionaryNode ndReference, Map mapInput) throws Exception {
		DictionaryNode nd;
		DictionaryNode ndForeignKey = ndReference.getChildIgnoreCase("ForeignKey");
		if (ndForeignKey == null) {
			throw new Exception("Node 'Reference." + ndReference.mstrName + ".ForeignKey' should be present under node Reference to fetch reference, at " + ndReference.getTrace());
		}
		DictionaryNode ndColumn = ndReference.getChildIgnoreCase("Column");
		if (ndColumn == null) {
			throw new Exception("Node 'Reference." + ndReference.mstrName + ".Column' should be present under node Reference to fetch reference, at " + ndReference.getTrace());
		}
		SubSQLData datForeignKey = SubSQLData.createConditionSubSQLData(ndForeignKey, mapInput, SubSQLData.AND_OPERATOR);
		Vector vtColumn = ndColumn.getChildList();
		int[] iMap = new int[vtColumn.size()];
		int iRowSize = 0;
		for (int iIndex = 0; iIndex < vtColumn.size(); iIndex++) {
			nd = (DictionaryNode) vtColumn.elementAt(iIndex);
			if (!NumberUtil.isNumber(nd.getValue())) {
				throw new Exception("Value for 'Reference." + ndReference.mstrName + ".Column.xx' should be a number, at " + nd.getTrace());
			}
			iMap[iIndex] = Integer.parseInt(nd.getValue());
			if (iRowSize <= iMap[iIndex])
				iRowSize = iMap[iIndex] + 1;
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String strSQL = null;
		try {
			strSQL = new StringBuilder("SELECT ").append(StringUtil.join(ndColumn.getChildNameList(), ",")).append(" FROM ").append(ndReference.mstrName).append(SubSQLData.WHERE_KEYWORD).append(datForeignKey.strPreSQL).toString();
			stmt = cn.prepareStatement(strSQL);
			for (int iIndex = 0; iIndex < datForeignKey.vtValue.size(); iIndex++) {
				stmt.setString(iIndex + 1, StringUtil.nvl(datForeignKey.vtValue.elementAt(iIndex), ""));
			}
			rs = stmt.executeQuery();
			Vector vtData = Database.convertToVector(rs);
			stmt.close();
			for (int iIndex = 0; iIndex < vtData.size(); iIndex++) {
				Vector vtRow = (Vector) vtData.elementAt(iIndex);
				Vector vtMap = new Vector();
				vtMap.setSize(iRowSize);
				for (int iMapIndex = 0; iMapIndex < iMap.length; iMapIndex++) {
					// Each fetched column is moved to the row position given by its Column child
					// value, and positions not named stay null. For example, Column values 2 and 0
					// give iRowSize 3, and the fetched row [a, b] becomes [b, null, a].
					vtMap.setElementAt(vtRow.elementAt(iMapIndex), iMap[iMapIndex]);
				}
				vtData.setElementAt(vtMap, iIndex);
			}
			return vtData;
		} catch (SQLException e) {
			System.out.println(strSQL);
			throw e;
		} finally {
			Database.closeObject(stmt);
		}
	}

	/**
	 * Update reference
	 */
	public static void updateDetailData(Connection cn, LogInterface log, String strLogID, DictionaryNode ndDetailData, Map mapInput) throws Exception {
		DictionaryNode ndReference;
		Vector vt = ndDetailData.getChildList();
		for (int iIndex = 0; iIndex < vt.size(); iIndex++) {
			ndReference = (DictionaryNode) vt.elementAt(iIndex);
			if (ndReference.mstrName.equalsIgnoreCase("Nolog"))
				continue;
			Object objData = mapInput.get(ndReference.getValue());
			if (objData == null || objData.equals(""))
				continue;
			// Details are replaced wholesale: every row matching the foreign key is deleted, then
			// the input rows are inserted. A reference with no input data is skipped, so its
			// stored rows are kept.
			if (ndReference.getChildIgnoreCase("Nolog") == null) {
				deleteReference(cn, log, strLogID, ndReference, mapInput);
				insertReference(cn, log, strLogID, ndReference, mapInput, objData);
			} else {
				deleteReference(cn, null, strLogID, ndReference, mapInput);
				insertReference(cn, null, strLogID, ndReference, mapInput, objData);
			}
		}
	}

	/**
	 * Called from insert()
	 */
	protected void onInsert() throws Exception {
		int iIndex;
		DictionaryNode nd, ndColumn, ndDetailData;
		DictionaryNode ndValidation, ndPrimaryKey, ndUniqueKey, ndSequenceList;
		nd = getConfig().getChildIgnoreCase("Insert");
		if (nd == null) {
			throw new Exception("Node 'Insert' not specified in configuration file, can not do insert");
		}
		Vector vt = nd.getChildList();
		if (vt == null || vt.size() == 0) {
			throw new Exception("Node 'Insert' does not has any child, can not do insert, at " + nd.getTrace());
		}
		// Each child of Insert is one table. They run in order within one transaction, so a
		// failure in a later table leaves the earlier inserts uncommitted.
		for (iIndex = 0; iIndex < vt.size(); iIndex++) { // one insert per
															// table per
															// node
			nd = (DictionaryNode) vt.elementAt(iIndex);
			ndColumn = nd.getChildIgnoreCase("Column");
			if (ndColumn == null) {
				throw new Exception("Node 'Insert." + nd.mstrName + ".Column' not specified in configuration file, can not do insert, at " + nd.getTrace());
			}
			String strTableName = nd.getStringIgnoreCase("TableName");
			if (strTableName == null || strTableName.equals("")) {
				throw new Exception("Node 'Insert." + nd.mstrName + ".TableName' not specified in configuration file, can not do insert, at " + nd.getTrace());
			}
			strTableName = correct(strTableName, nd.getChild("TableName.Correction"), request);
			ndValidation = nd.getChildIgnoreCase("Validation.Parameter");
			if (ndValidation != null)
				validateParameterList(ndValidation, request);
			ndUniqueKey = nd.getChildIgnoreCase("Validation.Unique");
			if (ndUniqueKey != null)
				checkUniqueKey(strTableName, ndUniqueKey, null);
			ndSequenceList = nd.getChildIgnoreCase("SequenceInitiation");
			if (ndSequenceList != null) {
				ndPrimaryKey = nd.getChildIgnoreCase("PrimaryKey");
				String strFieldName = null;
				if (ndPrimaryKey != null) {
					Vector vtPrimaryKey = ndPrimaryKey.getChildList();
					// The field name is passed only when the primary key has exactly one column.
					// With a composite key it stays null.
					if (vtPrimaryKey.size() == 1) {
						strFieldName = ((DictionaryNode) vtPrimaryKey.elementAt(0)).mstrName;
					}
				}
				// Sequences must be drawn before the primary key condition and the column lists
				// below are built, because both read the generated values from the request.
				initializeSequenceParameter(ndSequenceList, strTableName, strFieldName);
			}
			ndPrimaryKey = nd.getChildIgnoreCase("PrimaryKey");
			String strLogCondition = null;
			if (ndPrimaryKey != null) {
				strLogCondition = SubSQLData.createConditionClause(ndPrimaryKey, request, SubSQLData.AND_OPERATOR);
				if (strLogCondition == null || strLogCondition.equals("")) {
					throw new Exception("Parameter value for 'PrimaryKey' is not present, can not do insert, at " + ndPrimaryKey.getTrace());
				}
			}

			// Build the column list, primary key columns appended.
			SubSQLData datColumn = SubSQLData.createInsertSubSQLData(ndColumn, request, null);
			// An insert with no column values is refused even if primary key values exist.
			if (datColumn.strPreSQL.equals(""))
				throw new Exception("Nothing to insert, at " + ndColumn.getTrace());
			SubSQLData datPrimaryColumn = SubSQLData.createInsertSubSQLData(ndPrimaryKey, request, null);
			// Primary key columns go after the ordinary columns, and their values are appended in
			// the same order so the placeholders stay aligned.
			if (!datPrimaryColumn.strPreSQL.equals("")) {
				datColumn.strPreSQL = datColumn.strPreSQL + "," + datPrimaryColumn.strPreSQL;
				datColumn.strPstSQL = datColumn.strPstSQL + "," + datPrimaryColumn.strPstSQL;
				datColumn.vtValue.addAll(datPrimaryColumn.vtValue);
			}

			// Insert the whole record.
			boolean bLogging = (nd.getChildIgnoreCase("Nolog") == null);
			if (bLogging) {
				insertData(mcnMain, log, mstrLogID, strTableName, strLogCondition, datColumn);
			} else {
				insertData(mcnMain, null, mstrLogID, strTableName, strLogCondition, datColumn);
			}

			// Insert the detail data.
			ndDetailData = nd.getChildIgnoreCase("Reference");
			if (ndDetailData != null) {
				// Detail logging needs both the table node and the Reference node to be free of
				// Nolog. Nolog on the table silences its details as well.
				if (bLogging && (ndDetailData.getChildIgnoreCase("Nolog") == null)) {
					insertDetailData(mcnMain, log, mstrLogID, ndDetailData, request);
				} else {
					insertDetailData(mcnMain, null, mstrLogID, ndDetailData, request);
				}
			}

			// Execute the modification script
			DictionaryNode ndModification = nd.getChildIgnoreCase("Modification");
			if (ndModification != null) {
				Interpreter interpreter = createModificationInterpreter(request, response, getConfig(), nd, mcnMain);
				interpreter.eval(ndModification.getValue());
			}
		}
	}

	public static void insertData(Connection cn, LogInterface log, String strLogID, String strTableName, String strLogCondition, SubSQLData datColumn) throws Exception {
		PreparedStatement stmt = null;
		String strSQL = null;
		try {
			strSQL = new StringBuilder("INSERT INTO ").append(strTableName).append(" (").append(datColumn.strPreSQL).append(") VALUES (").append(datColumn.strPstSQL).append(")").toString();
			stmt = cn.prepareStatement(strSQL);
			for (int iIndex = 0; iIndex < datColumn.vtValue.size(); iIndex++) {
				stmt.setString(iIndex + 1, StringUtil.nvl(datColumn.vtValue.elementAt(iIndex), ""));
			}
			stmt.executeUpdate();
			stmt.close();
			if (log != null) {
				log.logAfterInsert(strLogID, strTableName, strLogCondition);
			}
		} catch (SQLException e) {
			System.out.println(strSQL);
			throw e;
		} finally {
			Database.closeObject(stmt);
		}
	}

	/**
	 * Called from update()
	 */
	protected void onUpdate() throws Exception {
		int iIndex;
		DictionaryNode nd, ndColumn, ndDetailData;
		DictionaryNode ndValidation, ndPrimaryKey, ndUniqueKey, ndSequenceList;
		nd = getConfig().getChildIgnoreCase("Update");
		if (nd == null) {
			throw new Exception("Node 'Update' not specified in configuration file, can not do update");
		}
		Vector vt = nd.getChildList();
		if (vt == null || vt.size() == 0) {
			throw new Exception("Node 'Update' does not has any child, can not do update, at " + nd.getTrace());
		}
		for (iIndex = 0; iIndex < vt.size(); iIndex++) { // one update per
															// table per
															// node
			nd = (DictionaryNode) vt.elementAt(iIndex);
			ndColumn = nd.getChildIgnoreCase("Column");
			if (ndColumn == null) {
				throw new Exception("Node 'Update." + nd.mstrName + ".Column' not specified in configuration file, can not do update, at " + nd.getTrace());
			}
			ndPrimaryKey = nd.getChildIgnoreCase("PrimaryKey");
			if (ndPrimaryKey == null) {
				throw new Exception("Node 'Update." + nd.mstrName + ".PrimaryKey' not specified in configuration file, can not do update, at " + nd.getTrace());
			}
			String strTableName = nd.getStringIgnoreCase("TableName");
			if (strTableName == null || strTableName.equals("")) {
				throw new Exception("Node 'Update." + nd.mstrName + ".TableName' not specified in configuration file, can not do update, at " + nd.getTrace());
			}
			strTableName = correct(strTableName, nd.getChild("TableName.Correction"), request);
			String strLogCondition = SubSQLData.createConditionClause(ndPrimaryKey, request, SubSQLData.AND_OPERATOR);
			if (strLogCondition == null || strLogCondition.equals("")) {
				throw new Exception("Parameter value for 'Update." + nd.mstrName + ".PrimaryKey' is not present, can not do update, at " + ndPrimaryKey.getTrace());
			}
			ndValidation = nd.getChildIgnoreCase("Validation.Parameter");
			if (ndValidation != null)
				validateParameterList(ndValidation, request);
			// CurrentData checks the stored row as it is before this update changes it.
			ndValidation = nd.getChildIgnoreCase("Validation.CurrentData");
			if (ndValidation != null)
				validateCurrentDataList(ndValidation, request, strTableName, strLogCondition);
			ndUniqueKey = nd.getChildIgnoreCase("Validation.Unique");
			if (ndUniqueKey != null)
				checkUniqueKey(strTableName, ndUniqueKey, strLogCondition);
			ndSequenceList = nd.getChildIgnoreCase("SequenceInitiation");
			if (ndSequenceList != null) {
				String strFieldName = null;
				if (ndPrimaryKey != null) {
					Vector vtPrimaryKey = ndPrimaryKey.getChildList();
					if (vtPrimaryKey.size() == 1) {
						strFieldName = ((DictionaryNode) vtPrimaryKey.elementAt(0)).mstrName;
					}
				}
				initializeSequenceParameter(ndSequenceList, strTableName, strFieldName);
			}

			// Update the whole record.
			boolean bLogging = (nd.getChildIgnoreCase("Nolog") == null);
			SubSQLData datColumn = SubSQLData.createUpdateSubSQLData(ndColumn, request, null);
			// An empty column list skips the header UPDATE, but detail replacement and the script
			// still run.
			if (!datColumn.strPreSQL.equals("")) {
				if (bLogging) {
					updateData(mcnMain, log, mstrLogID, strTableName, strLogCondition, datColumn);
				} else {
					updateData(mcnMain, null, mstrLogID, strTableName, strLogCondition, datColumn);
				}
			}

			// Update the detail data.
			ndDetailData = nd.getChildIgnoreCase("Reference");
			if (ndDetailData != null) {
				if (bLogging && (ndDetailData.getChildIgnoreCase("Nolog") == null)) {
					updateDetailData(mcnMain, log, mstrLogID, ndDetailData, request);
				} else {
					updateDetailData(mcnMain, null, mstrLogID, ndDetailData, request);
				}
			}

			// Execute the modification script.
			DictionaryNode ndModification = nd.getChildIgnoreCase("Modification");
			if (ndModification != null) {
				Interpreter interpreter = createModificationInterpreter(request, response, getConfig(), nd, mcnMain);
				interpreter.eval(ndModification.getValue());
			}
		}
	}

	public static void updateData(Connection cn, LogInterface log, String strLogID, String strTableName, String strLogCondition, SubSQLData datColumn) throws Exception {
		PreparedStatement stmt = null;
		String strSQL = null;
		try {
			strSQL = new StringBuilder("UPDATE ").append(strTableName).append(" SET ").append(datColumn.strPreSQL).append(SubSQLData.WHERE_KEYWORD).append(strLogCondition).toString();
			Vector vtChangeID = null;
			if (log != null) {
				// The before-update log returns change IDs, and logAfterUpdate needs the same IDs
				// to finish the entry after the statement runs.
				vtChangeID = log.logBeforeUpdate(strLogID, strTableName, strLogCondition);
			}
			stmt = cn.prepareStatement(strSQL);
			for (int iIndex = 0; iIndex < datColumn.vtValue.size(); iIndex++) {
				stmt.setString(iIndex + 1, StringUtil.nvl(datColumn.vtValue.elementAt(iIndex), ""));
			}
			stmt.executeUpdate();
			stmt.close();
			if (log != null) {
				log.logAfterUpdate(vtChangeID);
			}
		} catch (SQLException e) {
			System.out.println(strSQL);
			throw e;
		} finally {
			Database.closeObject(stmt);
		}
	}

	/**
	 * Called from delete()
	 */
	protected void onDelete() throws Exception {
		int iIndex;
		DictionaryNode nd, ndDetailData;
		DictionaryNode ndValidation, ndPrimaryKey;
		nd = getConfig().getChildIgnoreCase("Delete");
		if (nd == null) {
			throw new Exception("Node 'Delete' not specified in configuration file, can not do delete");
		}
		Vector vt = nd.getChildList();
		if (vt == null || vt.size() == 0) {
			throw new Exception("Node 'Delete' does not has any child, can not do delete, at " + nd.getTrace());
		}
		for (iIndex = 0; iIndex < vt.size(); iIndex++) { // one delete per
															// table per
															// node
			nd = (DictionaryNode) vt.elementAt(iIndex);
			ndPrimaryKey = nd.getChildIgnoreCase("PrimaryKey");
			if (ndPrimaryKey == null) {
				throw new Exception("Node 'Delete." + nd.mstrName + ".PrimaryKey' not specified in configuration file, can not do delete, at " + nd.getTrace());
			}
			String strTableName = nd.getStringIgnoreCase("TableName");
			if (strTableName == null || strTableName.equals("")) {
				throw new Exception("Node 'Delete." + nd.mstrName + ".TableName' not specified in configuration file, can not do delete, at " + nd.getTrace());
			}
			strTableName = correct(strTableName, nd.getChild("TableName.Correction"), request);
			String strLogCondition = SubSQLData.createConditionClause(ndPrimaryKey, request, SubSQLData.AND_OPERATOR);
			if (strLogCondition == null || strLogCondition.equals("")) {
				throw new Exception("Parameter value for 'Delete." + nd.mstrName + ".PrimaryKey' is not present, can not do delete, at " + ndPrimaryKey.getTrace());
			}
			ndValidation = nd.getChildIgnoreCase("Validation.Parameter");
			if (ndValidation != null)
				validateParameterList(ndValidation, request);
			ndValidation = nd.getChildIgnoreCase("Validation.CurrentData");
			if (ndValidation != null)
				validateCurrentDataList(ndValidation, request, strTableName, strLogCondition);

			boolean bLogging = (nd.getChildIgnoreCase("Nolog") == null);

			// Delete the detail data.
			ndDetailData = nd.getChildIgnoreCase("Reference");
			if (ndDetailData != null) {
				if (bLogging && (ndDetailData.getChildIgnoreCase("Nolog") == null)) {
					deleteDetailData(mcnMain, log, mstrLogID, ndDetailData, request);
				} else {
					deleteDetailData(mcnMain, null, mstrLogID, ndDetailData, request);
				}
			}

			// Delete the header.
			if (bLogging) {
				deleteData(mcnMain, log, mstrLogID, strTableName, strLogCondition);
			} else {
				deleteData(mcnMain, null, mstrLogID, strTableName, strLogCondition);
			}

			// Execute the modification script.
			DictionaryNode ndModification = nd.getChildIgnoreCase("Modification");
			if (ndModification != null) {
				Interpreter interpreter = createModificationInterpreter(request, response, getConfig(), nd, mcnMain);
				interpreter.eval(ndModification.getValue());
			}
		}
	}

	public static void deleteData(Connection cn, LogInterface log, String strLogID, String strTableName, String strLogCondition) throws Exception {
		PreparedStatement stmt = null;
		String strSQL = null;
		try {
			if (log != null) {
				log.logBeforeDelete(strLogID, strTableName, strLogCondition);
			}
			strSQL = new StringBuilder("DELETE ").append(strTableName).append(SubSQLData.WHERE_KEYWORD).append(strLogCondition).toString();
			stmt = cn.prepareStatement(strSQL);
			stmt.executeUpdate();
			stmt.close();
		} catch (SQLException e) {
			System.out.println(strSQL);
			throw e;
		} finally {
			Database.closeObject(stmt);
		}
	}

	/**
	 * Called from fetch()
	 */
	protected void onFetch() throws Exception {
		int iIndex;
		DictionaryNode nd, ndColumn, ndDetailData;
		DictionaryNode ndValidation, ndPrimaryKey;
		nd = getConfig().getChildIgnoreCase("Fetch");
		if (nd == null) {
			throw new Exception("Node 'Fetch' not specified in configuration file, can not do fetch");
		}
		Vector vt = nd.getChildList();
		if (vt == null || vt.size() == 0) {
			throw new Exception("Node 'Fetch' does not has any child, can not do fetch, at " + nd.getTrace());
		}
		for (iIndex = 0; iIndex < vt.size(); iIndex++) { // one fetch per
															// table per
															// node
			nd = (DictionaryNode) vt.elementAt(iIndex);
			ndColumn = nd.getChildIgnoreCase("Column");
			if (ndColumn == null) {
				throw new Exception("Node 'Fetch." + nd.mstrName + ".Column' not specified in configuration file, can not do fetch, at " + nd.getTrace());
			}
			ndPrimaryKey = nd.getChildIgnoreCase("PrimaryKey");
			if (ndPrimaryKey == null) {
				throw new Exception("Node 'Fetch." + nd.mstrName + ".PrimaryKey' not specified in configuration file, can not do fetch, at " + nd.getTrace());
			}
			String strTableName = nd.getStringIgnoreCase("TableName");
			if (strTableName == null || strTableName.equals("")) {
				throw new Exception("Node 'Fetch." + nd.mstrName + ".TableName' not specified in configuration file, can not do fetch, at " + nd.getTrace());
			}
			strTableName = correct(strTableName, nd.getChild("TableName.Correction"), request);
			String strLogCondition = SubSQLData.createConditionClause(ndPrimaryKey, request, SubSQLData.AND_OPERATOR);
			if (strLogCondition == null || strLogCondition.equals("")) {
				throw new Exception("Parameter value for 'Fetch." + nd.mstrName + ".PrimaryKey' is not present, can not do fetch, at " + ndPrimaryKey.getTrace());
			}
			ndValidation = nd.getChildIgnoreCase("Validation.Parameter");
			if (ndValidation != null)
				validateParameterList(ndValidation, request);

			// Fetch the record.
			fetchData(mcnMain, strTableName, strLogCondition, ndColumn, response);

			// Fetch the detail data.
			ndDetailData = nd.getChildIgnoreCase("Reference");
			if (ndDetailData != null) {
				fetchDetailData(mcnMain, ndDetailData, request, response);
			}

			// Execute the modification script.
			DictionaryNode ndModification = nd.getChildIgnoreCase("Modification");
			if (ndModification != null) {
				Interpreter interpreter = createModificationInterpreter(request, response, getConfig(), nd, mcnMain);
				interpreter.eval(ndModification.getValue());
			}
		}
	}

	public static void fetchData(Connection cn, String strTableName, String strLogCondition, DictionaryNode ndColumn, Map mapOutput) throws Exception {
		PreparedStatement stmt = null;
		String strSQL = null;
		try {
			Vector vtColumnName = ndColumn.getChildNameList();
			Vector vtColumnMap = ndColumn.getChildValueList();
			strSQL = new StringBuilder("SELECT ").append(StringUtil.join(vtColumnName, ",")).append(" FROM ").append(strTableName).append(SubSQLData.WHERE_KEYWORD).append(strLogCondition).toString();
			Vector vt = Database.executeQuery(cn, strSQL);
			// Exactly one row must match. Each selected column, named by a child name, is written
			// to the output under that child's value.
			if (vt.size() <= 0) {
				throw new Exception("No data found for fetch, at " + ndColumn.getTrace());
			} else if (vt.size() > 1) {
				throw new Exception("More than one row data found, can not fetch, at " + ndColumn.getTrace());
			}
			vt = (Vector) vt.elementAt(0);
			for (int iIndex = 0; iIndex < vtColumnName.size(); iIndex++) {
				mapOutput.put((String) vtColumnMap.elementAt(iIndex), (String) vt.elementAt(iIndex));
			}
		} catch (SQLException e) {
			System.out.println(strSQL);
			throw e;
		} finally {
			Database.closeObject(stmt);
		}
	}

	/**
	 * Called from method queryData()
	 */
	protected static String buildReferenceCondition(DictionaryNode ndReferenceCondition, Map mapInput) throws Exception {
		DictionaryNode ndCondition = ndReferenceCondition.getChildIgnoreCase("Condition");
		if (ndCondition == null) {
			throw new Exception("Node 'ReferenceCondition." + ndReferenceCondition.mstrName + ".Condition' not specified, at " + ndReferenceCondition.getTrace());
		}
		// The node value names the request entry holding the rows to match.
		String strControlName = ndReferenceCondition.getValue();
		if (strControlName == null || strControlName.equals("")) {
			throw new Exception("Value of node 'ReferenceCondition." + ndReferenceCondition.mstrName + ".Condition' is empty, at " + ndReferenceCondition.getTrace());
		}
		Vector vtNumericName = new Vector();
		String strCondition2 = SubSQLData.createConditionClause(ndCondition, mapInput, SubSQLData.AND_OPERATOR, vtNumericName);
		if (strCondition2.length() <= 0) {
			throw new Exception("Can not build where clause from node 'ReferenceCondition." + ndReferenceCondition.mstrName + ".Condition', at " + ndCondition.getTrace());
		}
		String strCondition1 = ndCondition.getValue();
		StringBuffer strCondition = new StringBuffer(SubSQLData.WHERE_KEYWORD);
		if (strCondition1 == null || strCondition1.equals("")) {
			strCondition.append(strCondition2);
		} else {
			if (strCondition2 == null || strCondition2.equals("")) {
				strCondition.append(strCondition1);
			} else {
				strCondition.append(strCondition1);
				strCondition.append(SubSQLData.AND_OPERATOR);
				strCondition.append(strCondition2);
			}
		}
		String strOpen = new StringBuilder(" AND EXISTS (SELECT * FROM ").append(ndReferenceCondition.mstrName).toString();
		String strClose = ")";
		int[] iColumnMap = new int[vtNumericName.size()];
		for (int iIndex = 0; iIndex < iColumnMap.length; iIndex++) {
			iColumnMap[iIndex] = Integer.parseInt((String) vtNumericName.elementAt(iIndex));
		}
		StringBuffer strReturn = new StringBuffer();
		Object objValue = mapInput.get(strControlName);
		if (objValue != null && objValue instanceof Vector) {
			Vector vtValue = (Vector) objValue;
			for (int iIndex = 0; iIndex < vtValue.size(); iIndex++) {
				Vector vtValueRow = (Vector) vtValue.elementAt(iIndex);
				Vector vtRow = new Vector();
				for (int iColumnIndex = 0; iColumnIndex < iColumnMap.length; iColumnIndex++) {
					vtRow.addElement(vtValueRow.elementAt(iColumnMap[iColumnIndex]));
				}
				String strBody = SubSQLData.replaceAll(strCondition.toString(), "?", vtRow);
				strReturn.append(strOpen);
				strReturn.append(strBody);
				strReturn.append(strClose);
			}
		}
		return strReturn.toString();
	}

	/**
	 * Called from query()
	 */
	protected Vector onQuery() throws Exception {
		DictionaryNode nd = getConfig().getChildIgnoreCase("Query");
		if (nd == null) {
			throw new Exception("Node 'Query' not specified in configuration file, can not do query");
		}
		String strTableName = nd.getValue();
		if (strTableName == null || strTableName.equals("")) {
			throw new Exception("Value of node 'Query' is empty, can not do query, at " + nd.getTrace());
		}
		DictionaryNode ndValidation = nd.getChildIgnoreCase("Validation.Parameter");
		if (ndValidation != null)
			validateParameterList(ndValidation, request);

		// Query the data.
		return queryData(mcnMain, getConfig(), nd, request, response);
	}

	/**
	 * Correction method
	 */
	public String correct(String strSource, DictionaryNode ndCorrection, Map mapInput) throws Exception {
		if (ndCorrection != null) {
			String strName, strValue;
			Vector vtCorrection = ndCorrection.getChildList();
			for (int iIndex = 0; iIndex < vtCorrection.size(); iIndex++) {
				ndCorrection = (DictionaryNode) vtCorrection.elementAt(iIndex);
				strName = ndCorrection.mstrName;
				strValue = ndCorrection.getValue();
				// Each child's name is the text to replace in strSource, and its value is the
				// request key supplying the replacement. A missing request value replaces with an
				// empty string. For example, TableName "ORDER_$Y" with child "$Y" set to "Year"
				// and request Year "A1" gives "ORDER_A1".
				if (strName == null || strName.equals("")) {
					throw new Exception("Invalid correction declaration, name not defined, at " + ndCorrection.getTrace());
				} else if (strValue == null || strValue.equals("")) {
					throw new Exception("Invalid correction declaration, value not defined, at " + ndCorrection.getTrace());
				}
				String strReplace = StringUtil.nvl(mapInput.get(ndCorrection.getValue()), "");
				// The value becomes part of a table name or of the SQL text, so it may hold only
				// letters, digits, '_', '$' and '#'.
				if (!strReplace.matches("[\\w$#]*")) {
					throw new Exception("Invalid value for correction '" + strName + "' from '" + strValue + "', at " + ndCorrection.getTrace());
				}
				// Replacements run in child order, so a later name can match text inserted by an
				// earlier one.
				strSource = StringUtil.replaceAll(strSource, strName, strReplace);
			}
		}
		return strSource;
	}
	
	/**
	 * Query data for combination
	 * 
	 */
	public void queryComboData() throws Exception {
		try {
			open();
			if (authenticator != null) {
				authenticator.checkPrivilege(server.sessionUserID, getModuleName(), "S");
			}
			onQueryComboData();
		} finally {
			close();
		}
	}
	
	/**
	 * Query data for combination
	 * 
	 */
	protected void onQueryComboData() throws Exception {
		DictionaryNode nd = getConfig().getChildIgnoreCase("ComboData");
		if (nd == null) {
			throw new Exception("Node 'ComboData' not specified in configuration file, can not do query");
		}
		String strData = request.getString("Data");
		Vector vtInclude = null;
		if (strData != null)
			vtInclude = StringUtil.toStringVector(strData);
		// When the request has a "Data" list, only the children named in it are queried. Without
		// it, every child runs. Each result is stored in the response under the child's name.
		Vector vtComboData = nd.getChildList();
		for (int iIndex = 0; iIndex < vtComboData.size(); iIndex++) {
			nd = (DictionaryNode) vtComboData.elementAt(iIndex);
			if (vtInclude == null || vtInclude.indexOf(nd.mstrName) >= 0)
				response.setVector(nd.mstrName, queryData(mcnMain, getConfig(), nd, request, response));
		}
	}

	/**
	 * Excecute query data
	 */
	protected Vector queryData(Connection cn, Dictionary config, DictionaryNode nd, DDTP request, DDTP response) throws Exception {
		int iIndex;
		DictionaryNode ndCondition, ndReferenceCondition;
		String strSQL = nd.getValue();
		if (strSQL == null || strSQL.equals("")) {
			throw new Exception("Value for '" + nd.getPath() + "' is empty, can not query data, at " + nd.getTrace());
		}
		strSQL = correct(strSQL, nd.getChild("Correction"), request);
		ndCondition = nd.getChildIgnoreCase("Condition");
		StringBuffer strCondition = new StringBuffer();
		if (ndCondition != null) {
			String strCondition1 = ndCondition.getValue();
			String strCondition2 = SubSQLData.createConditionClause(ndCondition, request, SubSQLData.AND_OPERATOR);
			if (strCondition1 == null || strCondition1.equals("")) {
				strCondition.append(strCondition2);
			} else {
				if (strCondition2 == null || strCondition2.equals("")) {
					strCondition.append(strCondition1);
				} else {
					strCondition.append(strCondition1);
					strCondition.append(SubSQLData.AND_OPERATOR);
					strCondition.append(strCondition2);
				}
			}
		}
		if (strCondition.length() > 0) {
			strCondition.insert(0, SubSQLData.WHERE_KEYWORD);
		}
		ndReferenceCondition = nd.getChildIgnoreCase("ReferenceCondition");
		StringBuffer strReferenceCondition = new StringBuffer();
		if (ndReferenceCondition != null) {
			Vector vtReferenceCondition = ndReferenceCondition.getChildList();
			for (iIndex = 0; iIndex < vtReferenceCondition.size(); iIndex++) {
				ndReferenceCondition = (DictionaryNode) vtReferenceCondition.elementAt(iIndex);
				strReferenceCondition.append(buildReferenceCondition(ndReferenceCondition, request));
			}
		}
		if (strReferenceCondition.length() > 0) {
			if (strCondition.length() > 0) {
				strCondition.append(strReferenceCondition);
			} else {
				// buildReferenceCondition starts every fragment with " AND ". With no plain
				// condition to follow, that leading AND is cut so the clause reads "WHERE EXISTS
				// (...)". This relies on AND_OPERATOR being the same length as that prefix.
				strReferenceCondition.delete(0, SubSQLData.AND_OPERATOR.length());
				strCondition.append(SubSQLData.WHERE_KEYWORD);
				strCondition.append(strReferenceCondition);
			}
		}
		// check cache
		DictionaryNode ndCache = nd.getChildIgnoreCase("Cache");
		com.vellanix.util.CachedObject cache = null;
		DDTPCacheKey key = null;
		if (ndCache != null) {
			// An existing cache entry is reused only while it has not expired, as CACHE_DURATION
			// is counted from when the entry was created.
			String strKey = ndCache.getStringIgnoreCase("Key");
			if (strKey.equals("")) {
				strKey = nd.getPath();
			}
			// The key holds the full condition text, values included, so each distinct filter is
			// cached on its own. A missing Key falls back to the node path.
			key = new DDTPCacheKey(strKey, strCondition.toString());
			// check for configuration change when the cache says it is time
			if (Cache.shouldCheckCacheNow())
				checkConfigurationChange();
			cache = Cache.getCache(key);
			if (cache != null)
				return (Vector) (cache.mobjData);
			cache = new CachedObject(null, System.currentTimeMillis() + Cache.CACHE_DURATION);
		}
		// Query data
		Statement stmt = null;
		ResultSet rs = null;
		Vector vtReturn = null;
		QueryReferenceSubSQLData[] datDetailData = null;
		try {
			strSQL = strSQL + strCondition.toString();
			String strPostSQL = nd.getString("PostStatement");
			if (strPostSQL != null && !strPostSQL.equals("")) {
				strSQL = strSQL + " " + strPostSQL;
			}
			DictionaryNode ndDetailData = nd.getChildIgnoreCase("DetailData");
			if (ndDetailData != null) {
				datDetailData = QueryReferenceSubSQLData.prepareQueryReferenceStatementList(cn, ndDetailData, request);
			}
			stmt = cn.createStatement();
			rs = stmt.executeQuery(strSQL);
			vtReturn = Database.convertToVector(rs);
			if (datDetailData != null) {
				for (iIndex = 0; iIndex < datDetailData.length; iIndex++) {
					// The value index is built from the main query's metadata, so it has to run
					// before rs is closed below. It is built only once for each detail statement.
					if (datDetailData[iIndex].iValueIndex == null) {
						datDetailData[iIndex].buildValueIndex(rs.getMetaData());
					}
				}
			}
			Database.closeObject(rs);
			Database.closeObject(stmt);

			if (datDetailData != null) {
				for (int iRowIndex = 0; iRowIndex < vtReturn.size(); iRowIndex++) {
					Vector vtRow = (Vector) vtReturn.elementAt(iRowIndex);
					for (iIndex = 0; iIndex < datDetailData.length; iIndex++) {
						// Each detail query's result is appended as one extra element to every
						// row, in DetailData order, after the selected columns.
						vtRow.addElement(datDetailData[iIndex].queryReference(vtRow));
					}
				}
			}
		} catch (SQLException e) {
			System.out.println(strSQL);
			throw e;
		} finally {
			QueryReferenceSubSQLData.closeStatementList(datDetailData);
			Database.closeObject(rs);
			Database.closeObject(stmt);
		}
		// Execute the modification script
		DictionaryNode ndModification = nd.getChildIgnoreCase("Modification");
		if (ndModification != null) {
			Interpreter interpreter = createModificationInterpreter(request, response, config, nd, mcnMain);
			// The script sees the query result as "value", and whatever it evaluates to last
			// replaces the result. That must be a Vector, or the query fails.
			interpreter.eval("Object value;\r\n");
			interpreter.getNameSpace().setVariable("value", vtReturn, true);
			Object obj = interpreter.eval(ndModification.getValue());
			if (!(obj instanceof Vector))
				throw new Exception("Modification should return a vector, at " + ndModification.getTrace());
			vtReturn = (Vector) obj;
		}
		// The result is stored after the Modification script has run. A cache hit returns the
		// modified vector without running the script or the query again.
		if (cache != null) { // cache the query result
			cache.mobjData = vtReturn; // after modification so that
										// modification need not
										// execute every time
			Cache.putCache(key, cache);
		}
		return vtReturn;
	}

	/**
	 * Validate data.
	 */
	public void validateParameterList(DictionaryNode ndValidation, Map mapInput) throws Exception {
		DictionaryNode nd;
		Vector vt = ndValidation.getChildList();
		for (int iIndex = 0; iIndex < vt.size(); iIndex++) {
			nd = (DictionaryNode) vt.elementAt(iIndex);
			// Each child's name is the request key whose value it validates. A missing key counts
			// as empty.
			Object obj = mapInput.get(nd.mstrName);
			validateData(nd, mapInput, obj);
		}
	}

	/**
	 * Validate data from database.
	 */
	public void validateCurrentDataList(DictionaryNode ndValidation, Map mapInput, String strTableName, String strLogCondition) throws Exception {
		DictionaryNode nd;
		String strSQL = null;
		try {
			// ROWNUM <= 2 fetches just enough rows to tell "exactly one" from "more than one"
			// without reading the whole match.
			strSQL = new StringBuilder("SELECT ").append(StringUtil.join(ndValidation.getChildNameList(), ",")).append(" FROM ").append(strTableName).append(SubSQLData.WHERE_KEYWORD).append(strLogCondition).append(" AND ROWNUM <= 2").toString();
			Vector vtField = Database.executeQuery(mcnMain, strSQL);
			if (vtField.size() == 0) {
				throw new Exception("Current data not available for validating, at " + ndValidation.getTrace());
			}	
			if (vtField.size() > 1) {
				throw new Exception("Expect one row for validating, get too many row, at " + ndValidation.getTrace());
			}
			vtField = (Vector) vtField.elementAt(0);
			Vector vt = ndValidation.getChildList();
			for (int iIndex = 0; iIndex < vt.size(); iIndex++) {
				nd = (DictionaryNode) vt.elementAt(iIndex);
				// The i-th validation child is checked against the i-th selected column. Child
				// names are column names, and their order must match the SELECT list built from
				// them.
				validateData(nd, mapInput, ((String) vtField.elementAt(iIndex)));
			}
		} catch (SQLException e) {
			System.out.println(strSQL);
			throw e;
		}
	}

	/**
	 * The main validation method.
	 */
	public void validateData(DictionaryNode ndValidation, Map mapInput, Object objValue) throws Exception {
		String strName = ndValidation.mstrName;
		boolean bNull = false;
		if (objValue == null || objValue.equals("")) {
			bNull = true;
			DictionaryNode ndMandatory = ndValidation.getChildIgnoreCase("Mandatory");
			if (ndMandatory != null)
				throw getValidationException("FSS-00002", strName, strName, ndMandatory);
		}
		DictionaryNode ndValidationDetail;
		Vector vtValidation = ndValidation.getChildList();
		for (int iIndex = 0; iIndex < vtValidation.size(); iIndex++) {
			ndValidationDetail = (DictionaryNode) vtValidation.elementAt(iIndex);
			// empty values only get HardEquals and Custom checks
			if (bNull && !(ndValidationDetail.mstrName.equalsIgnoreCase("HardEquals")) && !(ndValidationDetail.mstrName.equalsIgnoreCase("Custom")))
				continue;
			if (ndValidationDetail.mstrName.equalsIgnoreCase("Mandatory")) {
				// checked above
				continue;
			} else if (ndValidationDetail.mstrName.equalsIgnoreCase("RegEx")) {
				if (!(Pattern.matches(ndValidationDetail.getValue(), StringUtil.nvl(objValue, "")))) {
					throw getValidationException("FSS-00004", strName, strName, ndValidationDetail);
				}
			} else if (ndValidationDetail.mstrName.equalsIgnoreCase("DateFormat")) {
				String strFormat = ndValidationDetail.getValue();
				SimpleDateFormat fmt = null;
				if (strFormat.equals("")) {
					fmt = Global.FORMAT_DATE;
				} else {
					fmt = new SimpleDateFormat(strFormat);
					// Non-lenient parsing rejects dates that do not exist, such as day 31 of a
					// 30-day month, rather than rolling them over.
					fmt.setLenient(false);
				}
				try {
					fmt.parse(StringUtil.nvl(objValue, ""));
				} catch (Exception e) {
					throw getValidationException("FSS-00004", strName, strName, ndValidationDetail);
				}
			} else if (ndValidationDetail.mstrName.equalsIgnoreCase("NumberFormat")) {
				String strFormat = ndValidationDetail.getValue();
				DecimalFormat fmt = null;
				if (strFormat.equals("")) {
					fmt = Global.FORMAT_NUMBER;
				} else {
					// DecimalFormat.parse accepts a leading number and ignores what follows, so
					// "12abc" passes. Only values with no leading number are rejected here.
					fmt = new DecimalFormat(strFormat);
				}
				try {
					fmt.parse(StringUtil.nvl(objValue, ""));
				} catch (Exception e) {
					throw getValidationException("FSS-00004", strName, strName, ndValidationDetail);
				}
			} else if (ndValidationDetail.mstrName.equalsIgnoreCase("GreaterOrEquals") || ndValidationDetail.mstrName.equalsIgnoreCase("GreaterThan") || ndValidationDetail.mstrName.equalsIgnoreCase("SmallerOrEquals") || ndValidationDetail.mstrName.equalsIgnoreCase("SmallerThan") || ndValidationDetail.mstrName.equalsIgnoreCase("Equals") || ndValidationDetail.mstrName.equalsIgnoreCase("HardEquals") || ndValidationDetail.mstrName.equalsIgnoreCase("NotEquals")) {
				String strCompareValue = ndValidationDetail.getValue();
				// Surrounding single quotes are stripped, so "'A'" compares against A. An empty
				// compare value, after stripping, turns the comparison off.
				if (strCompareValue.startsWith("'") && strCompareValue.endsWith("'") && strCompareValue.length() > 1) {
					strCompareValue = strCompareValue.substring(1, strCompareValue.length() - 1);
				}
				if (!(strCompareValue.equals(""))) {
					// The comparison type comes from the field's sibling DateFormat node first,
					// then NumberFormat, and otherwise plain string compareTo. Strings compare
					// character by character, so "10" is smaller than "9".
					String strFormat = ndValidation.getStringIgnoreCase("DateFormat");
					if (!(strFormat.equals(""))) {
						int iResult;
						// "sysdate", in any case, is replaced by the current date in the field's
						// DateFormat before parsing.
						if (strCompareValue.equalsIgnoreCase("sysdate")) {
							strCompareValue = StringUtil.format(new Date(), strFormat);
						}
						if (!DateUtil.isDate(strCompareValue, strFormat)) {
							throw new Exception("Compare value (" + strCompareValue + ") must be a date value, at " + ndValidationDetail.getTrace());
						}
						iResult = DateUtil.toDate(StringUtil.nvl(objValue, ""), strFormat).compareTo(DateUtil.toDate(strCompareValue, strFormat));
						boolean bAllow = false;
						bAllow = bAllow || ((iResult >= 0) && ndValidationDetail.mstrName.equalsIgnoreCase("GreaterOrEquals"));
						bAllow = bAllow || ((iResult > 0) && ndValidationDetail.mstrName.equalsIgnoreCase("GreaterThan"));
						bAllow = bAllow || ((iResult <= 0) && ndValidationDetail.mstrName.equalsIgnoreCase("SmallerOrEquals"));
						bAllow = bAllow || ((iResult < 0) && ndValidationDetail.mstrName.equalsIgnoreCase("SmallerThan"));
						bAllow = bAllow || ((iResult == 0) && ndValidationDetail.mstrName.equalsIgnoreCase("Equals"));
						bAllow = bAllow || ((iResult == 0) && ndValidationDetail.mstrName.equalsIgnoreCase("HardEquals"));
						bAllow = bAllow || ((iResult != 0) && ndValidationDetail.mstrName.equalsIgnoreCase("NotEquals"));
						if (!bAllow) {
							throw getValidationException("FSS-00023", new String[] { strName, ndValidationDetail.mstrName, strCompareValue }, strName, ndValidationDetail);
						}
					} else {
						strFormat = ndValidation.getStringIgnoreCase("NumberFormat");
						if (!(strFormat.equals(""))) {
							double dbl1, dbl2;
							if (!NumberUtil.isNumber(strCompareValue, strFormat)) {
								throw new Exception("Compare value (" + strCompareValue + ") must be a number value, at " + ndValidationDetail.getTrace());
							}
							dbl1 = NumberUtil.toNumber(StringUtil.nvl(objValue, ""), strFormat);
							dbl2 = NumberUtil.toNumber(strCompareValue, strFormat);
							boolean bAllow = false;
							bAllow = bAllow || ((dbl1 >= dbl2) && ndValidationDetail.mstrName.equalsIgnoreCase("GreaterOrEquals"));
							bAllow = bAllow || ((dbl1 > dbl2) && ndValidationDetail.mstrName.equalsIgnoreCase("GreaterThan"));
							bAllow = bAllow || ((dbl1 <= dbl2) && ndValidationDetail.mstrName.equalsIgnoreCase("SmallerOrEquals"));
							bAllow = bAllow || ((dbl1 < dbl2) && ndValidationDetail.mstrName.equalsIgnoreCase("SmallerThan"));
							bAllow = bAllow || ((dbl1 == dbl2) && ndValidationDetail.mstrName.equalsIgnoreCase("Equals"));
							bAllow = bAllow || ((dbl1 == dbl2) && ndValidationDetail.mstrName.equalsIgnoreCase("HardEquals"));
							bAllow = bAllow || ((dbl1 != dbl2) && ndValidationDetail.mstrName.equalsIgnoreCase("NotEquals"));
							if (!bAllow) {
								throw getValidationException("FSS-00023", new String[] { strName, ndValidationDetail.mstrName, strCompareValue }, strName, ndValidationDetail);
							}
						} else {
							int iResult = StringUtil.nvl(objValue, "").compareTo(strCompareValue);
							boolean bAllow = false;
							bAllow = bAllow || ((iResult >= 0) && ndValidationDetail.mstrName.equalsIgnoreCase("GreaterOrEquals"));
							bAllow = bAllow || ((iResult > 0) && ndValidationDetail.mstrName.equalsIgnoreCase("GreaterThan"));
							bAllow = bAllow || ((iResult <= 0) && ndValidationDetail.mstrName.equalsIgnoreCase("SmallerOrEquals"));
							bAllow = bAllow || ((iResult < 0) && ndValidationDetail.mstrName.equalsIgnoreCase("SmallerThan"));
							bAllow = bAllow || ((iResult == 0) && ndValidationDetail.mstrName.equalsIgnoreCase("Equals"));
							bAllow = bAllow || ((iResult == 0) && ndValidationDetail.mstrName.equalsIgnoreCase("HardEquals"));
							bAllow = bAllow || ((iResult != 0) && ndValidationDetail.mstrName.equalsIgnoreCase("NotEquals"));
							if (!bAllow) {
								throw getValidationException("FSS-00023", new String[] { strName, ndValidationDetail.mstrName, strCompareValue }, strName, ndValidationDetail);
							}
						}
					}
				}
			}
			// Custom is a separate check, not part of the chain above. It runs a fresh interpreter
			// per detail node with objValue, mapInput, ndValidation and ndValidationDetail bound.
			// The script rejects a value by throwing.
			if (ndValidationDetail.mstrName.equalsIgnoreCase("Custom")) {
				Interpreter interpreter = createValidationInterpreter(getConfig());
				interpreter.getNameSpace().setVariable("objValue", objValue, true);
				interpreter.getNameSpace().setVariable("mapInput", mapInput, true);
				interpreter.getNameSpace().setVariable("ndValidation", ndValidation, true);
				interpreter.getNameSpace().setVariable("ndValidationDetail", ndValidationDetail, true);
				interpreter.eval(ndValidationDetail.getValue());
			}
		}
	}

	/**
	 * A Message child on the failing node replaces the default message key. The array form joins
	 * its parameters with commas.
	 */
	public Exception getValidationException(String strKey, String strPar, String strContext, DictionaryNode ndValidation) {
		String strReturn = ndValidation.getStringIgnoreCase("Message");
		if (strReturn != null && !strReturn.equals("")) {
			return new AppException(strReturn, strContext, strPar);
		} else {
			return new AppException(strKey, strContext, strPar);
		}
	}

	public Exception getValidationException(String strKey, String[] strPar, String strContext, DictionaryNode ndValidation) {
		String strReturn = ndValidation.getStringIgnoreCase("Message");
		if (strReturn != null && !strReturn.equals("")) {
			return new AppException(strReturn, strContext, StringUtil.join(strPar, ","));
		} else {
			return new AppException(strKey, strContext, StringUtil.join(strPar, ","));
		}
	}

	public Interpreter createValidationInterpreter(Dictionary config) throws Exception {
		Interpreter interpreter = new Interpreter();
		interpreter.eval("import java.util.*");
		interpreter.eval("import com.vellanix.util.*;");
		interpreter.eval("import com.vellanix.dictionary.*;");
		interpreter.eval("import com.vellanix.dictionary.Dictionary;");
		interpreter.eval("Map mapInput;\r\n");
		interpreter.eval("Object objValue;\r\n");
		interpreter.eval("Dictionary config;\r\n");
		interpreter.eval("DictionaryNode ndValidation;\r\n");
		interpreter.eval("DictionaryNode ndValidationDetail;\r\n");
		interpreter.getNameSpace().setVariable("config", config, true);
		return interpreter;
	}

	/**
	 * Each call builds a new interpreter. Scripts get request, response, config, the source node
	 * and the open connection, so their statements run inside the caller's transaction.
	 */
	public static Interpreter createModificationInterpreter(DDTP request, DDTP response, Dictionary config, DictionaryNode source, Connection cn) throws Exception {
		Interpreter interpreter = new Interpreter();
		interpreter.eval("import java.sql.*");
		interpreter.eval("import java.util.*");
		interpreter.eval("import com.vellanix.util.*;");
		interpreter.eval("import com.vellanix.ddtp.*;");
		interpreter.eval("import com.vellanix.dictionary.*;");
		interpreter.eval("import com.vellanix.dictionary.Dictionary;");
		interpreter.eval("Connection cn;\r\n");
		interpreter.eval("DDTP request;\r\n");
		interpreter.eval("DDTP response;\r\n");
		interpreter.eval("Dictionary config;\r\n");
		interpreter.eval("DictionaryNode source;\r\n");
		interpreter.getNameSpace().setVariable("request", request, true);
		interpreter.getNameSpace().setVariable("response", response, true);
		interpreter.getNameSpace().setVariable("config", config, true);
		interpreter.getNameSpace().setVariable("source", source, true);
		interpreter.getNameSpace().setVariable("cn", cn, true);
		return interpreter;
	}

	protected void loadParameter() {
		mstrPrimaryKey = StringUtil.nvl(request.getString("mstrPrimaryKey"), "");
	}

	protected void storeParameter() {
		response.setString("mstrPrimaryKey", mstrPrimaryKey);
	}

	/**
	 * open(false) is used for all writes. The log header is made first so every logged change in
	 * onInsert shares mstrLogID. Commit happens only after all table nodes succeed, and
	 * auto-commit is then restored before close.
	 */
	public void insert() throws Exception {
		try {
			open(false);
			if (authenticator != null) {
				authenticator.checkPrivilege(server.sessionUserID, getModuleName(), "I");
			}
			if (log != null) {
				mstrLogID = log.logHeader(getModuleName(), server.sessionUserName, "I");
			}
			onInsert();
			mcnMain.commit();
			mcnMain.setAutoCommit(true);
		} finally {
			close();
		}
	}

	public void update() throws Exception {
		try {
			open(false);
			if (authenticator != null) {
				authenticator.checkPrivilege(server.sessionUserID, getModuleName(), "U");
			}
			if (log != null) {
				mstrLogID = log.logHeader(getModuleName(), server.sessionUserName, "U");
			}
			onUpdate();
			mcnMain.commit();
			mcnMain.setAutoCommit(true);
		} finally {
			close();
		}
	}

	public void delete() throws Exception {
		try {
			open(false);
			if (authenticator != null) {
				authenticator.checkPrivilege(server.sessionUserID, getModuleName(), "D");
			}
			if (log != null) {
				mstrLogID = log.logHeader(getModuleName(), server.sessionUserName, "D");
			}
			onDelete();
			mcnMain.commit();
			mcnMain.setAutoCommit(true);
		} finally {
			close();
		}
	}

	/**
	 * Reads use open(true) and need privilege "S", the same as query and queryComboData.
	 */
	public void fetch() throws Exception {
		try {
			open(true);
			if (authenticator != null) {
				authenticator.checkPrivilege(server.sessionUserID, getModuleName(), "S");
			}
			onFetch();
		} finally {
			close();
		}
	}

	public Vector query() throws Exception {
		try {
			open(true);
			if (authenticator != null) {
				authenticator.checkPrivilege(server.sessionUserID, getModuleName(), "S");
			}
			return onQuery();
		} finally {
			close();
		}
	}

	@Override
	public void setRequest(DDTP request) {
		// The primary key is read as soon as the request arrives, so an empty string, not null,
		// stands for "absent".
		super.setRequest(request);
		loadParameter();
	}

	@Override
	public DDTP getResponse() {
		// The key is written back on every response, including one a sequence has just generated.
		storeParameter();
		return super.getResponse();
	}
	
	@Override
	protected String getModuleName() {
		// A ModuleName entry in the configuration overrides the inherited module name, which is
		// used for both privilege checks and log headers.
		Dictionary dic = getConfig();
		if (dic != null) {
			String strModuleName = getConfig().getStringIgnoreCase("ModuleName");
			if (strModuleName != null && !strModuleName.equals("")) {
				return strModuleName;
			}		
		}
		return super.getModuleName();
	}
	
	public void checkConfigurationChange() throws Exception { // default implementation
		// nothing
	}
	
}
