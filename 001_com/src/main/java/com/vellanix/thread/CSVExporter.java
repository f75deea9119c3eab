/*
 * Exports database rows into delimited CSV files, one file per name returned by a naming query.
 * processSession runs that query and calls exportFile for each non-empty name until a stop command
 * arrives. exportFile wraps one file in a single transaction: optional pre SQL, copying the
 * template to a temp path, mapping the configured fields to CSV columns, writing one row per
 * data-query row, saving, moving into the export folder, optional zipping, optional post SQL, then
 * logging and commit. The field mapping and the record count are instance state that is rebuilt or
 * reset for each file.
 */
package com.vellanix.thread;

import com.vellanix.csv.CSVUtil;
import com.vellanix.sql.Database;
import com.vellanix.util.AppException;
import com.vellanix.util.FileUtil;
import com.vellanix.util.SmartZip;
import com.vellanix.util.StringEscapeUtil;
import com.vellanix.util.StringUtil;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

public class CSVExporter extends ManageableThread 
{
	protected int[] miFieldList;	// List of field in the CSV file will be exported to
	protected int miFieldCount;		// Number of field in CSV file will be exported to
	protected boolean mbCompressFile;	// if TRUE then ZIP the csv file to save size
	
	protected String	mstrExportDir;		// Name of the folder where export CSV file will be place
	protected String	mstrTempDir;		// Temp folder
	protected String	mstrCSVTemplate;	// Name of the template resource copied to the temp file
	protected String	mstrFieldList;		// List of field in the CSV file will be exported to
	protected String	mstrSQLNameCommand;	// Query returning the CSV file names in its first column
	protected String 	mstrSQLCommand;		// Query need to be run to get data
	protected String	mstrPreCommand;		// SQL command need to execute before export 1 CSV file
	protected String	mstrPstCommand;		// SQL command need to execute after export 1 CSV file
	protected int		miTotalFile;		// Total CSV file need to be crated
	/**
	 * Both separators are overwritten by fillParameter from EORSymbol and EOFSymbol.
	 */
	protected String 	mstrEORSymbol = "\n";
	protected String	mstrEOFSymbol = "\t";
	protected int miRecordCount = 0;	// Total records has been processed
	
