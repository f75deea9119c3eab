package com.vellanix.thread;

import com.vellanix.util.AppException;
import com.vellanix.util.FileUtil;
import com.vellanix.util.SmartZip;
import com.vellanix.util.StringUtil;
import com.vellanix.util.WildcardFilter;

import java.io.File;
import java.util.Date;
import java.util.Vector;

/**
 * This thread is used to clean disk Parameter definition:<BR>
 * LocationList list of folder need to be clean in disk
 * Format is:<BR>
 *		Folder path | 	File filter | Clean type | Sub folder? | Keeping duration
 * 		/folder1	|			*.*	|	  Delete |			 Y |				190
 *		/folder2	|			*.*	|	Compress |			 N |				200
 *		/folder3	|			abc	|	  Delete |			 Y |	            30
 * 
 * @see com.vellanix.thread.ManageableThread
 */
public class DiskCleaner extends ManageableThread {

	// Thread parameter
	protected Vector mvtLocationList = null;// the location list
	/**
	 * Any clean type other than this value is handled as delete.
	 */
	private static final String CLEAN_COMPRESS = "Compress";
	
	/**
	 * Initialize thread
	 */
	public void fillParameter() throws AppException {
		Object tmp = getParameter("LocationList");
		
		// A missing or wrongly typed LocationList becomes an empty list, so the thread runs and
		// cleans nothing.
		if (tmp != null && tmp instanceof Vector) {
			
			mvtLocationList = (Vector)tmp;
		} else {
			mvtLocationList = new Vector();
		}
		
		// handle common parameter before
		super.fillParameter();

		// This thread do not need to connect database
		mbAutoConnectDB = false;

	}

	/**
	 * Return class parameter definition
	 * 
	 *  @return Vector parameter define
	 */
	public Vector getParameterDefinition() {
		Vector vtReturn = new Vector();

		Vector vtDefinition = new Vector();
		
		vtDefinition.addElement(createParameterDefinition("FolderPath", "",
				ParameterType.PARAM_TEXTBOX_MAX, "1024",
				"Path to folder need to clean","0"));
		vtDefinition.addElement(createParameterDefinition("Wildcard", "",
				ParameterType.PARAM_TEXTBOX_MAX, "256",
				"Wildcard","1"));

		Vector vtValue = new Vector();
		vtValue.addElement(CLEAN_COMPRESS);
		vtValue.addElement("Delete");

		vtDefinition.addElement(createParameterDefinition("CleanType", "",
				ParameterType.PARAM_COMBOBOX, vtValue,
				"The file will be clean allow type","2"));

		vtValue = new Vector();
		vtValue.addElement("Y");
		vtValue.addElement("N");
		
		vtDefinition.addElement(createParameterDefinition("Recursive", "",
				ParameterType.PARAM_COMBOBOX, vtValue,
				"Have process sub folder? ","3"));
		
		vtDefinition.addElement(createParameterDefinition("KeepingDuration", "",
				ParameterType.PARAM_TEXTBOX_MASK, "99999990",
				"Number of day the file will be kept in disk","4"));
		
		vtReturn.addElement(createParameterDefinition("LocationList", "",
				ParameterType.PARAM_TABLE, vtDefinition,
				"Contain location information"));
		
		vtReturn.addAll(super.getParameterDefinition());
		removeParameterDefinition(vtReturn, "ConnectDB");
		
		return vtReturn;
	}
	
	/**
	 * Validate parameter definition
	 */	
	public void validateParameter() throws Exception {
		// handle parameter in the supper class
		super.validateParameter();
		Vector vtUnique = new Vector();
		for (int i=0;i<mvtLocationList.size();i++) {
			Vector vtRow = (Vector) mvtLocationList.elementAt(i);
			String strPath 			= ParameterUtil.loadMandatory("LocationList.FolderPath", (String) vtRow.elementAt(0));
			// An empty wildcard falls back to "*.*" for the key, matching cleanFolder which lists
			// every file for empty or "*.*".
			String strWildcard 		= StringUtil.nvl(vtRow.elementAt(1), "*.*");
			String strCleanType		= ParameterUtil.loadMandatory("LocationList.CleanType", (String) vtRow.elementAt(2));
			ParameterUtil.loadMandatory("LocationList.Recursive", (String) vtRow.elementAt(3));
			ParameterUtil.loadInteger("LocationList.KeepingDuration", (String) vtRow.elementAt(4));
			// Path, wildcard and clean type form the row key; two rows differing only in Recursive
			// or KeepingDuration still count as duplicates.
			String strUnique = strPath + "|" + strWildcard + "|" + strCleanType;
			// check key in the table are unique
			if (vtUnique.indexOf(strUnique) >= 0) {
				throw new AppException("FSS-00010", "DiskCleaner.validateParameter","LocationList.FolderPath");
			}
			vtUnique.addElement(strUnique);
		}
	}

