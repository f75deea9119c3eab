/*
 * Backs up and/or deletes rows of configured Oracle tables that are older than a keeping duration,
 * working through them one time unit (hour, day, month or year) at a time. fillParameter loads the
 * database login and the CleanSetting table. validateParameter and processSession both pass each
 * row through loadOneCleanSetting, which fills the shared per-row fields that processData, export,
 * createFileName and exportFile then read, so a row must be loaded before it is processed.
 * processData exports each unit's rows, from referencing tables and then the main table, to
 * delimited files that are compressed and moved to a backup folder, deletes the rows, or both.
 * After each unit it stores the unit key as LastCleaningDate so a later run starts from there.
 */
package com.vellanix.thread;

import com.vellanix.sql.Database;
import com.vellanix.util.AppException;
import com.vellanix.util.DateUtil;
import com.vellanix.util.FileUtil;
import com.vellanix.util.Global;
import com.vellanix.util.SmartZip;
import com.vellanix.util.StringEscapeUtil;
import com.vellanix.util.StringUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Date;
import java.util.Vector;

/**
 * <p>Description: Backs up and/or cleans old data of database tables</p>
 *
 */
public class DBDataCleaner extends ManageableThread
{
	//8MB
	private static final int BUFFER_SIZE = 8*1024*1024;
	
	//Backup type

	public static final String BACKUP_TYPE_DIRECTLY = "Directly";


	/**
	 * Values offered for BackupStyle; the chosen string is passed unchanged to FileUtil.backup as
	 * the folder style.
	 */
	public static final String BACKUP_TYPE_DAILY = "Daily";


	public static final String BACKUP_TYPE_MONTHLY = "Monthly";


	public static final String BACKUP_TYPE_YEARLY = "Yearly";
	
	//Cleaning mode
	public static final String MODE_BACKUP = "Backup data only";
	/**
	 * processData compares CleaningMethod against these: backup-only exports each unit, clean-only
	 * deletes it, and backup-and-clean exports and then deletes.
	 */
	public static final String MODE_CLEAN = "Cleaning data only";
	public static final String MODE_BACKUP_CLEAN = "Backup and clean";
	
	//Compress method
	public static final String COMPRESS_METHOD_NOT_COMPRESS = "Do not compress";
	/**
	 * export appends ".gz" or ".zip" for the last two; any other value, including the
	 * no-compression one, leaves the exported file as written.
	 */
	public static final String COMPRESS_METHOD_GZIP = "GZip";
	public static final String COMPRESS_METHOD_ZIP = "Zip";
	
	/**
	 * One Vector per configured table, columns in the order of getParameterDefinition (0 TableName
	 * through 16 LastCleaningDate); processData writes column 16 back into these row objects.
	 */
	protected Vector mvtCleanSetting;
	
	/**
	 * Used by processSession to open its own connection, because fillParameter turns off the
	 * automatic connection.
	 */
	protected String mstrDBUrl;
	protected String mstrDBUserName;
	protected String mstrDBPassword;
	
	/**
	 * Fields from here down describe only the row most recently passed to loadOneCleanSetting and
	 * are overwritten for each table.
	 */
	protected String mstrTableName;
	protected String mstrDateFieldName;
	/**
	 * Days of data to keep; used both as "SYSDATE-n" inside the SQL and to compute the cutoff unit
	 * key in processData.
	 */
	protected int miKeepingDuration;
	protected String mstrTempFolder;
	protected String mstrBackupFolder;
	protected String mstrFileNameFormat;
	protected String mstrBackupStyle;
	protected boolean mbShowHeader;
	protected String mstrCompressMethod;
	protected String mstrCleaningMethod;
	protected String mstrDataStyle;
	protected String mstrBeforeSQL;
	protected String mstrAfterSQL;
	
	/**
	 * Rows of ForeignTable, ForeignField, PrimaryField and an optional DateFieldName; it is the
	 * row's own Vector, not a copy.
	 */
	protected Vector mvtReferenceList;
	
	/**
	 * Field and record separators as bytes, produced with the platform default charset after Java
	 * unescaping.
	 */
	protected byte[] mbtEOFSymbol;
	protected byte[] mbtEORSymbol;
	
	/**
	 * Key of the last unit handled, in the Java date format of the data style; empty when the
	 * table has never been processed.
	 */
	protected String mstrLastCleaningDate;

