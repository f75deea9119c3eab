package com.vellanix.thread;

import com.vellanix.csv.CSVUtil;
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

public class CSVExporter extends ManageableThread {

	// Thread parameter
	protected int[] miFieldList;		// List of field in the CSV file will be exported to
	protected int miFieldCount;			// Number of field in CSV file will be exported to;

	protected boolean mbCompressFile;	// if TRUE then ZIP the csv file to save size
	
	protected String mstrExportDir;		// Name of the folder where export CSV file will be place
	protected String mstrTempDir;		// Temp folder
	protected String mstrCSVTemplate;	// Name of the template resource copied to the temp file

	// List of CSV file need to export
	protected String mstrFieldList;		// List of field in the CSV file will be exported to
	protected String mstrSQLNameCommand;// Name of the query need to return a
										// list of CSV file need to be export.
										// The first column in this query need to be
										// frequently CSV file name need to exported

	protected String mstrSQLCommand;	// Name of the query need to be run to get data
	protected String mstrPreCommand;	// SQL command need to execute before export 1 CSV file
	protected String mstrPstCommand;	// SQL command need to execute after export 1 CSV file

	// Parameter handling
	protected String mstrEORSymbol = "\n";// The symbol bebore a record
	protected String mstrEOFSymbol = "\t";// The symbol bebore a field

	// Processing data
	protected int miTotalFile;			// Total CSV file need to be crated
	
	protected int miRecordCount = 0;	// Total records has been processed

	/**
	 * Initialize thread
	 */
	public void fillParameter() throws AppException {
		// handle common parameter before
		super.fillParameter();

		// get thread specific parameter
		mstrEOFSymbol = StringEscapeUtil.unescapeJava(loadMandatory("EOFSymbol"));
		mstrEORSymbol = StringEscapeUtil.unescapeJava(loadMandatory("EORSymbol"));
		
		// This thread connects to database automatically
		mbAutoConnectDB = true;

	}

	/**
	 * Return class parameter definition to parser display
	 */
	public Vector getParameterDefinition() {
		Vector vtReturn = super.getParameterDefinition();

		vtReturn.addElement(createParameterDefinition("EOFSymbol", "", ParameterType.PARAM_TEXTBOX_MAX, "100"));
		vtReturn.addElement(createParameterDefinition("EORSymbol", "", ParameterType.PARAM_TEXTBOX_MAX, "100"));
		// The thread always sets mbAutoConnectDB itself, so the ConnectDB parameter is hidden.
		removeParameterDefinition(vtReturn, "ConnectDB");
		return vtReturn;
	}


	/**
	 * Build the field list 
	 * @param flCSV CSV file object where information need be export to
	 */
	public void buildFieldList(CSVUtil flCSV) throws Exception {
		// Build field list
		String strFieldList = StringUtil.nvl(mstrFieldList, "");
		Vector mvtFieldList = new Vector();
		int iPosition;
		// The loop needs a comma past index 0, so a list starting with a comma stops splitting
		// there and the rest is added as one name; "a, b,c" gives "a", "b", "c".
		while ((iPosition = strFieldList.indexOf(',')) > 0) {
			mvtFieldList.add(strFieldList.substring(0, iPosition).trim());
			strFieldList = strFieldList.substring(iPosition + 1, strFieldList
					.length()).trim();
		}
		if (strFieldList.length() > 0) {
			mvtFieldList.add(strFieldList);
		}

		// Get index field list
		miFieldCount = mvtFieldList.size();
		// Entry i is the CSV column index for the i-th result set column, so query column order
		// must match the field list order.
		miFieldList = new int[miFieldCount];
		for (int iFieldIndex = 0; iFieldIndex < miFieldList.length; iFieldIndex++) {
			miFieldList[iFieldIndex] = flCSV
					.getFieldIndex((String) mvtFieldList.elementAt(iFieldIndex));
			// A name the CSV object does not know fails the whole file here rather than writing
			// into a wrong column.
			if (miFieldList[iFieldIndex] < 0) {
				throw new IOException("Field with name "
						+ (String) mvtFieldList.elementAt(iFieldIndex)
						+ " does not exist in CSV file");
			}
		}
	}