	/**
	 * Main executing phase Override function in ManageableThread class. This
	 * function need to be override in the instance class
	 */
	public void processSession() throws Exception {
		logMonitor("Start cleaning");
		for (int i=0;(i<mvtLocationList.size()) && (miThreadCommand != 2);i++) {
			Vector vtRow = (Vector) mvtLocationList.elementAt(i);

			// Days to milliseconds; 30 days gives 30 * 86400000 = 2592000000, which needs long
			// arithmetic to avoid int overflow.
			long lKeepingDuration = Long.parseLong((vtRow.elementAt(4)).toString()) * 24L * 3600L  * 1000L;
			File flFolder = new File(vtRow.elementAt(0).toString());
			if (!flFolder.exists()) {
				logMonitor("folder '" + flFolder.getPath() + "' not exists");
			} else {
				logMonitor("Start cleaning folder '" + flFolder.getPath() + "'");
				// Column order is path, wildcard, clean type, recursive, duration; recursion is on
				// only for exactly "Y".
				int iCount = cleanFolder(flFolder, vtRow.elementAt(1).toString(), vtRow.elementAt(3).equals("Y"), vtRow.elementAt(2).toString(), lKeepingDuration);
	
				logMonitor("Cleaning folder '" + flFolder.getPath() + "' completed\r\n\t" + iCount + " files was cleaned");
			}
		}
		logMonitor("Cleaning completed");
	}

	/**
	 * Clean a folder
	 */	
	public int cleanFolder(File flFolder, String strWildcard, boolean bRecursive, String strCleanType, long lKeepingDuration) throws Exception {
		File[] flList;
		String strWC = strWildcard.trim();
		// Only the top files are filtered by wildcard; sub folders are listed again unfiltered so
		// recursion reaches them whatever their names.
		if ( ("".equals(strWC)) || ("*.*".equals(strWC))) {
			flList = flFolder.listFiles();
		} else {
			flList = flFolder.listFiles(new WildcardFilter(strWC));
		}
		int iCount = 0;
		for (int i=0;i < flList.length; i++) {
			if ((flList[i].isFile()) && (canProcess(flList[i], lKeepingDuration) )) {
				cleanFile(flList[i], strCleanType);
				iCount++;
			}
		}
		if (bRecursive) {
			flList = flFolder.listFiles();
			// The stop command is checked only between sub folders, so files in the current folder
			// are all finished first.
			for (int i=0;(i < flList.length) && (miThreadCommand != 2); i++) {
				if ((flList[i].isDirectory())) {
					iCount += cleanFolder(flList[i], strWildcard, bRecursive, strCleanType, lKeepingDuration);
				}
			}
		}
		return iCount;
	}
	
	/**
	 * Clean a file
	 * @param f file need to clean
	 * @param strCleanType clean method
	 */		
	public void cleanFile(File f, String strCleanType) throws Exception {
		if (strCleanType.equals(CLEAN_COMPRESS)) {
			logMonitor("Start compressing file '" + f.getPath() + "'");
			// The .gz copy is written next to the source and can itself match the wildcard on a
			// later run, where it is judged by its own age.
			SmartZip.GZip(f.getPath(), f.getPath() + ".gz");
			FileUtil.deleteFile(f.getPath());
			logMonitor("Compressing file '" + f.getPath() + "' completed");
		} else {
			logMonitor("Start deleting file '" + f.getPath() + "'");
			FileUtil.deleteFile(f.getPath());
			logMonitor("Deleting file '" + f.getPath() + "' completed");
		}
	}
	
	/**
	 * check if file has enough keeping duration
	 * 
	 * @param lKeepingDuration keeping duration 
	 * @param f file need to clean	 
	 */			
	private static boolean canProcess(File f, long lKeepingDuration) {
		long lNow = (new Date()).getTime();
		// Strictly greater, so a file exactly the duration old is kept; a duration of 0 cleans
		// every file whose time is before now.
		return ((lNow - f.lastModified()) > lKeepingDuration);
	}
}