	//-----------------------------------------------------------------------
	public void fillParameter() throws AppException
	{
		// A missing or non-Vector value gives an empty list, so processSession then has no table
		// to process.
		Object obj = getParameter("CleanSetting");
		if(obj!=null && obj instanceof Vector)
		{
			// Vector.clone is shallow, so the row Vectors are shared with the stored parameter.
			mvtCleanSetting = (Vector)((Vector)obj).clone();
		}
		else
		{
			mvtCleanSetting = new Vector();
		}
		
		mstrDBUrl = loadMandatory("DBUrl");
		mstrDBUserName = loadMandatory("DBUserName");
		mstrDBPassword = loadMandatory("DBPassword");
		// The base call runs after the three mandatory values are loaded, so a missing login fails
		// first.
		super.fillParameter();
		// Set after the base call so this is the final value; processSession opens its connection
		// from the three values loaded above.
		mbAutoConnectDB=false;
	}//End fillParameter method
        
    /**
     * The index strings "0" to "16" on the CleanSetting columns match the positions that
     * loadOneCleanSetting reads with elementAt, so reordering one requires reordering the other.
     */
    public Vector getParameterDefinition(){
        Vector vtReturn = new Vector();
		vtReturn.addElement(createParameterDefinition("DBUrl","",ParameterType.PARAM_TEXTBOX_MAX,"256","Connection url of database"));
		vtReturn.addElement(createParameterDefinition("DBUserName","",ParameterType.PARAM_TEXTBOX_MAX,"256","DBA user name"));
		vtReturn.addElement(createParameterDefinition("DBPassword","",ParameterType.PARAM_PASSWORD,"100","Password of DBA user name"));
		Vector vtValue = new Vector();
		vtValue.addElement(createParameterDefinition("TableName","", ParameterType.PARAM_TEXTBOX_MAX, "50", "Table need to clean","0"));
		vtValue.addElement(createParameterDefinition("DateFieldName","", ParameterType.PARAM_TEXTBOX_MAX, "50", "Date field name to be compared with current time","1"));
		vtValue.addElement(createParameterDefinition("KeepingDuration","", ParameterType.PARAM_TEXTBOX_MASK, "999999990","The number of day data should be kept in database","2"));
		vtValue.addElement(createParameterDefinition("TempFolder","", ParameterType.PARAM_TEXTBOX_MAX, "1024", "Temp folder path","3"));
		vtValue.addElement(createParameterDefinition("BackupFolder","", ParameterType.PARAM_TEXTBOX_MAX, "1024", "Backup folder path","4"));
		// createFileName replaces these placeholders; loadOneCleanSetting rejects a format without
		// $DataDate.
		vtValue.addElement(createParameterDefinition("FileNameFormat","", ParameterType.PARAM_TEXTBOX_MAX, "256", "Exported file name, can use $TableName, $Date, $Time, $DataDate as parameter","5"));
		Vector vt = new Vector();
		vt.addElement(BACKUP_TYPE_DIRECTLY);
		vt.addElement(BACKUP_TYPE_DAILY);
		vt.addElement(BACKUP_TYPE_MONTHLY);
		vt.addElement(BACKUP_TYPE_YEARLY);
		vtValue.addElement(createParameterDefinition("BackupStyle","", ParameterType.PARAM_COMBOBOX, vt, "Style of backup folder","6"));
		vt = new Vector();
		vt.addElement("Y");
		vt.addElement("N");
		vtValue.addElement(createParameterDefinition("ShowHeader","", ParameterType.PARAM_COMBOBOX, vt, "Show header in exported file or not","7"));
		vtValue.addElement(createParameterDefinition("EOFSymbol","", ParameterType.PARAM_TEXTBOX_MAX, "100", "End of field symbol","8"));
		vtValue.addElement(createParameterDefinition("EORSymbol","", ParameterType.PARAM_TEXTBOX_MAX, "100", "End of record symbol","9"));
		vt = new Vector();
		vt.addElement(COMPRESS_METHOD_NOT_COMPRESS);
		vt.addElement(COMPRESS_METHOD_GZIP);
		vt.addElement(COMPRESS_METHOD_ZIP);
		vtValue.addElement(createParameterDefinition("CompressMethod","", ParameterType.PARAM_COMBOBOX, vt, "Compress method","10"));
		vt = new Vector();
		vt.addElement(MODE_BACKUP);
		vt.addElement(MODE_BACKUP_CLEAN);
		vt.addElement(MODE_CLEAN);
		vtValue.addElement(createParameterDefinition("CleaningMethod","", ParameterType.PARAM_COMBOBOX, vt, "Seting cleaning and backup mode","11"));
		vt = new Vector();
		vt.addElement("Hourly");
		vt.addElement("Daily");
		vt.addElement("Monthly");
		vt.addElement("Yearly");
		// processData recognises "Hourly", "Monthly" and "Yearly"; "Daily" and any other text take
		// its daily branch.
		vtValue.addElement(createParameterDefinition("DataStyle","", ParameterType.PARAM_COMBOBOX, vt, "Style of datafile, can be Hourly (data file contain data of an hour), Daily (data file contain data of a day), Monthly, Yearly","12"));
		vtValue.addElement(createParameterDefinition("BeforeCleaningSQL","", ParameterType.PARAM_TEXTAREA_MAX, "8192", "SQL to be executed before cleaning an unit. Can use $DataDate as parameter.","13"));
		vtValue.addElement(createParameterDefinition("AfterCleaningSQL","", ParameterType.PARAM_TEXTAREA_MAX, "8192", "SQL to be executed after cleaning an unit. Can use $DataDate as parameter.","14"));
		vt = new Vector();
		vt.addElement(createParameterDefinition("ForeignTable","",ParameterType.PARAM_TEXTBOX_MAX,"50","Table have foreign key refer to table to be cleaned","0"));
		vt.addElement(createParameterDefinition("ForeignField","",ParameterType.PARAM_TEXTBOX_MAX,"50","Field in foreign table refer to primary key of primary table","1"));
		vt.addElement(createParameterDefinition("PrimaryField","",ParameterType.PARAM_TEXTBOX_MAX,"50","Field in primary table which be refered by foreign field","2"));
		vt.addElement(createParameterDefinition("DateFieldName","", ParameterType.PARAM_TEXTBOX_MAX, "50", "Date field name to be compared with current time, may be empty if not available","3"));
		vtValue.addElement(createParameterDefinition("ReferenceList","",ParameterType.PARAM_TABLE, vt, "List of reference need to be cleaned","15"));
		vtValue.addElement(createParameterDefinition("LastCleaningDate","", ParameterType.PARAM_TEXTBOX_MAX, "8192", "Last date when data was cleaned","16"));
		vtReturn.addElement(createParameterDefinition("CleanSetting","", ParameterType.PARAM_TABLE, vtValue,""));
		vtReturn.addAll(super.getParameterDefinition());
		// The inherited ConnectDB option is dropped because this class opens its own connection.
		removeParameterDefinition(vtReturn,"ConnectDB");
        return vtReturn;
    }

