/*
 * Builds a class path and then starts the class named by the first argument through a new
 * URLClassLoader, passing it the remaining arguments. The class path comes from the JVM class
 * path, the bootstrap.path property, fixed folders under a home directory, and two bootstrap.cfg
 * files. Every step appends URLs to one shared list, and the list order becomes the loader's
 * search order. HOME is set at the start of main1 and read by joinPath callers, so relative-path
 * helpers must run after it. Failures in the folder and config helpers are logged to a file and
 * the scan continues.
 */
package com.zenrador.bootstrap;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Properties;

public class Bootstrap {
    /**
     * The log path is relative, so it resolves against the working directory, not HOME, and the
     * folders are created when the class initializes.
     */
    private static Logger logger = new Logger("Log/Bootstrap/bootstrap.log");
    /**
     * Empty until main1 sets it. joinPath with an empty folder gives a root-based path, so "lib"
     * becomes "/lib".
     */
    private static String HOME = "";

    /**
     * main returns at once. The JVM stays alive because the started thread is not a daemon.
     */
    public static void main(final String[] args) {
    	Thread t=new Thread(){
    		public void run(){
    			main1(args);
    		}
    	};
    	t.setName("Bootstrap thread");
    	t.start();
    }
    public static void main1(String[] args) {
	
	try {
	    HOME = System.getProperty("thread.home");

	    // The thread.home property wins, and user.dir is the fallback when it is missing or empty.
	    HOME = (HOME == null || HOME.equals("")) ? System.getProperty("user.dir") : HOME;
	    HOME = correctFilePathSystem(HOME);

	    List<URL> urls = new ArrayList<URL>();
	    String classpath = System.getProperty("java.class.path");

	    logger.debug("class path original:" + classpath);

	    // These entries split on File.pathSeparator, while bootstrap.path values split on ";"
	    // only.
	    String[] classpathEntries = classpath.split(File.pathSeparator);

	    for (String entry : classpathEntries) {
		String path = correctFilePathSystem(new File(entry).isAbsolute() ? entry : joinPath(HOME, entry));
		// Each relative class path entry is re-resolved against HOME, so it stays valid when the
		// working directory differs from thread.home; an absolute entry is kept as it is.
		urls.add(new File(path).toURL());
	    }

	    /** second, Load jar files from bootstrap.path is paamter when run Java*/
	    String JARSLOAD = System.getProperty("bootstrap.path");
	    // These entries come before the HOME folders, so a class found here wins over the same
	    // class in lib or jars.
	    if (JARSLOAD != null && !JARSLOAD.equals("")) {
		loadJarsAndFolder(urls, JARSLOAD);
	    }

	    /** third, Load jar files from system ThreadHome and sub folder*/
	    String CLASSES = correctFilePathSystem(joinPath(HOME, "/classes"));
	    String RUN = correctFilePathSystem(joinPath(HOME, "/run"));
	    String JAR = correctFilePathSystem(joinPath(HOME, "/jar"));
	    String JARS = correctFilePathSystem(joinPath(HOME, "/jars"));
	    String LIB = correctFilePathSystem(joinPath(HOME, "/lib"));
	    String LIBS = correctFilePathSystem(joinPath(HOME, "/libs"));

	    // The classes folder is added even if it does not exist.
	    urls.add(new File(CLASSES).toURL());
	    loadJarsInFolder(urls, RUN);
	    loadJarsInFolder(urls, JAR);
	    loadJarsInFolder(urls, JARS);
	    loadJarsInFolder(urls, LIB);
	    loadJarsInFolder(urls, LIBS);

	    /** four, load jars from bootstrap.cfg*/
	    String BOOTSTRAP_FILE_CONFIG = correctFilePathSystem(joinPath(HOME, "/conf/bootstrap.cfg"));
	    // Both config files are read when present, and their entries accumulate in the list.
	    loadJarsFromConfigFile(urls, BOOTSTRAP_FILE_CONFIG);

	    String BOOTSTRAP_FILE_CONFIG_SECOND = correctFilePathSystem(
		    joinPath(HOME, "/config/bootstrap/bootstrap.cfg"));
	    loadJarsFromConfigFile(urls, BOOTSTRAP_FILE_CONFIG_SECOND);

	    // The parent is the system loader's parent, so classes on the normal application class
	    // path are reached only through this loader's own URLs.
	    ClassLoader classloader = new URLClassLoader(urls.toArray(new URL[0]),
		    ClassLoader.getSystemClassLoader().getParent());

	    if (args.length <= 0) {
		logger.error("You have not yet declared Main Class to load by Bootstrap!!!");
		return;
	    }
	    Class mainClass = classloader.loadClass(args[0]);
	    // The target needs a public main(String[]). Without it, NoSuchMethodException is caught
	    // below.
	    Method main = mainClass.getMethod("main", new Class[] { args.getClass() });
	    // Code that looks up the context class loader on this thread sees the new loader.
	    Thread.currentThread().setContextClassLoader(classloader);
	    // For example, args {"a.Main","x","y"} gives nextArgs {"x","y"}.
	    String[] nextArgs = new String[args.length - 1];
	    System.arraycopy(args, 1, nextArgs, 0, nextArgs.length);
	    // Runs the target on this thread, so the finish line is logged only after the target's
	    // main returns. An exception it throws arrives wrapped and is caught below.
	    main.invoke(null, new Object[] { nextArgs });
	    
	    logger.debug("Bootstrap main finish!");
	} catch (Exception ex) {
	    ex.printStackTrace();
	    logger.error(getStackTrace(ex));
	}

    }