	@Override
	@SuppressWarnings("unchecked")	
	public void fillParameter() throws AppException 
	{
		super.fillParameter();
		// Escapes in the configured text are turned into real characters, so a typed \t becomes a
		// tab separator.
		mstrEOFSymbol = StringEscapeUtil.unescapeJava(loadMandatory("EOFSymbol"));
		mstrEORSymbol = StringEscapeUtil.unescapeJava(loadMandatory("EORSymbol"));
		mstrExportDir = loadDirectory("ExportDir", true, true);
		mstrTempDir = loadDirectory("TempDir", true, true);
		mstrCSVTemplate = loadMandatory("CSVTemplate");
		mstrFieldList = loadMandatory("FieldList");
		mstrSQLNameCommand = loadMandatory("SQLNameCommand");
		mstrSQLCommand = loadMandatory("SQLCommand");
		mstrPreCommand = StringUtil.nvl(getParameter("PreCommand"), "");
		mstrPstCommand = StringUtil.nvl(getParameter("PstCommand"), "");
		mbCompressFile = "Y".equals(getParameter("CompressFile"));
		// Always connects to the database, and the ConnectDB option is also removed from the
		// definitions below.
		mbAutoConnectDB = true;
	}
	@Override
	@SuppressWarnings("unchecked")
	public Vector getParameterDefinition() 
	{
		// New definitions are added after the superclass ones in the returned vector.
		Vector vtReturn = super.getParameterDefinition();
		vtReturn.addElement(createParameterDefinition("EOFSymbol", "", ParameterType.PARAM_TEXTBOX_MAX, "100")); 
		vtReturn.addElement(createParameterDefinition("EORSymbol", "", ParameterType.PARAM_TEXTBOX_MAX, "100"));
		vtReturn.addElement(createParameterDefinition("ExportDir", "", ParameterType.PARAM_TEXTBOX_MAX, "1024", "Folder where the CSV files are placed"));
		vtReturn.addElement(createParameterDefinition("TempDir", "", ParameterType.PARAM_TEXTBOX_MAX, "1024", "Temp folder where a CSV file is written before it is moved"));
		vtReturn.addElement(createParameterDefinition("CSVTemplate", "", ParameterType.PARAM_TEXTBOX_MAX, "1024", "Template file (or class path resource) copied to the head of each CSV file"));
		vtReturn.addElement(createParameterDefinition("FieldList", "", ParameterType.PARAM_TEXTBOX_MAX, "1024", "CSV fields, comma separated, in the order of the data query columns"));
		vtReturn.addElement(createParameterDefinition("SQLNameCommand", "", ParameterType.PARAM_TEXTAREA_MAX, "8192", "Query returning the CSV file names in its first column. Can use $ThreadID as parameter"));
		vtReturn.addElement(createParameterDefinition("SQLCommand", "", ParameterType.PARAM_TEXTAREA_MAX, "8192", "Query returning the data of a file. Can use $ThreadID, $FileName as parameter"));
		vtReturn.addElement(createParameterDefinition("PreCommand", "", ParameterType.PARAM_TEXTAREA_MAX, "8192", "SQL executed before exporting a file. Can use $ThreadID, $FileName, $LogID, $RecordCount, $CommitCount, $ErrorCount as parameter"));
		vtReturn.addElement(createParameterDefinition("PstCommand", "", ParameterType.PARAM_TEXTAREA_MAX, "8192", "SQL executed after exporting a file. Can use $ThreadID, $FileName, $LogID, $RecordCount, $CommitCount, $ErrorCount as parameter"));
		Vector vtValue = new Vector();
		vtValue.addElement("Y");
		vtValue.addElement("N");
		vtReturn.addElement(createParameterDefinition("CompressFile", "N", ParameterType.PARAM_COMBOBOX, vtValue, "Zip each CSV file"));
		this.removeParameterDefinition(vtReturn, "ConnectDB");
		return vtReturn;
	}	
	
	/**
	 * Splits FieldList on commas and resolves each name to its column index in flCSV, so field i
	 * of the list is written from data-query column i+1 into CSV column miFieldList[i]. An empty
	 * list gives zero fields. Any name the CSV does not know aborts with an IOException naming it.
	 */
	public void buildFieldList(CSVUtil flCSV) throws Exception
	{
		int iPosition;
		String strFieldList = StringUtil.nvl(mstrFieldList, "");
		Vector vtFieldList = new Vector();
		     
        // Example: "ID, Name ,Amount" yields ID, then Name (the rest is trimmed to "Name
        // ,Amount"), then Amount after the loop. A comma at index 0 of the remaining text ends the
        // loop, and the remainder is kept as one name.
        while((iPosition = strFieldList.indexOf(',')) > 0)
        {
		    vtFieldList.add(strFieldList.substring(0, iPosition).trim());        
		    
            strFieldList = strFieldList.substring(iPosition + 1, strFieldList.length()).trim();
        }

        if(strFieldList.length() > 0)
		    vtFieldList.add(strFieldList);

		miFieldCount = vtFieldList.size();
		miFieldList = new int[miFieldCount];	
		for(int iFieldIndex = 0; iFieldIndex < miFieldList.length; iFieldIndex++)
		{
			miFieldList[iFieldIndex] = flCSV.getFieldIndex((String)vtFieldList.elementAt(iFieldIndex));
			if (miFieldList[iFieldIndex] < 0)
				throw new IOException("Field with name " + 
                                        (String)vtFieldList.elementAt(iFieldIndex) + 
                                        " does not exist in CSV file");
		}
	}
	public void processSession() throws Exception
	{
		
		String strSQL = StringUtil.nvl(mstrSQLNameCommand, "");
		// $ThreadID is substituted as is, with no quote escaping, unlike $FileName in the other
		// queries.
		strSQL = StringUtil.replaceAll(strSQL, "$ThreadID", mstrThreadID);
		Statement stmt = mcnMain.createStatement();
		ResultSet rs = stmt.executeQuery(strSQL);
		miTotalFile = 0;
		// command 2 requests the thread to stop
		while(rs.next() && miThreadCommand!= COMMAND_STOP)
		{
			String strCSVFileName = rs.getString(1);
			// Null or empty names are skipped and not counted in miTotalFile. The result of
			// exportFile is not checked, so a failed file still counts.
			if ((strCSVFileName != null)&&(strCSVFileName.length() > 0))
			{
				exportFile(strCSVFileName);
				miTotalFile ++;
			}
		}
		rs.close();
		stmt.close();
	}

