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

public class DBDataCleaner extends ManageableThread {
  
	public static final String BACKUP_TYPE_DIRECTLY = "Directly"; 
  public static final String BACKUP_TYPE_DAILY = "Daily"; 
  public static final String BACKUP_TYPE_MONTHLY = "Monthly"; 
  public static final String BACKUP_TYPE_YEARLY = "Yearly"; 
  
  public static final String MODE_BACKUP = "Backup data only";
  public static final String MODE_CLEAN = "Cleaning data only";
  public static final String MODE_BACKUP_CLEAN = "Backup and clean";
  
  public static final String COMPRESS_METHOD_NOT_COMPRESS = "Do not compress";
  public static final String COMPRESS_METHOD_GZIP = "GZip";
  public static final String COMPRESS_METHOD_ZIP = "Zip";
  
  protected Vector mvtCleanSetting;
  
  protected String mstrDBUrl;
  protected String mstrDBUserName;
  protected String mstrDBPassword;  
    
  protected String mstrTableName;
  protected String mstrDateFieldName;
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
  
  protected Vector mvtReferenceList;
  
  protected byte[] mbtEOFSymbol;
  protected byte[] mbtEORSymbol;
  
  protected String mstrLastCleaningDate;
  
  private final static int BUFFER_SIZE = 8388608; //8M
  
  /**
   * Copies the outer CleanSetting vector, so rows added or removed later in the parameter map do
   * not change this list. The row vectors inside are still shared, which lets processData write
   * progress back into them.
   */
  public void fillParameter() throws AppException {
    Object obj = getParameter("CleanSetting");
    if (obj != null && obj instanceof Vector) {
      mvtCleanSetting = (Vector)((Vector)obj).clone();
    } else {
      mvtCleanSetting = new Vector();  
    }   
    
    mstrDBUrl = loadMandatory("DBUrl");
    mstrDBUserName = loadMandatory("DBUserName");     
    mstrDBPassword = loadMandatory("DBPassword");
    super.fillParameter();
    // Set after super.fillParameter so it is not overwritten there. The thread opens its own
    // connection in processSession with the DBA credentials above.
    mbAutoConnectDB = false;
  }
  