    /**
     * Load jars from bootstrap.cfg file
     */
    private static void loadJarsFromConfigFile(List<URL> urls, String BOOTSTRAP_FILE_CONFIG) {
	File fileBootstrap = new File(BOOTSTRAP_FILE_CONFIG);
	if (fileBootstrap.exists() && fileBootstrap.isFile()) {
	    BufferedReader in = null;
	    try {
		in = new BufferedReader(new FileReader(BOOTSTRAP_FILE_CONFIG));
		String line = "";
		Properties pBootstrap = new Properties();
		// Lines without "=" are skipped, and there is no comment syntax, so "#k=v" stores key
		// "#k".
		while ((line = in.readLine()) != null) {
		    if (line.contains("=")) {
			// The value is all the text after the first '=', and "key=" gives an empty value.
			final String[] pair = line.split("=", 2);
			String value = pair[1];
			// Repeats until no doubled backslash remains, so four backslashes become two, then
			// one.
			while (value.contains("\\\\")) {
			    value = value.replace("\\\\", "\\");
			}
			pBootstrap.put(pair[0], value);
		    }
		}

		// If the key is absent this is null, and the split in loadJarsAndFolder throws, which that
		// method catches and logs.
		String bootstrapJars = pBootstrap.getProperty("bootstrap.path");
		logger.debug("Load from file bootstrap.cfg: bootstrap.path=" + bootstrapJars);

		logger.debug("Get bootstrap.path=" + BOOTSTRAP_FILE_CONFIG + " form bootstrap.cfg file:"
			+ bootstrapJars);

		loadJarsAndFolder(urls, bootstrapJars);
	    } catch (Exception ex) {
		ex.printStackTrace();
		logger.error("Exception when load " + BOOTSTRAP_FILE_CONFIG + "\r\n" + getStackTrace(ex));
	    } finally {
		safeClose(in);
	    }
	} else {
	    logger.debug("System do not load from " + BOOTSTRAP_FILE_CONFIG + " because not found this file");
	}
    }

    /**
     * Load files jars from folder filePath
     */
    public static void loadJarsInFolder(List list, String filePath) {
	try {
	    // The folder URL is added before the existence check, so loose class files in it become
	    // loadable, and a missing folder still appears in the list.
	    list.add(new File(filePath).toURL());
	    logger.debug("Load jar files from:" + filePath);
	    File jarsFile = new File(filePath);
	    if (jarsFile.exists()) {
		loadElements(list, jarsFile, filePath);
	    } else {
		logger.debug("Does not exist '" + filePath + "'");
	    }
	} catch (Exception ex) {
	    ex.printStackTrace();
	    logger.error(getStackTrace(ex));
	}
    }
    public static String correctFilePathSystem(String filePath) {
	// Only doubled backslashes and "/" are replaced. On Unix, "a\\\\b/c" becomes "a/b/c", while a
	// single backslash stays.
	filePath = filePath.replace("\\\\", File.separator);
	filePath = filePath.replace("/", File.separator);
	return filePath;
    }
    public static void loadElements(List<URL> list, File file, String filePath) {
	// For a directory, adds its .jar files sorted by name, then recurses into each subfolder. For
	// a single file, adds it only if its path ends in ".jar".
	try {
	    if (file.isDirectory()) {

		logger.debug("Load jar files from folder:" + filePath);
		File[] listFileName = file.listFiles(m_jarFilter);
		if (listFileName != null && listFileName.length != 0) {
		    sortFilenameOrderDictionary(listFileName);
		    for (File f : listFileName) {
			logger.debug("    Prepare load jar:" + f.getName());
			list.add(f.toURL());
		    }
		} else {
		    logger.debug("    Can not found file in folder:" + filePath);
		}

		File[] listFolderName = file.listFiles(m_FolderFilter);
		// Recursion comes after this folder's jars, so a parent's jars precede its subfolders'
		// jars.
		for (File f : listFolderName) {
		    loadElements(list, f, f.getAbsolutePath());
		}

	    } else if (file.isFile()) {
		if (filePath.endsWith(".jar")) {
		    logger.debug("Prepare load jar file:" + filePath);
		    list.add(file.toURL());
		} else {
		    logger.error("Lib file declare is not jar file:" + filePath);
		}
	    } else {
		logger.error("File path " + filePath + " is not file or folder");
	    }

	} catch (Exception ex) {
	    ex.printStackTrace();
	    logger.error(getStackTrace(ex));
	}
    }