	public void exportData(ResultSet rsSrc, CSVUtil flDst)  throws IOException, SQLException
	{
		// A new row is added first so that setFieldValue fills that row, and null column values
		// are written as empty text.
		flDst.addRow();
		for (int iFieldIndex = 0; iFieldIndex < miFieldCount; iFieldIndex++)
		{
					String strVal = rsSrc.getString(iFieldIndex + 1);
					if (strVal == null)
						strVal = "";
					flDst.setFieldValue(strVal, miFieldList[iFieldIndex]);		
		}
	}

	public void executePreCommand(String strFileName)  throws Exception
	{
		if((mstrPreCommand != null)&&(mstrPreCommand.length() > 0))
		{
			String strSQL = mstrPreCommand;
			strSQL = StringUtil.replaceAll(strSQL,"$ThreadID", mstrThreadID);
			// $RecordCount and $CommitCount both get miRecordCount, which exportFile has just
			// reset, so here they are 0; $ErrorCount is always 0.
			strSQL = StringUtil.replaceAll(strSQL,"$FileName", escapeSQLValue(strFileName));
			strSQL = StringUtil.replaceAll(strSQL,"$LogID", mstrLogID);
			strSQL = StringUtil.replaceAll(strSQL,"$RecordCount", String.valueOf(miRecordCount));
			strSQL = StringUtil.replaceAll(strSQL,"$CommitCount", String.valueOf(miRecordCount));
			strSQL = StringUtil.replaceAll(strSQL,"$ErrorCount", String.valueOf(0));
			Statement stmt = mcnMain.createStatement();
			stmt.executeUpdate(strSQL);
			stmt.close();
		}
	}
	public void executePstCommand(String strFileName)  throws Exception
	{
		if((mstrPstCommand != null)&&(mstrPstCommand.length() > 0))
		{
			String strSQL = mstrPstCommand;
			strSQL = StringUtil.replaceAll(strSQL,"$ThreadID", mstrThreadID);
			// Runs after the rows are written, so $RecordCount and $CommitCount carry the exported
			// row count, e.g. 250 for 250 rows.
			strSQL = StringUtil.replaceAll(strSQL,"$FileName", escapeSQLValue(strFileName));
			strSQL = StringUtil.replaceAll(strSQL,"$LogID", mstrLogID);
			strSQL = StringUtil.replaceAll(strSQL,"$RecordCount", String.valueOf(miRecordCount));
			strSQL = StringUtil.replaceAll(strSQL,"$CommitCount", String.valueOf(miRecordCount));
			strSQL = StringUtil.replaceAll(strSQL,"$ErrorCount", String.valueOf(0));
			Statement stmt = mcnMain.createStatement();
			stmt.executeUpdate(strSQL);
			stmt.close();
		}
	}

	/**
	 * Hook called after the CSV is stored in the temp folder and before it is moved; an exception
	 * thrown here fails the whole file.
	 */
	public void afterSaveFile(String strFileName)  throws Exception
	{
	}