  /**
   * Each CleanSetting row is read by position in loadOneCleanSetting. The trailing index strings
   * ("0" to "16") must stay in step with those elementAt calls.
   */
  public Vector getParameterDefinition() {
    Vector vtReturn = new Vector();
    vtReturn.addElement(createParameterDefinition("DBUrl", "", ParameterType.PARAM_TEXTBOX_MAX, "256", "Connection url of database"));
    vtReturn.addElement(createParameterDefinition("DBUserName", "", ParameterType.PARAM_TEXTBOX_MAX, "256", "DBA user name"));
    vtReturn.addElement(createParameterDefinition("DBPassword", "", ParameterType.PARAM_PASSWORD, "100", "Password of DBA user name"));
    
    Vector vtValue = new Vector();
    vtValue.addElement(createParameterDefinition("TableName", "", ParameterType.PARAM_TEXTBOX_MAX, "50", "Table need to clean", "0"));
    vtValue.addElement(createParameterDefinition("DateFieldName", "", ParameterType.PARAM_TEXTBOX_MAX, "50", "Date field name to be compared with current time", "1"));    
    vtValue.addElement(createParameterDefinition("KeepingDuration", "", ParameterType.PARAM_TEXTBOX_MASK, "999999990", "The number of day data should be kept in database", "2"));
    vtValue.addElement(createParameterDefinition("TempFolder", "", ParameterType.PARAM_TEXTBOX_MAX, "1024", "Temp folder path", "3"));
    vtValue.addElement(createParameterDefinition("BackupFolder", "", ParameterType.PARAM_TEXTBOX_MAX, "1024", "Backup folder path", "4"));
    vtValue.addElement(createParameterDefinition("FileNameFormat", "", ParameterType.PARAM_TEXTBOX_MAX, "256", "Exported file name, can use $TableName, $Date, $Time, $DataDate as parameter", "5"));
    
    Vector vt = new Vector();    
    vt.addElement(BACKUP_TYPE_DIRECTLY);
    vt.addElement(BACKUP_TYPE_DAILY);
    vt.addElement(BACKUP_TYPE_MONTHLY);
    vt.addElement(BACKUP_TYPE_YEARLY);
    vtValue.addElement(createParameterDefinition("BackupStyle", "", ParameterType.PARAM_COMBOBOX, vt, "Style of backup folder", "6"));
    
    vt = new Vector();    
    vt.addElement("Y");
    vt.addElement("N");
    vtValue.addElement(createParameterDefinition("ShowHeader", "", ParameterType.PARAM_COMBOBOX, vt, "Show header in exported file or not", "7"));
    vtValue.addElement(createParameterDefinition("EOFSymbol", "", ParameterType.PARAM_TEXTBOX_MAX, "100", "End of field symbol", "8"));
    vtValue.addElement(createParameterDefinition("EORSymbol", "", ParameterType.PARAM_TEXTBOX_MAX, "100", "End of record symbol", "9"));
    vt = new Vector();    
    vt.addElement(COMPRESS_METHOD_NOT_COMPRESS);
    vt.addElement(COMPRESS_METHOD_GZIP);
    vt.addElement(COMPRESS_METHOD_ZIP);
    vtValue.addElement(createParameterDefinition("CompressMethod", "", ParameterType.PARAM_COMBOBOX, vt, "Compress method", "10"));
    
    vt = new Vector();    
    vt.addElement(MODE_BACKUP);
    vt.addElement(MODE_BACKUP_CLEAN);
    vt.addElement(MODE_CLEAN);
    vtValue.addElement(createParameterDefinition("CleaningMethod", "", ParameterType.PARAM_COMBOBOX, vt, "Seting cleaning and backup mode", "11"));
    
    vt = new Vector();    
    vt.addElement("Hourly");
    vt.addElement("Daily");
    vt.addElement("Monthly");
    vt.addElement("Yearly");
    vtValue.addElement(createParameterDefinition("DataStyle", "", ParameterType.PARAM_COMBOBOX, vt, "Style of datafile, can be Hourly (data file contain data of an hour), Daily (data file contain data of a day), Monthly, Yearly", "12"));
    
    vtValue.addElement(createParameterDefinition("BeforeCleaningSQL", "", ParameterType.PARAM_TEXTAREA_MAX, "8192", "SQL to be executed before cleaning an unit. Can use $DataDate as parameter.", "13"));
    vtValue.addElement(createParameterDefinition("AfterCleaningSQL", "", ParameterType.PARAM_TEXTAREA_MAX, "8192", "SQL to be executed after cleaning an unit. Can use $DataDate as parameter.", "14"));
    
    vt = new Vector();
    vt.addElement(createParameterDefinition("ForeignTable", "", ParameterType.PARAM_TEXTBOX_MAX, "50", "Table have foreign key refer to table to be cleaned", "0"));
    vt.addElement(createParameterDefinition("ForeignField", "", ParameterType.PARAM_TEXTBOX_MAX, "50", "Field in foreign table refer to primary key of primary table", "1"));
    vt.addElement(createParameterDefinition("PrimaryField", "", ParameterType.PARAM_TEXTBOX_MAX, "50", "Field in primary table which be refered by foreign field", "2"));
    vt.addElement(createParameterDefinition("DateFieldName", "", ParameterType.PARAM_TEXTBOX_MAX, "50", "Date field name to be compared with current time, may be empty if not available", "3"));    
        
    vtValue.addElement(createParameterDefinition("ReferenceList", "", ParameterType.PARAM_TABLE, vt, "List of reference need to be cleaned", "15"));                
    vtValue.addElement(createParameterDefinition("LastCleaningDate", "", ParameterType.PARAM_TEXTBOX_MAX, "8192", "Last date when data was cleaned", "16"));
    vtReturn.addElement(createParameterDefinition("CleanSetting", "", ParameterType.PARAM_TABLE, vtValue, ""));
    
    vtReturn.addAll(super.getParameterDefinition());
    removeParameterDefinition(vtReturn, "ConnectDB");
    
    return vtReturn;
  }
  
  /**
   * Loads every row once so a bad row fails at validation time rather than halfway through a
   * cleaning session. The table name is the key, so two rows for the same table are rejected.
   */
  public void validateParameter() throws Exception {
    super.validateParameter();
    Vector vtUnique = new Vector();
    for (int i = 0; i < mvtCleanSetting.size(); i++) {
      Vector vtRow = (Vector) mvtCleanSetting.elementAt(i);
      if (vtUnique.indexOf(vtRow.elementAt(0)) >= 0) {
        throw new AppException("FSS-00010", "DBDataCleaner.validateParameter", "CleanSetting.TableName");
      }
      loadOneCleanSetting(vtRow);
      vtUnique.addElement(vtRow.elementAt(0));
    }
  }
  