	//-----------------------------------------------------------------------
	public void validateParameter() throws Exception
	{
		// Each row is fully validated by loadOneCleanSetting; a TableName already seen in an
		// earlier row throws FSS-00010, so two rows naming the same table fail on the second. The
		// per-row fields are left holding the last row.
		super.validateParameter();
		Vector vtUnique = new Vector();
		for(int i=0;i<mvtCleanSetting.size();i++)
		{
			Vector vtRow = (Vector)mvtCleanSetting.elementAt(i);
			if(vtUnique.indexOf(vtRow.elementAt(0))>=0)
			{
				throw new AppException("FSS-00010","DBDataCleaner.validateParameter","CleanSetting.TableName");
			}
			loadOneCleanSetting(vtRow);
			vtUnique.addElement(vtRow.elementAt(0));
		}
	}//End validateParameter method
	
	/**
	 * Reads one CleanSetting row by fixed positions into the shared fields, throwing when a
	 * mandatory value, integer or folder is invalid.
	 */
	public void loadOneCleanSetting(Vector vtRow) throws Exception
	{
		mstrTableName = ParameterUtil.loadMandatory("CleanSetting.TableName", vtRow.elementAt(0).toString());
		mstrDateFieldName = ParameterUtil.loadMandatory("CleanSetting.DateFieldName", vtRow.elementAt(1).toString());
		miKeepingDuration = ParameterUtil.loadInteger("CleanSetting.KeepingDuration", vtRow.elementAt(2).toString());
		mstrTempFolder = ParameterUtil.loadDirectory("CleanSetting.TempFolder",vtRow.elementAt(3).toString(),true,true);
		mstrBackupFolder = ParameterUtil.loadDirectory("CleanSetting.BackupFolder",vtRow.elementAt(4).toString(),true,true);
		mstrFileNameFormat = ParameterUtil.loadMandatory("CleanSetting.FileNameFormat", vtRow.elementAt(5).toString());
		// Without $DataDate, every unit of one table would get the same file name.
		if(mstrFileNameFormat.indexOf("$DataDate")<0)
		{
			throw new AppException("$DataDate have to be included in file name","validateParameter","FileNameFormat");
		}
		mstrBackupStyle = ParameterUtil.loadMandatory("CleanSetting.BackupStyle", vtRow.elementAt(6).toString());
		mbShowHeader = ParameterUtil.loadMandatory("CleanSetting.ShowHeader", vtRow.elementAt(7).toString()).equals("Y");
		// unescapeJava turns escape sequences typed in the configuration, such as a backslash
		// followed by t, into the real control characters.
		mbtEOFSymbol = StringEscapeUtil.unescapeJava(ParameterUtil.loadMandatory("CleanSetting.EOFSymbol", vtRow.elementAt(8).toString())).getBytes();
		mbtEORSymbol = StringEscapeUtil.unescapeJava(ParameterUtil.loadMandatory("CleanSetting.EORSymbol", vtRow.elementAt(9).toString())).getBytes();
		mstrCompressMethod = ParameterUtil.loadMandatory("CleanSetting.CompressMethod",vtRow.elementAt(10).toString());
		mstrCleaningMethod = ParameterUtil.loadMandatory("CleanSetting.CleaningMethod", vtRow.elementAt(11).toString());
		mstrDataStyle = ParameterUtil.loadMandatory("CleanSetting.DataStyle", vtRow.elementAt(12).toString());
		// Empty means the statement is skipped for every unit.
		mstrBeforeSQL = StringUtil.nvl(vtRow.elementAt(13),"");
		mstrAfterSQL = StringUtil.nvl(vtRow.elementAt(14),"");
		
		// Each reference needs its three key columns; the pair ForeignTable|ForeignField must be
		// unique within the row, otherwise FSS-00010 is thrown.
		if(vtRow.elementAt(15)!=null && vtRow.elementAt(15) instanceof Vector)
		{
			mvtReferenceList = (Vector)vtRow.elementAt(15);

			//Check for mandatory
			Vector vtUnique = new Vector();
			for(int iIndex=0;iIndex<mvtReferenceList.size();iIndex++)
			{
				Vector vtReference = (Vector)mvtReferenceList.elementAt(iIndex);
				String strForeignTable = ParameterUtil.loadMandatory("CleanSetting.ReferenceList.ForeignTable",(String)vtReference.elementAt(0));
				String strForeignField = ParameterUtil.loadMandatory("CleanSetting.ReferenceList.ForeignField",(String)vtReference.elementAt(1));
				ParameterUtil.loadMandatory("CleanSetting.ReferenceList.PrimaryField",(String)vtReference.elementAt(2));
				String strUnique = strForeignTable+"|"+strForeignField;
				if(vtUnique.indexOf(strUnique)>=0)
				{
					throw new AppException("FSS-00010","DBDataCleaner.validateParameter","CleanSetting.ReferenceList.ForeignTable");
				}
				vtUnique.addElement(strUnique);
			}
		}
		else
		{
			mvtReferenceList = new Vector();
		}
		// Null becomes empty, which processData treats as never processed.
		mstrLastCleaningDate = StringUtil.nvl(vtRow.elementAt(16),"");
	}
	
//-----------------------------------------------------------------------
	protected void processSession() throws Exception
	{
		logMonitor("Start cleaning database");
		Connection cn = null;
		try
		{
			// One connection serves all tables and is closed in the finally block even when a
			// table throws; such an exception also stops the remaining tables.
			cn = Database.getConnection(mstrDBUrl, mstrDBUserName, mstrDBPassword);
			for(int i=0;i<mvtCleanSetting.size();i++)
			{
				// A stop command is honoured between tables here and between units inside
				// processData.
				if(miThreadCommand==COMMAND_STOP)
				{
					break;
				}
				Vector vtRow =(Vector) mvtCleanSetting.elementAt(i);
				// The row is reloaded because the shared fields still hold whatever row was loaded
				// last.
				loadOneCleanSetting(vtRow);
				processData(cn,vtRow);
			}
		}
		finally
		{
			Database.closeObject(cn);
		}
		logMonitor("Cleaning database completed");
	}
	/**
	 * Xu ly cho 1 table
	 * @param cn
	 * @param vtRow
	 * @throws Exception
	 */
	public void processData(Connection cn,Vector vtRow) throws Exception
	{
		String strDBDateFormat = null;
		String strJavaDateFormat = null;
		String strSQLGetNextDate = null;
		String strCondition = null;
		String strForeignCondition = null;
		// Every condition covers the half-open range from the unit start to the next unit start;
		// "+ 1/24" is one hour in Oracle date arithmetic. The next-date query looks only from the
		// following unit onward and only at rows older than SYSDATE minus the keeping days.
		if(mstrDataStyle.equals("Hourly"))
		{
			strDBDateFormat = "YYYYMMDDHH24";
			strJavaDateFormat = "yyyyMMddHH";
			strSQLGetNextDate = "SELECT TO_CHAR(MIN("+mstrDateFieldName+"),'"+strDBDateFormat+"') FROM "+mstrTableName+
					" WHERE "+mstrDateFieldName+" >= TO_DATE($DataDate,'"+strDBDateFormat+"') + 1/24"+
					" AND "+mstrDateFieldName+" < SYSDATE-"+miKeepingDuration;
			strCondition = mstrDateFieldName+" >= TO_DATE($DataDate,'"+strDBDateFormat+"') AND "+
							mstrDateFieldName+" < TO_DATE($DataDate,'"+strDBDateFormat+"') + 1/24"; 
			strForeignCondition = "$ForeignDateField >= TO_DATE($DataDate,'"+strDBDateFormat+"') AND "+
							"$ForeignDateField < TO_DATE($DataDate,'"+strDBDateFormat+"') + 1/24";
		}
		else if(mstrDataStyle.equals("Monthly"))
		{
			// ADD_MONTHS(...,1) is the start of the next month.
			strDBDateFormat = "YYYYMM";
			strJavaDateFormat = "yyyyMM";
			strSQLGetNextDate = "SELECT TO_CHAR(MIN("+mstrDateFieldName+"),'"+strDBDateFormat+"') FROM "+mstrTableName+
				" WHERE "+mstrDateFieldName+" >= ADD_MONTHS(TO_DATE($DataDate,'"+strDBDateFormat+"'),1)"+
				" AND "+mstrDateFieldName+" < SYSDATE-"+miKeepingDuration;
			strCondition = mstrDateFieldName+" >= TO_DATE($DataDate,'"+strDBDateFormat+"') AND "+
						mstrDateFieldName+" < ADD_MONTHS(TO_DATE($DataDate,'"+strDBDateFormat+"'),1)"; 
			strForeignCondition = "$ForeignDateField >= TO_DATE($DataDate,'"+strDBDateFormat+"') AND "+
						"$ForeignDateField < ADD_MONTHS(TO_DATE($DataDate,'"+strDBDateFormat+"'),1)";
		}
		else if(mstrDataStyle.equals("Yearly"))
		{
			// ADD_MONTHS(...,12) is the start of the next year.
			strDBDateFormat = "YYYY";
			strJavaDateFormat = "yyyy";
			strSQLGetNextDate = "SELECT TO_CHAR(MIN("+mstrDateFieldName+"),'"+strDBDateFormat+"') FROM "+mstrTableName+
				" WHERE "+mstrDateFieldName+" >= ADD_MONTHS(TO_DATE($DataDate,'"+strDBDateFormat+"'),12)"+
				" AND "+mstrDateFieldName+" < SYSDATE-"+miKeepingDuration;
			strCondition = mstrDateFieldName+" >= TO_DATE($DataDate,'"+strDBDateFormat+"') AND "+
						mstrDateFieldName+" < ADD_MONTHS(TO_DATE($DataDate,'"+strDBDateFormat+"'),12)"; 
			strForeignCondition = "$ForeignDateField >= TO_DATE($DataDate,'"+strDBDateFormat+"') AND "+
						"$ForeignDateField < ADD_MONTHS(TO_DATE($DataDate,'"+strDBDateFormat+"'),12)";
		}
		else
		{
			// Default daily unit; "+ 1" adds one day.
			strDBDateFormat = "YYYYMMDD";
			strJavaDateFormat = "yyyyMMdd";
			strSQLGetNextDate = "SELECT TO_CHAR(MIN("+mstrDateFieldName+"),'"+strDBDateFormat+"') FROM "+mstrTableName+
				" WHERE "+mstrDateFieldName+" >= TO_DATE($DataDate,'"+strDBDateFormat+"') + 1"+
				" AND "+mstrDateFieldName+" < SYSDATE-"+miKeepingDuration;
			strCondition = mstrDateFieldName+" >= TO_DATE($DataDate,'"+strDBDateFormat+"') AND "+
					mstrDateFieldName+" < TO_DATE($DataDate,'"+strDBDateFormat+"') + 1"; 
			strForeignCondition = "$ForeignDateField >= TO_DATE($DataDate,'"+strDBDateFormat+"') AND "+
					"$ForeignDateField < TO_DATE($DataDate,'"+strDBDateFormat+"') + 1";
		}
		
		// These templates still contain $DataDate, which is replaced with each unit key inside the
		// loop.
		String strSQLGetData = "SELECT * FROM "+mstrTableName+" WHERE "+strCondition;
		String strSQLCleanData = "DELETE "+mstrTableName+" WHERE "+strCondition;
		
		// The cutoff key is today minus the keeping days, formatted as a unit key. The keys are
		// fixed-width with the most significant part first, so string comparison matches time
		// order. For example, with Monthly data and 90 days, only months whose key is below the
		// month of that cutoff are processed; the cutoff month itself is kept.
		String strMinKeepingDate = StringUtil.format(DateUtil.addDay(new Date(), -miKeepingDuration), strJavaDateFormat);
		// A stored key written in another style's format fails isDate and does not cause a skip.
		if(mstrLastCleaningDate!=null && !mstrLastCleaningDate.equals("") && 
				DateUtil.isDate(mstrLastCleaningDate,strJavaDateFormat) &&
				mstrLastCleaningDate.compareTo(strMinKeepingDate)>=0)
		{
			//Already cleaned
			return;
		}
		Statement stmt=null;
		try
		{
			logMonitor("Start cleaning table \'"+mstrTableName+"\'");
			stmt = cn.createStatement();
			String strMinDataDate=null;

			// By default this starts at the oldest unit holding rows older than the keeping
			// duration.
			String strSQL = "SELECT TO_CHAR(MIN("+mstrDateFieldName+"),'"+strDBDateFormat+"') FROM "+mstrTableName+" WHERE "+mstrDateFieldName+" < SYSDATE-"+miKeepingDuration;
			// Backup only keeps the rows, so it resumes after the last saved unit.
			if(mstrCleaningMethod.equals(MODE_BACKUP) && DateUtil.isDate(mstrLastCleaningDate,strJavaDateFormat))
				strSQL = StringUtil.replaceAll(strSQLGetNextDate, "$DataDate", mstrLastCleaningDate);
			try
			{
				// No result row, or a null or empty key, means there is nothing old and the table
				// is left untouched.
				Vector vt = Database.executeQuery(cn, strSQL);
				if(vt==null || vt.size()==0)
				{
					return;
				}
				else
				{
					strMinDataDate = ((Vector)vt.elementAt(0)).elementAt(0).toString();
					if(strMinDataDate==null || strMinDataDate.equals(""))
					{
						return;
					}
				}
			}
			catch(Exception ex)
			{
				// Three Oracle error codes are turned into the messages below; any other error is
				// rethrown as a plain Exception carrying only the original's text.
				if(ex.toString().indexOf("ORA-01481")>=0)
				{
					throw new Exception("Field: "+mstrDateFieldName+" is not valid, you must enter field of Date");
				}
				else if(ex.toString().indexOf("ORA-00904")>=0)
				{
					throw new Exception(mstrDateFieldName+" does not belong to "+mstrTableName+" table");
				}
				else if(ex.toString().indexOf("ORA-00942")>=0)
				{
					throw new Exception("Table: "+mstrTableName+" does not exist");
				}
				else
				{
					throw new Exception(ex.toString());
				}
			}
			// The loop also rechecks the cutoff after each advance, because the next-date query
			// limits rows by SYSDATE minus days, not by the unit-aligned cutoff key.
			if(strMinKeepingDate.compareTo(strMinDataDate)>0)
			{
				while(strMinKeepingDate.compareTo(strMinDataDate)>0 && miThreadCommand!=COMMAND_STOP)
				{
					//Before SQL
					if(mstrBeforeSQL!=null && !mstrBeforeSQL.equals(""))
					{
						String str = mstrBeforeSQL;
						str = StringUtil.replaceAll(str, "$DataDate",strMinDataDate);
						CallableStatement cstmt = null;
						try
						{
							cstmt = cn.prepareCall(str);
							cstmt.execute();
						}
						finally
						{
							Database.closeObject(cstmt);
						}
					}
					// Referencing tables are exported before the main table, each to its own file
					// named with its table name and the unit key.
					if(mstrCleaningMethod.equals(MODE_BACKUP) || mstrCleaningMethod.equals(MODE_BACKUP_CLEAN))
					{
						logMonitor("Start backing up data within date "+strMinDataDate);
						for(int iIndex=0;iIndex<mvtReferenceList.size();iIndex++)
						{
							Vector vtReference = (Vector)mvtReferenceList.elementAt(iIndex);
							String strForeignTable = ParameterUtil.loadMandatory("CleanSetting.ReferenceList.ForeignTable",(String)vtReference.elementAt(0));
							String strForeignField = ParameterUtil.loadMandatory("CleanSetting.ReferenceList.ForeignField",(String)vtReference.elementAt(1));
							String strPrimaryField = ParameterUtil.loadMandatory("CleanSetting.ReferenceList.PrimaryField",(String)vtReference.elementAt(2));
							String strDateFieldName = (String)vtReference.elementAt(3);
							
							ResultSet rs=null;
							String strSQLGetForeignData=null;
							try
							{
								// Referencing rows are chosen through their key matching a primary
								// key of the main table's rows in this unit; an optional foreign
								// date field narrows them to the same time range as well.
								strSQLGetForeignData = "SELECT * FROM "+strForeignTable+" WHERE "+strForeignField+" IN (SELECT "+
										strPrimaryField+" FROM "+mstrTableName+" WHERE "+strCondition+
										")";
								strSQLGetForeignData = StringUtil.replaceAll(strSQLGetForeignData, "$DataDate",strMinDataDate);
								if(strDateFieldName!=null && !strDateFieldName.equals(""))
								{
									String str = strForeignCondition;
									str = StringUtil.replaceAll(str, "$ForeignDateField",strDateFieldName);
									str = StringUtil.replaceAll(str, "$DataDate",strMinDataDate);
									strSQLGetForeignData += " AND "+str;
								}

								rs = stmt.executeQuery(strSQLGetForeignData);
								export(rs,createFileName(strMinDataDate,strForeignTable));
							}
							catch(Exception e)
							{
								// The failing SQL is printed to standard output before the
								// exception propagates.
								System.out.println(strSQLGetForeignData);
								throw e;
							}
							finally
							{
								Database.closeObject(rs);
							}
						}
						ResultSet rs=null;
						try
						{
							String str = strSQLGetData;
							str = StringUtil.replaceAll(str, "$DataDate", strMinDataDate);
							rs = stmt.executeQuery(str);
							export(rs,createFileName(strMinDataDate,mstrTableName));
						}
						finally
						{
							Database.closeObject(rs);
						}
						logMonitor("Backing up data within date "+strMinDataDate+" completed");
					}
					// Referencing rows are deleted first, while the subquery on the main table can
					// still find their keys. Deleting the main rows first would leave the subquery
					// empty. Unlike the backup, this delete ignores the foreign date field.
					if(mstrCleaningMethod.equals(MODE_CLEAN) || mstrCleaningMethod.equals(MODE_BACKUP_CLEAN))
					{
						logMonitor("Start deleting data within date "+strMinDataDate);
						for(int iIndex=0;iIndex<mvtReferenceList.size();iIndex++)
						{
							Vector vtReference = (Vector)mvtReferenceList.elementAt(iIndex);
							String strForeignTable = ParameterUtil.loadMandatory("CleanSetting.ReferenceList.ForeignTable",(String)vtReference.elementAt(0));
							String strForeignField = ParameterUtil.loadMandatory("CleanSetting.ReferenceList.ForeignField",(String)vtReference.elementAt(1));
							String strPrimaryField = ParameterUtil.loadMandatory("CleanSetting.ReferenceList.PrimaryField",(String)vtReference.elementAt(2));
							logMonitor("Start deleting old data in table \'"+strForeignTable+"\'");
							String strSQLCleanForeignData = "DELETE "+strForeignTable+" WHERE "+strForeignField+" IN (SELECT "+
									strPrimaryField+" FROM "+mstrTableName+" WHERE "+strCondition+
									")";
							strSQLCleanForeignData = StringUtil.replaceAll(strSQLCleanForeignData, "$DataDate",strMinDataDate);
							int iCount = stmt.executeUpdate(strSQLCleanForeignData);
							logMonitor("Deleting old data in table \'"+strForeignTable+"\' completed" +
									"\r\n\t"+iCount+" records was deleted");
						}
						logMonitor("Start deleting old data in table \'"+mstrTableName+"\'");
						String str = strSQLCleanData;
						str = StringUtil.replaceAll(str, "$DataDate", strMinDataDate);
						int iCount = stmt.executeUpdate(str);
						logMonitor("Deleting old data in table \'"+mstrTableName+"\' completed" +
								"\r\n\t"+iCount+" records was deleted");
						logMonitor("Deleting data within date "+strMinDataDate+" completed");
					}
					// Progress is recorded after backup and delete but before After SQL. vtRow is
					// an element of mvtCleanSetting, so storing the whole list writes the new key
					// to the configuration and a restart resumes after this unit.
					mstrLastCleaningDate = strMinDataDate;
					vtRow.setElementAt(mstrLastCleaningDate, 16);
					setParameter("CleanSetting", mvtCleanSetting);
					storeConfig();
					//After SQL
					if(mstrAfterSQL!=null && !mstrAfterSQL.equals(""))
					{
						String str = mstrAfterSQL;
						str = StringUtil.replaceAll(str, "$DataDate",strMinDataDate);
						CallableStatement cstmt = null;
						try
						{
							cstmt = cn.prepareCall(str);
							cstmt.execute();
						}
						finally
						{
							Database.closeObject(cstmt);
						}
					}
					ResultSet rs=null;
					// Finds the next unit that has old data after the current one, skipping empty
					// units; a null result ends the loop.
					String str = strSQLGetNextDate;
					str = StringUtil.replaceAll(str, "$DataDate",strMinDataDate);
					try
					{
						rs = stmt.executeQuery(str);
						if(rs.next() && rs.getString(1)!=null)
						{
							strMinDataDate = rs.getString(1);
						}
						else
						{
							break;
						}
					}
					finally
					{
						Database.closeObject(rs);
					}
				}
			}
			logMonitor("Cleaning table \'"+mstrTableName+"\' completed");
		}
		finally
		{
			// Closes the statement shared by every unit's queries and deletes.
			Database.closeObject(stmt);
		}
	}//End processData method