	/**
	 * Query the list of CSV file names and export each of them
	 */
	public void processSession() throws Exception {
		// process job define in Jobbatch ID
		String strSQL = StringUtil.nvl(mstrSQLNameCommand, "");

		// process all know variable in the to get list of file
		strSQL = StringUtil.replaceAll(strSQL, "$ThreadID", mstrThreadID);

		Statement stmt = mcnMain.createStatement();
		ResultSet rs = stmt.executeQuery(strSQL);
		miTotalFile = 0;
		while (rs.next()) {
			// stop when the thread is interrupted
			if (miThreadCommand == 2) {
				break;
			}
			// Get file name
			String strCSVFileName = rs.getString(1);
			// Empty or null names are skipped and not counted in miTotalFile.
			if ((strCSVFileName != null) && (strCSVFileName.length() > 0)) {
				exportFile(strCSVFileName);
				miTotalFile++;
			}
		}
		rs.close();
		stmt.close();
	}

	/**
	 * Extract data need to export from result set
	 * @param rsSrc result set were we get data
	 * @param flDst file where data exported to
	 * 
	 */
	public void exportData(ResultSet rsSrc, CSVUtil flDst) throws IOException, SQLException {
		// One row is added per record even when miFieldCount is zero, giving a row of empty
		// fields.
		flDst.addRow();
		for (int iFieldIndex = 0; iFieldIndex < miFieldCount; iFieldIndex++) {
			// Result set columns are 1-based while miFieldList is 0-based, so column i+1 feeds
			// field i; SQL null becomes an empty string.
			String strVal = rsSrc.getString(iFieldIndex + 1);
			if (strVal == null) {
				strVal = "";
			}
			flDst.setFieldValue(strVal, miFieldList[iFieldIndex]);
		}

	}

	/**
	 * Phase of process session before exporting 1 file. This
	 * function need to be overrided if necessary
	 * @param strFileName name of file are process
	 */
	public void executePreCommand(String strFileName) throws Exception {
		if ((mstrPreCommand == null) || (mstrPreCommand.length() <= 0)) {
			return;
		}

		// process all know variable in the to get list of file
		String strSQL = mstrPreCommand;
		strSQL = StringUtil.replaceAll(strSQL, "$ThreadID", mstrThreadID);
		strSQL = StringUtil.replaceAll(strSQL, "$FileName", strFileName);
		strSQL = StringUtil.replaceAll(strSQL, "$LogID", mstrLogID);
		// Run before any data is read, so $RecordCount here is the 0 set at the start of
		// exportFile.
		strSQL = StringUtil.replaceAll(strSQL, "$RecordCount", String.valueOf(miRecordCount));
		// $CommitCount gets the same value as $RecordCount and $ErrorCount is always 0, since rows
		// are never counted as failed one by one.
		strSQL = StringUtil.replaceAll(strSQL, "$CommitCount", String.valueOf(miRecordCount));
		strSQL = StringUtil.replaceAll(strSQL, "$ErrorCount", String.valueOf(0));

		Statement stmt = mcnMain.createStatement();
		stmt.executeUpdate(strSQL);
		stmt.close();

	}

	/**
	 * Phase of process session after 1 file is exported. This function
	 * need to be overrided if necessary
	 * @param strFileName name of file are process
	 */
	public void executePstCommand(String strFileName) throws Exception {
		if ((mstrPstCommand == null) || (mstrPstCommand.length() <= 0)) {
			return;
		}

		// process all know variable in the to get list of file
		String strSQL = mstrPstCommand;
		strSQL = StringUtil.replaceAll(strSQL, "$ThreadID", mstrThreadID);
		strSQL = StringUtil.replaceAll(strSQL, "$FileName", strFileName);
		strSQL = StringUtil.replaceAll(strSQL, "$LogID", mstrLogID);
		// Here $RecordCount holds the rows written to this file, as the post command runs after
		// the data loop.
		strSQL = StringUtil.replaceAll(strSQL, "$RecordCount", String.valueOf(miRecordCount));
		strSQL = StringUtil.replaceAll(strSQL, "$CommitCount", String.valueOf(miRecordCount));
		strSQL = StringUtil.replaceAll(strSQL, "$ErrorCount", String.valueOf(0));

		Statement stmt = mcnMain.createStatement();
		stmt.executeUpdate(strSQL);
		stmt.close();

	}