  /**
   * Overwrites the shared m* fields with one row's values. Callers must call this again before
   * processData for each row, as processSession does.
   */
  public void loadOneCleanSetting(Vector vtRow) throws Exception {
    mstrTableName = ParameterUtil.loadMandatory("CleanSetting.TableName", vtRow.elementAt(0).toString());
    mstrDateFieldName = ParameterUtil.loadMandatory("CleanSetting.DateFieldName", vtRow.elementAt(1).toString());     
    miKeepingDuration = ParameterUtil.loadInteger("CleanSetting.KeepingDuration", vtRow.elementAt(2).toString());
    mstrTempFolder = ParameterUtil.loadDirectory("CleanSetting.TempFolder", vtRow.elementAt(3).toString(), true, true);
    mstrBackupFolder = ParameterUtil.loadDirectory("CleanSetting.BackupFolder", vtRow.elementAt(4).toString(),  true, true);
    mstrFileNameFormat = ParameterUtil.loadMandatory("CleanSetting.FileNameFormat", vtRow.elementAt(5).toString());
    // $DataDate is required because each cleaned unit is exported to its own file. Without it,
    // every unit of a table would get the same name.
    if (mstrFileNameFormat.indexOf("$DataDate") < 0) {
      throw new AppException("$DataDate have to be included in file name", "validateParameter", "FileNameFormat");
    }
    
    mstrBackupStyle = ParameterUtil.loadMandatory("CleanSetting.BackupStyle", vtRow.elementAt(6).toString());
    mbShowHeader = ParameterUtil.loadMandatory("CleanSetting.ShowHeader", vtRow.elementAt(7).toString()).equals("Y");
    // Symbols are unescaped, so a setting written as \t or \r\n becomes the real control
    // characters. They are then encoded with the platform default charset.
    mbtEOFSymbol = StringEscapeUtil.unescapeJava(ParameterUtil.loadMandatory("CleanSetting.EOFSymbol", vtRow.elementAt(8).toString())).getBytes();
    mbtEORSymbol = StringEscapeUtil.unescapeJava(ParameterUtil.loadMandatory("CleanSetting.EORSymbol", vtRow.elementAt(9).toString())).getBytes();
    mstrCompressMethod = ParameterUtil.loadMandatory("CleanSetting.CompressMethod", vtRow.elementAt(10).toString());
    
    mstrCleaningMethod = ParameterUtil.loadMandatory("CleanSetting.CleaningMethod", vtRow.elementAt(11).toString());
    mstrDataStyle = ParameterUtil.loadMandatory("CleanSetting.DataStyle", vtRow.elementAt(12).toString());
    mstrBeforeSQL = StringUtil.nvl(vtRow.elementAt(13), "");
    mstrAfterSQL = StringUtil.nvl(vtRow.elementAt(14), ""); 
    // A missing or non-Vector reference list is treated as an empty list, so only the main table
    // is processed.
    if (vtRow.elementAt(15) != null && vtRow.elementAt(15) instanceof Vector) {
      mvtReferenceList = (Vector)vtRow.elementAt(15);
      String strForeignTable;
      String strForeignField;            
      String strUnique;
            
      Vector vtUnique = new Vector();
      for (int iIndex = 0; iIndex < mvtReferenceList.size(); iIndex++) {
        Vector vtReference = (Vector) mvtReferenceList.elementAt(iIndex);
        strForeignTable = ParameterUtil.loadMandatory("CleanSetting.ReferenceList.ForeignTable", (String)vtReference.elementAt(0));
        strForeignField = ParameterUtil.loadMandatory("CleanSetting.ReferenceList.ForeignField", (String)vtReference.elementAt(1));        
        ParameterUtil.loadMandatory("CleanSetting.ReferenceList.PrimaryField", (String)vtReference.elementAt(2));
        // A reference is identified by table plus field. The same foreign table may appear more
        // than once, but only with a different referring field.
        strUnique = new StringBuffer().append(strForeignTable).append("|").append(strForeignField).toString();
        if (vtUnique.indexOf(strUnique) >= 0) { 
          throw new AppException("FSS-00010", "DBDataCleaner.validateParameter", "CleanSetting.ReferenceList.ForeignTable");
        }
        vtUnique.addElement(strUnique);
      }
            
    } else {
      mvtReferenceList = new Vector();
    }    
        
    // Empty means nothing has been cleaned yet for this table, so processData starts from the
    // oldest row.
    mstrLastCleaningDate = StringUtil.nvl(vtRow.elementAt(16), "");    
  }
  
  /**
   * Handles settings rows one after another on a single connection. The loop stops between tables
   * once miThreadCommand becomes 2, and the connection is closed even if a table fails.
   */
  protected void processSession() throws Exception {
    logMonitor("Start cleaning database");   
    
    Connection cn = null;
    try {
      cn =  Database.getConnection(mstrDBUrl, mstrDBUserName, mstrDBPassword);
      Vector vtRow;      
      for (int i = 0; i < mvtCleanSetting.size() && miThreadCommand != 2; i++) {
        vtRow = (Vector)mvtCleanSetting.elementAt(i);
        loadOneCleanSetting(vtRow);
        processData(cn, vtRow);
      }          
    } finally {
      Database.closeObject(cn);
    }
    logMonitor("Cleaning database completed");
  }