	/**
	 * Xuat du lieu
	 * @param rs
	 * @param strFileName
	 * @throws Exception
	 */
	private void export(ResultSet rs,String strFileName) throws Exception
	{
		logMonitor("Start exporting data to file \'"+strFileName+"\'");
		String strTempFilePath = mstrTempFolder+strFileName;
		//Export 
		int iCount = exportFile(rs,rs.getMetaData(),strTempFilePath);
		
		//Compress
		String strBackupFileName = strFileName;
		
		if(mstrCompressMethod.equals( COMPRESS_METHOD_GZIP))
		{
			strBackupFileName += ".gz";
			// The uncompressed temp file is deleted once the archive exists, so only the archive
			// is handed on.
			SmartZip.GZip(strTempFilePath	, strTempFilePath+".gz");
			FileUtil.deleteFile(strTempFilePath);
		}
		else if(mstrCompressMethod.equals( COMPRESS_METHOD_ZIP))
		{
			strBackupFileName += ".zip";
			SmartZip.Zip(strTempFilePath	, strTempFilePath+".zip",false);
			FileUtil.deleteFile(strTempFilePath);
		}
		
		//Backup
		String strBackupPath = FileUtil.backup(mstrTempFolder, mstrBackupFolder, strBackupFileName, strBackupFileName, mstrBackupStyle, false);
		
		logMonitor("Exporting data to file \'"+strBackupPath+"\' completed" +
				"\r\n\t"+iCount+" records was exported");

	}//End export method