	/**
	 * Main phase where data exported to file
	 * @param strFileName file name of name process
	 */
	public boolean exportFile(String strFileName) {
		logMonitor( "Start exporting data to file " + strFileName);
		// reset thread counter
		miRecordCount = 0;

		// Open CSV file
		CSVUtil flCSV = null;

		// Pre command, data, post command and log rows share one transaction; autocommit is off
		// from here until the commit in either branch.
		try {
			// Set auto commit to false.
			mcnMain.setAutoCommit(false);

			// When looping to read and process file will be started
			// Everything happends from here need to be commit
			// or rollback by the time loop to process next file exit
			// Execute pre command
			executePreCommand(strFileName);

			// If we will be logging progress the log the file will be export
			// to
			logStart(strFileName);

			// prepare data and call function to process thread
			String strFilePath = StringUtil.nvl(mstrExportDir, "/") + strFileName;
			// Paths are built by plain concatenation, so the export and temp folder parameters
			// need a trailing separator; a null folder falls back to "/".
			String strTmpFile = StringUtil.nvl(mstrTempDir, "/") + strFileName;
			// The template is copied to the temp path first and the stored CSV then overwrites
			// that path, so both must resolve to the same file.
			FileUtil.copyResource(getClass(), StringUtil.nvl(mstrCSVTemplate, ""), strTmpFile);
			
			// Open CSV file
			flCSV = new CSVUtil(mstrEOFSymbol, mstrEORSymbol);
			flCSV.setColumnList(StringUtil.toStringVector(mstrFieldList));

			// Build field list
			buildFieldList(flCSV);
			
			// process all know variable in the to get list of file
			String strSQL = StringUtil.nvl(mstrSQLCommand, "");
			strSQL = StringUtil.replaceAll(strSQL, "$ThreadID", mstrThreadID);
			strSQL = StringUtil.replaceAll(strSQL, "$FileName", strFileName);

			Statement stmt = mcnMain.createStatement();
			ResultSet rs = stmt.executeQuery(strSQL);
			while (rs.next()) {
				// stop when the thread is interrupted
				if (miThreadCommand == 2) {
					break;
				}
				
				exportData(rs, flCSV);
				miRecordCount++;
			}

			// An interrupt stops the loop early and is then thrown so the partial file is not
			// stored, renamed or counted as a success.
			if (miThreadCommand == 2) {
				throw new SQLException("Thread interrupted");
			}
			rs.close();
			stmt.close();

			// The file is written to the temp folder first and moved into the export folder only
			// when complete, so readers there never see a partial file.
			flCSV.store(strTmpFile);
			
			afterSaveFile(strFileName);
			
			FileUtil.renameFile(strTmpFile, strFilePath);
			if (mbCompressFile) {
				// With compression on only the .zip stays; the plain CSV is deleted after zipping.
				SmartZip.Zip(strFilePath, strFilePath + ".zip", false);
				FileUtil.deleteFile(strFilePath);
			}

			executePstCommand(strFileName);

			logComplete(String.valueOf(miRecordCount), String.valueOf(miRecordCount), String.valueOf(0), "S");

			// Commit everything
			mcnMain.commit();
			mcnMain.setAutoCommit(true);

			// log detail number of record
			String strLog = "\r\n\tExport file " + strFileName + " completed\r\n\tResult:";
			strLog += "\r\n\t\tTotal records:\t\t" + String.valueOf(miRecordCount);
			strLog += "\r\n\t\tSuccess records:\t" + String.valueOf(miRecordCount);
			strLog += "\r\n\t\tError records:\t\t" + String.valueOf(0);
			logMonitor(strLog);

			return true;

		} catch (Exception e) {
			e.printStackTrace();
			try {
				// log the error
				String strLog = "Error occured\n\t" + e.getLocalizedMessage();
				strLog = strLog + "\n\tExport file " + strFileName + " failed\n\t";
				logMonitor(strLog, shouldAlertByMail());
				logDetail(e.getLocalizedMessage(), "", "");

				// On failure the rows read are logged as errors and success count 0, with status
				// "F".
				logComplete(String.valueOf(0), String.valueOf(0), String.valueOf(miRecordCount), "F");

				// commit 
				mcnMain.commit();	
				mcnMain.setAutoCommit(true);
				
			} catch (Exception e1) {
				// Prevent program die because aconnection failed
				e1.printStackTrace();
			}
			// Thread will not stop at all
			// Just skip to next file and continue process
			return false;
		}
	}

	/**
	 * Event trigger after a file is saved
	 */
	public void afterSaveFile(String strFileName) throws Exception {
		
	}
	


}