  /**
   * Processes a table one time unit (hour, day, month or year) at a time, from the oldest unit up
   * to the keeping limit. After each unit it saves that unit's date into the row's
   * LastCleaningDate (element 16) and stores the config, so a later run continues from there.
   */
  public void processData(Connection cn, Vector vtRow) throws Exception {
    String strDBDateFormat = null;
    String strJavaDateFormat = null;
    String strSQLGetNextDate = null; 
    String strCondition = null;    
    String strForeignCondition = null;
    
    // The DB format and the Java format must describe the same text, for example YYYYMMDDHH24 and
    // yyyyMMddHH. Dates produced by the query and by Java are then compared as plain strings.
    if (mstrDataStyle.equals("Hourly")) {
      // Unknown DataStyle values fall through to the final else and are handled as daily.
      strDBDateFormat = "YYYYMMDDHH24";
      strJavaDateFormat = "yyyyMMddHH";
      
      // Finds the first unit after $DataDate that still has rows older than the keeping limit.
      // Empty units are skipped instead of stepping one unit at a time. In Oracle date arithmetic,
      // + 1/24 adds one hour.
      strSQLGetNextDate = new StringBuffer().append("SELECT TO_CHAR(MIN(").append(mstrDateFieldName).append("),'").append(strDBDateFormat).append("') FROM ")
                                            .append(mstrTableName).append(" WHERE ").append(mstrDateFieldName).append(" >= TO_DATE($DataDate,'")
                                            .append(strDBDateFormat).append("') + 1/24")
                                            .append(" AND ").append(mstrDateFieldName).append(" < SYSDATE-").append(miKeepingDuration).toString();
      
      // Half-open range: start of the unit inclusive, start of the next unit exclusive. Rows on a
      // boundary therefore fall into exactly one unit.
      strCondition = new StringBuffer().append(mstrDateFieldName).append(" >= TO_DATE($DataDate,'").append(strDBDateFormat).append("') AND ")
                                       .append(mstrDateFieldName).append(" < TO_DATE($DataDate,'").append(strDBDateFormat).append("') + 1/24").toString();
      
      // $ForeignDateField is filled in per reference, so the same range can be applied to a
      // foreign table's own date column.
      strForeignCondition = new StringBuffer().append("$ForeignDateField >= TO_DATE($DataDate,'").append(strDBDateFormat).append("') AND ")
                                              .append("$ForeignDateField < TO_DATE($DataDate,'").append(strDBDateFormat).append("') + 1/24").toString();
    } else if (mstrDataStyle.equals("Monthly")) {
      strDBDateFormat = "YYYYMM";
      strJavaDateFormat = "yyyyMM";
      
      // ADD_MONTHS is used for month and year steps because those units have no fixed number of
      // days.
      strSQLGetNextDate = new StringBuffer().append("SELECT TO_CHAR(MIN(").append(mstrDateFieldName).append("),'").append(strDBDateFormat).append("') FROM ")
                                            .append(mstrTableName).append(" WHERE ").append(mstrDateFieldName).append(" >= ADD_MONTHS(TO_DATE($DataDate,'")
                                            .append(strDBDateFormat).append("'),1)")
                                            .append(" AND ").append(mstrDateFieldName).append(" < SYSDATE-").append(miKeepingDuration).toString();
      
      strCondition = new StringBuffer().append(mstrDateFieldName).append(" >= TO_DATE($DataDate,'").append(strDBDateFormat).append("') AND ")
                                       .append(mstrDateFieldName).append(" < ADD_MONTHS(TO_DATE($DataDate,'").append(strDBDateFormat).append("'),1)").toString();
      
      strForeignCondition = new StringBuffer().append("$ForeignDateField >= TO_DATE($DataDate,'").append(strDBDateFormat).append("') AND ")
                                              .append("$ForeignDateField < ADD_MONTHS(TO_DATE($DataDate,'").append(strDBDateFormat).append("'),1)").toString();
    } else if (mstrDataStyle.equals("Yearly")) {
      strDBDateFormat = "YYYY";
      strJavaDateFormat = "yyyy";
      
      strSQLGetNextDate = new StringBuffer().append("SELECT TO_CHAR(MIN(").append(mstrDateFieldName).append("),'").append(strDBDateFormat).append("') FROM ")
                                            .append(mstrTableName).append(" WHERE ").append(mstrDateFieldName).append(" >= ADD_MONTHS(TO_DATE($DataDate,'")
                                            .append(strDBDateFormat).append("'),12)")
                                            .append(" AND ").append(mstrDateFieldName).append(" < SYSDATE-").append(miKeepingDuration).toString();
      
      strCondition = new StringBuffer().append(mstrDateFieldName).append(" >= TO_DATE($DataDate,'").append(strDBDateFormat).append("') AND ")
                                       .append(mstrDateFieldName).append(" < ADD_MONTHS(TO_DATE($DataDate,'").append(strDBDateFormat).append("'),12)").toString();
            
      strForeignCondition = new StringBuffer().append("$ForeignDateField >= TO_DATE($DataDate,'").append(strDBDateFormat).append("') AND ")
                                              .append("$ForeignDateField < ADD_MONTHS(TO_DATE($DataDate,'").append(strDBDateFormat).append("'),12)").toString();
    } else {
      // + 1 in Oracle date arithmetic is one day.
      strDBDateFormat = "YYYYMMDD";
      strJavaDateFormat = "yyyyMMdd";
      
      strSQLGetNextDate = new StringBuffer().append("SELECT TO_CHAR(MIN(").append(mstrDateFieldName).append("),'").append(strDBDateFormat).append("') FROM ")
                                            .append(mstrTableName).append(" WHERE ").append(mstrDateFieldName).append(" >= TO_DATE($DataDate,'")
                                            .append(strDBDateFormat).append("') + 1")
                                            .append(" AND ").append(mstrDateFieldName).append(" < SYSDATE-").append(miKeepingDuration).toString();
      
      strCondition = new StringBuffer().append(mstrDateFieldName).append(" >= TO_DATE($DataDate,'").append(strDBDateFormat).append("') AND ")
                                       .append(mstrDateFieldName).append(" < TO_DATE($DataDate,'").append(strDBDateFormat).append("') + 1").toString();
      
      strForeignCondition = new StringBuffer().append("$ForeignDateField >= TO_DATE($DataDate,'").append(strDBDateFormat).append("') AND ")
                                              .append("$ForeignDateField < TO_DATE($DataDate,'").append(strDBDateFormat).append("') + 1").toString();
    }
    
    String strSQLGetData = new StringBuffer().append("SELECT * FROM ").append(mstrTableName).append(" WHERE ")
                                             .append(strCondition).toString();
    String strSQLCleanData = new StringBuffer().append("DELETE ").append(mstrTableName).append(" WHERE ")
                                               .append(strCondition).toString();
    // The keeping limit is computed from the application clock. The SQL limits use SYSDATE, which
    // is the database clock.
    String strMinKeepingDate = StringUtil.format(DateUtil.addDay(new Date(), -miKeepingDuration), strJavaDateFormat);
    // Fixed-width digit strings compare in date order. If the last cleaned unit is at or after the
    // keeping limit, the table is skipped without querying the database. A stored value that does
    // not parse in the current DataStyle format is ignored.
    if (mstrLastCleaningDate != null && !mstrLastCleaningDate.equals("") && 
        DateUtil.isDate(mstrLastCleaningDate, strJavaDateFormat) && mstrLastCleaningDate.compareTo(strMinKeepingDate) >= 0) {
      return;
    }
    Statement stmt = null;
    
    try {
      logMonitor(new StringBuffer().append("Start cleaning table '").append(mstrTableName).append("'").toString());
      stmt = cn.createStatement();
      String strMinDataDate;      
      // The oldest unit that has data older than the keeping limit is the starting point. A NULL
      // result (no old rows) ends the table.
      String strSQL = new StringBuffer().append("SELECT TO_CHAR(MIN(").append(mstrDateFieldName).append("),'").append(strDBDateFormat).append("') FROM ")
                                           .append(mstrTableName).append(" WHERE ").append(mstrDateFieldName).append(" < SYSDATE-").append(miKeepingDuration).toString();

      try {
        Vector vt = Database.executeQuery(cn, strSQL);
        if (vt == null || vt.size() == 0) {
          return;
        }
        strMinDataDate = ((Vector) vt.elementAt(0)).elementAt(0).toString();
        if (strMinDataDate == null || strMinDataDate.equals("")) {      
          return;
        }
      } catch (Exception ex) {
        // These Oracle error codes are mapped to messages about the configured field or table.
        // ORA-01481 is reported as a non-date field, ORA-00904 as a field not in the table, and
        // ORA-00942 as a missing table.
        if (ex.toString().indexOf("ORA-01481") >= 0) {
          throw new Exception(new StringBuffer().append("Field: ").append(mstrDateFieldName).append(" is not valid, you must enter field of Date").toString());
        } else if (ex.toString().indexOf("ORA-00904") >= 0) {
          throw new Exception(new StringBuffer().append(mstrDateFieldName).append(" does not belong to ").append(mstrTableName).append(" table").toString());
        } else if (ex.toString().indexOf("ORA-00942") >= 0) {
          throw new Exception(new StringBuffer().append("Table: ").append(mstrTableName).append(" does not exist").toString());
        } else {
          throw new Exception(ex.toString()); 
        }          
      }
      
      // Units are handled only while they start before the keeping limit, again as a string
      // comparison.
      if (strMinKeepingDate.compareTo(strMinDataDate) > 0) {
        String strSQLGetForeignData = null;
        String strForeignTable;
        String strForeignField;
        String strPrimaryField;
        String strDateFieldName;
        ResultSet rs = null;
        Vector vtReference;
        int iIndex;
        
        // Checks miThreadCommand on every unit as well, so a stop request takes effect between
        // units. The unit being processed is still finished.
        while (strMinKeepingDate.compareTo(strMinDataDate) > 0 && miThreadCommand != 2){

          //Thuc hien lenh sql truoc khi backup neu co
          if (mstrBeforeSQL != null && !mstrBeforeSQL.equals("")) {
            String str = mstrBeforeSQL;
            str = StringUtil.replaceAll(str, "$DataDate", strMinDataDate);
            CallableStatement cstmt = null;
            try {
              cstmt = cn.prepareCall(str);
              cstmt.execute();
            } finally {
              Database.closeObject(cstmt);
            }
          }

          if (mstrCleaningMethod.equals(MODE_BACKUP) || mstrCleaningMethod.equals(MODE_BACKUP_CLEAN)) {
            //Export du lieu ra file
            logMonitor(new StringBuffer().append("Start backing up data within date ").append(strMinDataDate).toString());
            // Reference tables are exported before the main table. Their rows are selected through
            // the main table's keys for this unit, so the main rows must still exist at this
            // point.
            for (iIndex = 0; iIndex < mvtReferenceList.size(); iIndex++) {
              vtReference = (Vector) mvtReferenceList.elementAt(iIndex);
              strForeignTable = ParameterUtil.loadMandatory("CleanSetting.ReferenceList.ForeignTable", (String)vtReference.elementAt(0));
              strForeignField = ParameterUtil.loadMandatory("CleanSetting.ReferenceList.ForeignField", (String)vtReference.elementAt(1));        
              strPrimaryField = ParameterUtil.loadMandatory("CleanSetting.ReferenceList.PrimaryField", (String)vtReference.elementAt(2));
              strDateFieldName = (String)vtReference.elementAt(3);              
                        
              try {
                strSQLGetForeignData = new StringBuffer().append("SELECT * FROM ").append(strForeignTable).append(" WHERE ")
                                                         .append(strForeignField).append(" IN (SELECT ").append(strPrimaryField)
                                                         .append(" FROM ").append(mstrTableName).append(" WHERE ")
                                                         .append(strCondition).append(")").toString();
                strSQLGetForeignData = StringUtil.replaceAll(strSQLGetForeignData, "$DataDate", strMinDataDate);
                // An optional date field on the reference narrows the foreign rows to the same
                // unit as well.
                if (strDateFieldName != null && !strDateFieldName.equals("")) {
                  String str = strForeignCondition;
                  str = StringUtil.replaceAll(str, "$ForeignDateField", strDateFieldName);
                  str = StringUtil.replaceAll(str, "$DataDate", strMinDataDate);
                  strSQLGetForeignData = new StringBuffer().append(strSQLGetForeignData).append(" AND ").append(str).toString(); 
                } 
                rs = stmt.executeQuery(strSQLGetForeignData);
                // Foreign rows go to a file named after the foreign table, so $TableName separates
                // them from the main table's file.
                export(rs, createFileName(strMinDataDate, strForeignTable));
              } catch (Exception e) {
                System.out.println(strSQLGetForeignData);
                throw e;
              } finally {
                Database.closeObject(rs);
              }            
            }
            
            try {
              String str = strSQLGetData;
              str = StringUtil.replaceAll(str, "$DataDate", strMinDataDate);
              rs = stmt.executeQuery(str);            
              export(rs, createFileName(strMinDataDate, mstrTableName));
            } finally {
              Database.closeObject(rs);
            }          
            logMonitor(new StringBuffer().append("Backing up data within date ").append(strMinDataDate).append(" completed").toString());
          }
          // When the mode is backup only, no rows are deleted. The loop still moves forward and
          // records progress.
          if (mstrCleaningMethod.equals(MODE_CLEAN) || mstrCleaningMethod.equals(MODE_BACKUP_CLEAN)) {
            logMonitor(new StringBuffer().append("Start deleting data within date ").append(strMinDataDate).toString());
            //Xoa du lieu
            int iCount;
            // Referencing rows are deleted first. The IN subquery reads keys from the main table,
            // so deleting the main rows first would leave it empty and keep the foreign rows. It
            // also avoids failing on foreign key constraints.
            for (iIndex = 0; iIndex < mvtReferenceList.size(); iIndex++) {
              vtReference = (Vector) mvtReferenceList.elementAt(iIndex);
              strForeignTable = ParameterUtil.loadMandatory("CleanSetting.ReferenceList.ForeignTable", (String)vtReference.elementAt(0));
              strForeignField = ParameterUtil.loadMandatory("CleanSetting.ReferenceList.ForeignField", (String)vtReference.elementAt(1));        
              strPrimaryField = ParameterUtil.loadMandatory("CleanSetting.ReferenceList.PrimaryField", (String)vtReference.elementAt(2));            
              logMonitor(new StringBuffer().append("Start deleting old data in table '").append(strForeignTable).append("'").toString());
              // The delete uses only the key subquery, even when the reference has its own date
              // field set.
              strSQLGetForeignData = new StringBuffer().append("DELETE ").append(strForeignTable).append(" WHERE ")
                                                       .append(strForeignField).append(" IN (SELECT ").append(strPrimaryField)
                                                       .append(" FROM ").append(mstrTableName).append(" WHERE ")
                                                       .append(strCondition).append(")").toString();
              strSQLGetForeignData = StringUtil.replaceAll(strSQLGetForeignData, "$DataDate", strMinDataDate);
              iCount = stmt.executeUpdate(strSQLGetForeignData);
              logMonitor(new StringBuffer().append("Deleting old data in table '").append(strForeignTable).append("' completed").append("\r\n\t").append(String.valueOf(iCount)).append(" records was deleted").toString());
            }
                                       
            logMonitor(new StringBuffer().append("Start deleting old data in table '").append(mstrTableName).append("'").toString());
            String str = strSQLCleanData;
            str = StringUtil.replaceAll(str, "$DataDate", strMinDataDate);
            iCount = stmt.executeUpdate(str);
            logMonitor(new StringBuffer().append("Deleting old data in table '").append(mstrTableName).append("' completed").append("\r\n\t").append(String.valueOf(iCount)).append(" records was deleted").toString());
            logMonitor(new StringBuffer().append("Deleting data within date ").append(strMinDataDate).append(" completed").toString());
          }
          // Progress is saved after the backup and delete but before the after-SQL. If the
          // after-SQL fails, this unit is already recorded and will not be redone.
          mstrLastCleaningDate = strMinDataDate;
          // Index 16 is LastCleaningDate. The row is the same object held in mvtCleanSetting, so
          // the store below persists it.
          vtRow.setElementAt(mstrLastCleaningDate, 16);
          setParameter("CleanSetting", mvtCleanSetting);
          storeConfig();

          //Thuc hien lenh sql sau khi backup neu co
          if (mstrAfterSQL != null && !mstrAfterSQL.equals("")) {
            String str = mstrAfterSQL;
            str = StringUtil.replaceAll(str, "$DataDate", strMinDataDate);
            CallableStatement cstmt = null;
            try {
              cstmt = cn.prepareCall(str);
              cstmt.execute();
            } finally {
              Database.closeObject(cstmt);
            }
          }

          // Moves to the next non-empty unit. A NULL MIN means no old rows remain, which ends the
          // loop.
          String str = strSQLGetNextDate;
          str = StringUtil.replaceAll(str, "$DataDate", strMinDataDate);
          try {
            rs = stmt.executeQuery(str);
            if (rs.next() && rs.getString(1) != null) {
              strMinDataDate = rs.getString(1);
            } else {
              break;
            }
          } finally {
            Database.closeObject(rs);
          }
        }
      }
      logMonitor(new StringBuffer().append("Cleaning table '").append(mstrTableName).append("' completed").toString());  
    } finally {
      Database.closeObject(stmt);                
    }  
  }
  