	/**
	 * Tao ten file
	 * @param strDataDate
	 * @param strTableName
	 * @return
	 */
	public String createFileName(String strDataDate,String strTableName)
	{
		String strReturn =  mstrFileNameFormat;
		Date dtCurrent = new Date();
		strReturn = StringUtil.replaceAll(strReturn, "$TableName",strTableName);
		strReturn = StringUtil.replaceAll(strReturn, "$DataDate",strDataDate);
		strReturn = StringUtil.replaceAll(strReturn, "$Date",Global.FORMAT_DATE.format(dtCurrent));
		strReturn = StringUtil.replaceAll(strReturn, "$Time",Global.FORMAT_DATE_TIME.format(dtCurrent));
		return strReturn;
	}

	/**
	 * Xuat file
	 * @param rs
	 * @param metadata
	 * @param strFileName
	 * @return So du lieu export duoc
	 * @throws Exception
	 */
	public int exportFile(ResultSet rs,ResultSetMetaData metadata,String strFileName) throws Exception
	{
		FileOutputStream os=null;
		BufferedOutputStream bos = null;
		try
		{
			File fl = new File(strFileName);
			// Creates the parent folder so a temp path with subfolders can be written.
			FileUtil.forceFolderExist(fl.getParent());
			fl = new File(strFileName);
			os = new FileOutputStream(fl);
			// An 8 MB buffer keeps large exports from writing to disk for every field.
			bos = new BufferedOutputStream(os,BUFFER_SIZE);
			int iFieldCount = metadata.getColumnCount();
			if(mbShowHeader)
			{
				for(int iFieldIndex=0;iFieldIndex<iFieldCount;iFieldIndex++)
				{
					bos.write(StringEscapeUtil.escapeJava(metadata.getColumnName(iFieldIndex+1)).getBytes());
					if(iFieldIndex<iFieldCount-1)
					{
						bos.write(mbtEOFSymbol);
					}
				}
				bos.write(mbtEORSymbol);
			}
			int iCount = 0;
			while(rs.next())
			{
				for(int iFieldIndex=0;iFieldIndex<iFieldCount;iFieldIndex++)
				{
					String strFieldValue = StringEscapeUtil.escapeJava(StringUtil.nvl(rs.getString(iFieldIndex+1),""));
					bos.write(strFieldValue.getBytes());
					if(iFieldIndex<iFieldCount-1)
					{
						bos.write(mbtEOFSymbol);
					}
				}
				bos.write(mbtEORSymbol);
				iCount+=1;
			}
			// Closing here, before returning the count, lets a failed final flush throw instead of
			// being ignored; the finally block closes the streams on the error path.
			bos.close();
			os.close();
			return iCount;
		}
		finally
		{
			FileUtil.safeClose(bos);
			FileUtil.safeClose(os);
		}
	}//End exportFile method

}//End DBDataCleaner class
