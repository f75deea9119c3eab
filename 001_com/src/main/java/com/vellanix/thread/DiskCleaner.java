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
 * This thread is useful for getting a list of files in a folder and if the file is modified longer than
 * a number of days then the file will be deleted or compressed.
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
	/**
	 * This is the only CleanType that compresses; every other value, including "Delete", deletes
	 * the file.
	 */
	private static final String	CLEAN_COMPRESS		= "Compress";
	protected Vector			mvtLocationList		= null;

	/**
	 * Get the parameter for this thread
	 * 
	 * @param : None
	 * @return : None
	 * @throws : AppException.
	 */
	public void fillParameter() throws AppException {
		Object obj = getParameter("LocationList");
		if (obj != null && obj instanceof Vector) {
			mvtLocationList = (Vector) obj;
		} else {
			mvtLocationList = new Vector();
		}
		super.fillParameter();
		// This is set after super.fillParameter() so the base class cannot turn database
		// connection back on; the cleaner needs no DB.
		mbAutoConnectDB = false;
	}

	/**
	 * Get the parameter definition for this thread.
	 * 
	 * @param :
	 *            None
	 * @return : Vector (type, name, description)
	 */
	public Vector getParameterDefinition() {
		Vector vtReturn = new Vector();
		Vector vtDefinition = new Vector();
		vtDefinition.addElement(createParameterDefinition("FolderPath", "", ParameterType.PARAM_TEXTBOX_MAX, "1024",
				"Path to folder need to clean", "0"));
		vtDefinition.addElement(createParameterDefinition("Wildcard", "", ParameterType.PARAM_TEXTBOX_MAX, "256",
				"Wildcard", "1"));
		Vector vtValue = new Vector();
		vtValue.addElement(CLEAN_COMPRESS);
		vtValue.addElement("Delete");
		vtDefinition.addElement(createParameterDefinition("CleanType", "", ParameterType.PARAM_COMBOBOX, vtValue,
				"The file will be clean allow type", "2"));
		vtValue = new Vector();
		vtValue.addElement("Y");
		vtValue.addElement("N");
		vtDefinition.addElement(createParameterDefinition("Recursive", "", ParameterType.PARAM_COMBOBOX, vtValue,
				"Have process sub folder? ", "3"));
		vtDefinition.addElement(createParameterDefinition("KeepingDuration", "", ParameterType.PARAM_TEXTBOX_MASK,
				"99999990", "Number of day the file will be kept in disk", "4"));
		vtReturn.addElement(createParameterDefinition("LocationList", "", ParameterType.PARAM_TABLE, vtDefinition,
				"Contain location information"));
		vtReturn.addAll(super.getParameterDefinition());
		// ConnectDB is removed from the inherited definitions because this thread never connects
		// to a database.
		removeParameterDefinition(vtReturn, "ConnectDB");
		return vtReturn;
	}

	/**
	 * Validate the parameter for this thread
	 * 
	 * @param : None
	 * @return : None
	 * @throws : AppException.
	 */
	public void validateParameter() throws Exception {
		super.validateParameter();
		Vector vtUnique = new Vector();
		for (int i = 0; i < mvtLocationList.size(); i++) {
			Vector vtRow = (Vector) mvtLocationList.elementAt(i);
			String strPath = ParameterUtil.loadMandatory("LocationList.FolderPath", (String) vtRow.elementAt(0));
			// An empty wildcard is treated as "*.*", which matches every file.
			String strWildcard = StringUtil.nvl(vtRow.elementAt(1), "*.*");
			String strCleanType = ParameterUtil.loadMandatory("LocationList.CleanType", (String) vtRow.elementAt(2));
			ParameterUtil.loadMandatory("LocationList.Recursive", (String) vtRow.elementAt(3));
			ParameterUtil.loadInteger("LocationList.KeepingDuration", (String) vtRow.elementAt(4));
			// Two rows with the same path, wildcard and clean type are rejected, because they
			// would process the same files twice.
			String strUnique = strPath + "|" + strWildcard + "|" + strCleanType;
			if (vtUnique.indexOf(strUnique) >= 0) {
				throw new AppException("FSS-00010", "DiskCleaner.validateParameter", "LocationList.FolderPath");
			}
			vtUnique.addElement(strUnique);
		}
	}

	/**
	 * Clean every configured location until all are done or the thread is asked to stop
	 * 
	 * @param : None
	 * @return : None
	 * @throws : Exception.
	 */
	public void processSession() throws Exception {
		logMonitor("Start cleaning");
		// thread command 2 means stop
		for (int i = 0; i < mvtLocationList.size() && miThreadCommand != COMMAND_STOP; i++) {
			Vector vtRow = (Vector) mvtLocationList.elementAt(i);
			// The value is parsed as a long before multiplying, so large day counts do not
			// overflow int; 7 days gives 604800000 ms.
			long lKeepingDuration = Long.parseLong(vtRow.elementAt(4).toString()) * 24 * 3600 * 1000;
			File flFolder = new File(vtRow.elementAt(0).toString());
			if (!flFolder.exists()) {
				logMonitor("folder '" + flFolder.getPath() + "' not exists");
			} else {
				logMonitor("Start cleaning folder '" + flFolder.getPath() + "'");
				int iCount = cleanFolder(flFolder, vtRow.elementAt(1).toString(), vtRow.elementAt(3).equals("Y"), vtRow
						.elementAt(2).toString(), lKeepingDuration);
				logMonitor("Cleaning folder '" + flFolder.getPath() + "' completed" + "\r\n\t" + iCount + " files was cleaned");
			}
		}
		logMonitor("Cleaning completed");
	}

	/**
	 * This function clean folder (delete or compress).
	 * 
	 * @param flFolder
	 *            the folder that contain file(s) need to process.
	 * @param strWildcard
	 *            wildcard to get required file
	 * @param bRecursive
	 *            is required to process sub folder
	 * @param strCleanType
	 *            1 of two value: Compress or Delete. This will be passed to function cleanFile
	 * @param lKeepingDuration
	 *            The file will be clean if its last modified time is older than current time
	 *            minus keeping duration.
	 * @return : Number of file has been cleaned
	 * @throws : Exception
	 * @see : cleanFile
	 */
	public int cleanFolder(File flFolder, String strWildcard, boolean bRecursive, String strCleanType,
			long lKeepingDuration) throws Exception {
		File[] flList;
		String strWC = strWildcard.trim();
		// An empty wildcard or "*.*" skips the filter and lists everything; subdirectories are
		// filtered out by isFile below.
		if (!"".equals(strWC) && !"*.*".equals(strWC)) {
			flList = flFolder.listFiles(new WildcardFilter(strWC));
		} else {
			flList = flFolder.listFiles();
		}
		// A path that is no folder, or a folder that can not be read, lists nothing
		if (flList == null) {
			logMonitor("folder '" + flFolder.getPath() + "' can not be listed");
			return 0;
		}
		int iCount = 0;
		for (int i = 0; i < flList.length; i++) {
			// Compressing leaves archives that are not compressed again
			if (flList[i].isFile() && !(strCleanType.equals(CLEAN_COMPRESS) && flList[i].getName().endsWith(".gz"))) {
				if (canProcess(flList[i], lKeepingDuration)) {
					cleanFile(flList[i], strCleanType);
					iCount++;
				}
			}
		}
		if (bRecursive) {
			// Subfolders are listed again without the wildcard so that directories which do not
			// match the file pattern are still visited.
			File[] flDirList = flFolder.listFiles();
			// Recursion also stops early on a stop command; counts from the folders already done
			// are still returned.
			for (int iDir = 0; iDir < flDirList.length && miThreadCommand != COMMAND_STOP; iDir++) {
				if (flDirList[iDir].isDirectory()) {
					iCount += cleanFolder(flDirList[iDir], strWildcard, bRecursive, strCleanType, lKeepingDuration);
				}
			}
		}
		return iCount;
	}

	/**
	 * Clean a single file: compress it to a .gz file and delete the original, or just delete it.
	 * 
	 * @param f
	 *            file to clean
	 * @param strCleanType
	 *            Compress or Delete
	 * @throws : Exception
	 */
	public void cleanFile(File f, String strCleanType) throws Exception {
		if (strCleanType.equals(CLEAN_COMPRESS)) {
			logMonitor("Start compressing file '" + f.getPath() + "'");
			// The gzip is written before the original is deleted, so an exception while
			// compressing leaves the source file in place.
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
	 * This fuction check if the file will be process or not, it is depend on keeping duration.
	 * 
	 * @param f,
	 *            file will be process
	 * @param lKeepingDuration,
	 *            set in millisecond
	 * @return : bReturn, true : can be processed, false: can not processed
	 */
	private static boolean canProcess(File f, long lKeepingDuration) {
		boolean bReturn = false;
		long lNow = (new Date()).getTime();
		// The comparison is strictly greater, so a file exactly KeepingDuration old is kept; a
		// duration of 0 cleans any file older than now.
		if ((lNow - f.lastModified()) > lKeepingDuration) {
			bReturn = true;
		}
		return bReturn;
	}
}