  /**
   * Writes to the temp folder, compresses if configured, removes the uncompressed file, and then
   * moves the result into the backup folder using the backup style's subfolder layout.
   */
  private void export(ResultSet rs, String strFileName) throws Exception {
    logMonitor(new StringBuffer().append("Start exporting data to file '").append(strFileName).append("'").toString());    
    // The temp folder is used as a prefix with no separator added, so it is expected to end with
    // one.
    String strTempFilePath = new StringBuffer().append(mstrTempFolder).append(strFileName).toString(); 
    
    int iCount = exportFile(rs, rs.getMetaData(), strTempFilePath);    
    String strBackupFileName = strFileName;
    if (mstrCompressMethod.equals(COMPRESS_METHOD_GZIP)) {
      strBackupFileName = new StringBuffer().append(strBackupFileName).append(".gz").toString();
      SmartZip.GZip(strTempFilePath, new StringBuffer().append(strTempFilePath).append(".gz").toString());
      FileUtil.deleteFile(strTempFilePath);
    } else if (mstrCompressMethod.equals(COMPRESS_METHOD_ZIP)) {
      strBackupFileName = new StringBuffer().append(strBackupFileName).append(".zip").toString();
      SmartZip.Zip(strTempFilePath, new StringBuffer().append(strTempFilePath).append(".zip").toString(), false);
      FileUtil.deleteFile(strTempFilePath);
    }
    
    // The returned path is the final location and is only used for the log.
    String strBackupPath = FileUtil.backup(mstrTempFolder, mstrBackupFolder, strBackupFileName, strBackupFileName, mstrBackupStyle, false);
    logMonitor(new StringBuffer().append("Exporting data to file '").append(strBackupPath).append("' completed").append("\r\n\t").append(String.valueOf(iCount)).append(" records was exported").toString());    
  }
  