	private static String escapeSQLValue(String strValue)
	{
		if (strValue == null)
			return null;
		// Doubles single quotes so the name fits inside a SQL string literal, e.g. O'Brien.csv
		// becomes O''Brien.csv.
		return StringUtil.replaceAll(strValue, "'", "''");
	}
	/**
	 * Returns true only when every step succeeded and the transaction was committed. Any
	 * exception, including a stop request, is logged as a failed file and returns false.
	 */
	public boolean exportFile(String strFileName)
	{
		logMonitor("Start exporting data to file " + strFileName);
		miRecordCount = 0;
		CSVUtil flCSV = null;
		Statement stmt = null;
		ResultSet rs = null;
        try
		{			
			// Auto-commit is off so the pre SQL, log records and post SQL of this file are
			// committed together.
			mcnMain.setAutoCommit(false);
			executePreCommand(strFileName);
			logStart(strFileName);
			
			// The name is appended straight to each directory string, and a null directory becomes
			// "/".
			String strFilePath = StringUtil.nvl(mstrExportDir,"/") + strFileName;
			String strTmpFile = StringUtil.nvl(mstrTempDir,"/") + strFileName;
			// The template named by CSVTemplate is copied to the temp path before any row is
			// written.
			FileUtil.copyResource(this.getClass(), StringUtil.nvl(mstrCSVTemplate,""), strTmpFile);
			flCSV = new CSVUtil(mstrEOFSymbol, mstrEORSymbol);			
			// The CSV columns are set from the same FieldList text that buildFieldList then looks
			// up.
			flCSV.setColumnList(StringUtil.toStringVector(mstrFieldList));
			buildFieldList(flCSV);
			
			String strSQL = StringUtil.nvl(mstrSQLCommand, "");
			strSQL = StringUtil.replaceAll(strSQL, "$ThreadID", mstrThreadID);
			strSQL = StringUtil.replaceAll(strSQL, "$FileName", escapeSQLValue(strFileName));
			stmt = mcnMain.createStatement();
			rs = stmt.executeQuery(strSQL);
			while(rs.next() && miThreadCommand!= COMMAND_STOP)
			{
				exportData(rs, flCSV);
				miRecordCount ++;
			}
			// A stop request that cut the loop short becomes an exception, so the partial file is
			// never stored or moved.
			if (miThreadCommand == COMMAND_STOP)
				throw new SQLException("Thread interrupted");
			rs.close();
			stmt.close();
			flCSV.store(strTmpFile);
			afterSaveFile(strFileName);
			// The file appears in the export folder only after it is complete in the temp folder.
			FileUtil.renameFile(strTmpFile, strFilePath);
			
			if (mbCompressFile)
			{
			
				// The zip is written next to the CSV, e.g. out/a.csv becomes out/a.csv.zip, and
				// the plain file is then deleted.
				SmartZip.Zip(strFilePath, strFilePath + ".zip", false);
				FileUtil.deleteFile(strFilePath);
			}
			executePstCommand(strFileName);
			logComplete(String.valueOf(miRecordCount), String.valueOf(miRecordCount), String.valueOf(0), "S");
			mcnMain.commit();
			mcnMain.setAutoCommit(true);
			String strLog = "\r\n\tExport file "+ strFileName +" completed"
							+"\r\n\tResult:";
			strLog = strLog +"\r\n\t\tTotal records:\t\t"+ String.valueOf(miRecordCount);
			strLog = strLog +"\r\n\t\tSuccess records:\t"+ String.valueOf(miRecordCount);
			strLog = strLog +"\r\n\t\tError records:\t\t"+ String.valueOf(0);
			this.logMonitor(strLog);
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			try
			{
				String strLog = "Error occured\n\t" + e.getLocalizedMessage();
				strLog = strLog + "\n\tExport file "+ strFileName +" failed\n\t";
				this.logMonitor(strLog, shouldAlertByMail());
				this.logDetail(e.getLocalizedMessage(), "", "");
				
				// On failure the success and commit counts are 0 and the rows read so far are
				// reported as errors. The commit that follows also keeps any changes the pre SQL
				// made.
				this.logComplete(String.valueOf(0), String.valueOf(0), String.valueOf(miRecordCount), "F");
				mcnMain.commit();
				mcnMain.setAutoCommit(true);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		finally
		{
			// A stop request or a failure while reading leaves them open otherwise
			Database.closeObject(rs);
			Database.closeObject(stmt);
		}
		return false;
	}
}