    public static void loadJarsAndFolder(List<URL> list, String libs) {
	try {
	    logger.debug("Processing load jars from:" + libs);
	    // Entries are separated by ";" only.
	    String[] listJarAndFolder = libs.split(";");
	    if (listJarAndFolder == null || listJarAndFolder.length == 0)
		return;
	    for (String element : listJarAndFolder) {
		element = correctFilePathSystem(element);
		File file = new File(element);
		// Each entry is tried as given first, then under HOME. For example, "lib/x.jar" missing
		// from the working directory is retried as HOME/lib/x.jar.
		if (file.exists()) {
		    loadElements(list, file, element);
		} else {
		    element = joinPath(HOME, element);
		    file = new File(element);
		    if (file.exists()) {
			loadElements(list, file, element);
		    } else {
			logger.warn("Path '" + element + "' does not exist");
		    }
		}
	    }

	} catch (Exception ex) {
	    ex.printStackTrace();
	    logger.error(getStackTrace(ex));
	}
    }

    private static FilenameFilter m_jarFilter = new FilenameFilter() {
	@Override
	public boolean accept(File dir, String name) {
	    File file = new File(dir, name);
	    // The suffix match is case-sensitive, so "A.JAR" is skipped.
	    if (file.isFile() && name.endsWith(".jar")) {
		return true;
	    }
	    return false;
	}
    };

    private static FilenameFilter m_FolderFilter = new FilenameFilter() {
	@Override
	public boolean accept(File dir, String name) {
	    // Accepts every directory, including hidden ones.
	    File file = new File(dir, name);
	    if (file.isDirectory() && file.isDirectory()) {
		return true;
	    }
	    return false;
	}
    };

    private static void sortFilenameOrderDictionary(File[] flFileList) {
	Arrays.sort(flFileList, new Comparator() {
	    @Override
	    public int compare(Object first, Object second) {
		String nameA = ((File) first).getName();
		String nameB = ((File) second).getName();
		// Orders by UTF-16 code values, so "B.jar" sorts before "a.jar".
		return nameA.compareTo(nameB);
	    }
	});
    }
    private static String joinPath(String pathFolder, String pathFile) {
	// Ensures one separator between the parts and strips a single leading slash from the file
	// part. joinPath("/opt/app", "/lib") gives "/opt/app/lib" on Unix.
	if (!pathFolder.endsWith("/") && !pathFolder.endsWith("\\")) {
	    pathFolder = pathFolder + File.separator;
	}
	if (pathFile.startsWith("/") || pathFile.startsWith("\\")) {
	    pathFile = pathFile.substring(1);
	    pathFile = pathFile.trim();
	    pathFile = correctFilePathSystem(pathFile);
	}
	return pathFolder + pathFile;
    }

    /********* START Log****************/
    final static SimpleDateFormat fmt = new SimpleDateFormat("dd/MM HH:mm:ss");

    /**
     * Appends every message to one file with no level filtering, so debug lines are always
     * written.
     */
    static class Logger {
	String pathLogFile;

	public Logger(String path) {
	    pathLogFile = path;
	    File f = new File(path);
	    // Parent folders are created once, here, not on each write.
	    if (f.getParentFile() != null)
		f.getParentFile().mkdirs();
	}

	public void log(String strLog) {
	    if (strLog == null)
		return;
	    if (pathLogFile == null || pathLogFile.length() <= 0)
		return;

	    FileOutputStream os = null;
	    try {
		// Opened in append mode and closed after each message.
		os = new FileOutputStream(pathLogFile, true);
		// Adds CRLF only when the text does not already end with a newline.
		if (!strLog.endsWith("\r\n") && !strLog.endsWith("\n")) {
		    strLog = strLog + "\r\n";
		}
		strLog = fmt.format(new Date()) + " " + strLog;
		// Encodes with the platform default charset.
		os.write(strLog.getBytes());
	    } catch (Exception e) {
		e.printStackTrace();
	    } finally {
		safeClose(os);
	    }
	}

	public void debug(String strLog) {
	    log("DEBUG " + strLog);
	}

	public void error(String strLog) {
	    log("ERROR " + strLog);
	}

	public void warn(String strLog) {
	    log("WARN " + strLog);
	}
    }

    /**
     * Accepts null, and a failure while closing is only printed.
     */
    public static void safeClose(Closeable is) {
	try {
	    if (is != null) {
		is.close();
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    /**
     * Captures the full trace into a string through an in-memory PrintStream.
     */
    public static String getStackTrace(final Exception originalException) {
	final ByteArrayOutputStream out = new ByteArrayOutputStream();
	final PrintStream ps = new PrintStream(out);

	originalException.printStackTrace(ps);

	return out.toString();
    }
    /********* END Log**************************************/
}