  /**
   * Placeholders are plain text replacements. $Date and $Time use the current time, while
   * $DataDate is the unit being cleaned.
   */
  public String createFileName(String strDataDate, String strTableName) {
    String strReturn = mstrFileNameFormat;
    Date dtCurrent = new Date();
    strReturn = StringUtil.replaceAll(strReturn, "$TableName", strTableName);
    strReturn = StringUtil.replaceAll(strReturn, "$DataDate", strDataDate);
    strReturn = StringUtil.replaceAll(strReturn, "$Date", Global.FORMAT_DATE.format(dtCurrent));
    strReturn = StringUtil.replaceAll(strReturn, "$Time", Global.FORMAT_DATE_TIME.format(dtCurrent));
    return strReturn;
  }
  
  /**
   * Returns the number of data rows written; the header line is not counted. Fields are separated
   * by the EOF symbol only between fields, and every line, including the header, ends with the EOR
   * symbol.
   */
  public int exportFile(ResultSet rs, ResultSetMetaData metadata, String strFileName) throws Exception {    
    FileOutputStream os = null;
    BufferedOutputStream bos = null;
    try {
      File fl = new File(strFileName);  
      // The parent folder is created if missing, so a file name format containing subfolders still
      // works.
      FileUtil.forceFolderExist(fl.getParent());
      fl = new File(strFileName);
      os = new FileOutputStream(fl);
      // An 8 MB buffer limits the number of disk writes on large exports.
      bos = new BufferedOutputStream(os, BUFFER_SIZE);
      
      String strFieldValue;
      int iFieldIndex;
      int iFieldCount = metadata.getColumnCount();
      
      if (mbShowHeader) {
        for (iFieldIndex = 0; iFieldIndex < iFieldCount; iFieldIndex++) {        
          // Column names are Java-escaped the same way values are, so the header follows the same
          // quoting rules as the data.
          bos.write(StringEscapeUtil.escapeJava(metadata.getColumnName(iFieldIndex + 1)).getBytes());
          if (iFieldIndex < iFieldCount-1) {
            bos.write(mbtEOFSymbol);
          }
        }
        bos.write(mbtEORSymbol);
      }
      int iCount = 0;
      while (rs.next()) {        
        for (iFieldIndex = 0; iFieldIndex < iFieldCount; iFieldIndex++) {                
          // SQL NULL is written as an empty string, so it cannot be told apart from an empty value
          // in the file. Values are Java-escaped, so a raw newline in the data appears as \n.
          strFieldValue = StringEscapeUtil.escapeJava(StringUtil.nvl(rs.getString(iFieldIndex + 1), ""));          
          bos.write(strFieldValue.getBytes());
          if (iFieldIndex < iFieldCount-1) {
            bos.write(mbtEOFSymbol);
          }
        }
        bos.write(mbtEORSymbol);
        iCount++;
      }    
      // Closed explicitly so that a failure while flushing throws before the count is returned.
      // The finally block then closes quietly again on any error path.
      bos.close();
      os.close();
      return iCount;      
    } finally {
      FileUtil.safeClose(bos);
      FileUtil.safeClose(os);
    }    
  }     
}
