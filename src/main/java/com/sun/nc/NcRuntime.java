package com.sun.nc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class NcRuntime {
	/**
	 NcRuntime is a singleton; the java construct is
	 	NcRuntime rt = NcRuntime.instance();
	 	Use this instance to control the runtime.
	*/
	
	private static NcRuntime runtime = null;
	
	public static NcRuntime instance() {
		// Lazily create the singleton
		synchronized(NcRuntime.class) {
			// The check and the assignment sit under the same lock, so concurrent callers always
			// get one shared instance.
			if (runtime == null) {
				runtime = new NcRuntime();
			}
		}
		return runtime;
	}
	
	public static synchronized long getNatRT() {
		return natRT;
	}
	
	/**
	 Initialize and create the runtime.
	 Internal to NC, called only once.
	 This allocates the C++ runtime for the JVM.
	*/
	static native long runtime_init();
		
	/**
	 Finalize and delete the runtime.
	 Called only once.  This is called by the finalize
	 method and destroys the runtime instance. You should
	 never have to call this method explicitly.
	*/
	static native void runtime_fini(long rt);
	
	/**
	 Hold the native C++ runtime in a private static
	 long.
	*/
	private static long natRT = 0;
	 
	/**
	 Cause an object to bind with the native runtime
	*/
	public static void bind(NcObject obj) {
	  // Bind doesn't do anything
	}
	
	/**
	 Cause an object to unbind from the native runtime
	 and be disposed if the AutoDelete flag is set.
	*/
	public static void unbind(NcObject obj) {
	  // Locks on the object so that flag reads and the Deleted update cannot interleave with an
	  // explicit dispose on another thread.
	  synchronized (obj) {
	    boolean isArray = (obj.flags & NcObject.IsArray) != 0;
  		try {
	  	  // Errors from native disposal are printed and swallowed, because this runs from a
	  	  // finalizer where a thrown error would be lost.
	  	  if ((obj.flags & NcObject.AutoDelete) != 0) {
		      dispose(obj.containerRef, isArray);
		      obj.flags |= NcObject.Deleted;
		    }
    	}
    	catch (Throwable e) {
    	  e.printStackTrace();
    	}
  	}
	}
	
	/**
	 Check if an NcObject is associated with 
	 a native memory object.
	*/
	static native boolean nullObjectPointer(long obj);
	
	/**
	 This is a convenience method.
	 It checks if "obj" is a null pointer.
	*/
	public static boolean nullObjectPointer(NcObject obj) {
	  if (obj == null)
	    return true;
	  synchronized (obj) {
	    // A Deleted object counts as null without asking the native side, so a freed pointer is
	    // never passed down.
	    if ((obj.flags & NcObject.Deleted) != 0)
	      return true;
	    return nullObjectPointer(obj.containerRef);
	  }
	}
	
	/**
	 This is a convenience method.
	 Check if NcObject is a null pointer; if so,
	 then throw an exception with the text "NULL NcObject"
	*/
	public static void nullPointerAssert(NcObject obj) {
		if (nullObjectPointer(obj)) {
			throw new NullPointerException("NULL NcObject");
		}
	}
	
	/**
	 This is a convenience method.
	 Check if NcObject is a null pointer; if so,
	 then throw an exception with the text "message"
	*/
	public static void nullPointerAssert(NcObject obj, String message) {
		if (nullObjectPointer(obj)) {
			throw new NullPointerException(message);
		}
	}
	
	/**
	 Determines if two NcObjects hold the same natRT object
	 reference. Assumes references are valid when called.
	*/
	static native boolean sameObject(long obj1, long obj2);
	
	/**
	 This is a convenience method.
	 Determines if two NcObjects hold the same natRT object
	 reference. Assumes references are valid when called.
	 False when one or both objects are null.
	*/
	public static boolean sameObject(NcObject obj1, NcObject obj2) {
	  if (obj1 == null || obj2 == null)
	    return false;
	  // Returns false as soon as either object carries Deleted, so a freed pointer is never
	  // passed down.
	  if (((obj1.flags | obj2.flags) & NcObject.Deleted) != 0)
	    return false;
	  return sameObject(obj1.containerRef, obj2.containerRef);
	}
	
	/**
	 Explicitly delete the object from memory.
	*/
	static native void dispose(long obj, boolean isArray);
	
	public static void dispose(NcObject obj) {
	  // This method attempts to dispose the natRT object
	  // Throws exception if NoDelete flag is set.
	  // Sets deleted flag on completion.
	  // Assumes natRT pointer is valid.
	  // Note, explicit disposal and automatic disposal can NOT
	  // be intermixed.
	  synchronized (obj) {
	    boolean isArray = (obj.flags & NcObject.IsArray) != 0;
	    // Objects marked NoDelete are refused before any native call, and their flags stay
	    // unchanged.
	    if ((obj.flags & NcObject.NoDelete) != 0) 
	      throw new IllegalArgumentException("Native object can't be deleted");
	    dispose(obj.containerRef, isArray);
	    obj.flags |= NcObject.Deleted;
	  }
	}
	
	/**
	 Explicitly delete an Nc array from memory.
	 This is different than a normal dispose() in that
	 the natRT object is always disposed as an array.
	*/
	public static void disposeArray(NcObject obj) {
	  synchronized(obj) {
	    if ((obj.flags & NcObject.NoDelete) != 0) 
	      throw new IllegalArgumentException("Native object can't be deleted");
	    // Always frees as an array, whatever the IsArray flag says.
	    dispose(obj.containerRef, true);
	    obj.flags |= NcObject.Deleted;
	  }
	}
	
	/**
	 Returns flag value for AutoDelete
	*/
	public static boolean getAutoDeleteFlag(NcObject obj) {
	  return ((obj.flags & NcObject.AutoDelete) != 0);
	}
	
	/**
	 Set flag value for AutoDelete
	*/
	public static void setAutoDeleteFlag(NcObject obj, boolean value) {
	  if (value) {
  	  // AutoDelete cannot be switched on for an object marked NoDelete; switching it off is always
  	  // allowed.
  	  if ((obj.flags & NcObject.NoDelete) != 0) 
	      throw new IllegalArgumentException("Native object can't be deleted");
	    obj.flags |= NcObject.AutoDelete;
	  }
	  else
	    obj.flags &= ~NcObject.AutoDelete;
	}
	
	/**
	 Returns flag value for IsArray
	*/
	public static boolean getArrayFlag(NcObject obj) {
	  return ((obj.flags & NcObject.IsArray) != 0);
	}
	
	/**
	 Set flag value for IsArray
	*/
	public static void setArrayFlag(NcObject obj, boolean value) {
	  if (value) {
	    obj.flags |= NcObject.IsArray;
	  }
	  else
	    obj.flags &= ~NcObject.IsArray;
	}
	
	private static HashSet libraries = new HashSet();
    
    private static final String propName = "nc.properties";
    
    private static String libTempInstallDir = null;
    
	/**
	 * Per-platform subdirectory such as "<arch>-<os>/", which ends with a separator so that file
	 * names can be appended directly.
	 */
	private static String nativeDir = System.getProperty("os.arch") +
        "-" + System.getProperty("os.name") + File.separator;
    
    /**
     * Loads the library specified by the given {@code libName}.
     * If {@link System#loadLibrary} fails, the file "{@code lib}" +
     * {@code libName} + "{@code .so}" is looked up at {@code nativeDir}
     * on the caller's class path; its base is either a directory tree
     * or an archive.
     * <p>
     * In a directory tree, if a properties file {@code propName} exists
     * at {@code nativeDir}, the property {@code nc.loadLibNames} is a
     * space separated, ordered list of library files that are loaded
     * from {@code nativeDir}; otherwise the library file itself is loaded.
     * <p>
     * In an archive, if a properties file {@code propName} exists at
     * {@code nativeDir} within the archive:
     * <ul><li>If {@code nc.installLibraries} is {@code false} (the default),
     * nothing is installed and the libraries in {@code nc.loadLibNames}
     * are loaded from {@code nc.installDir}.</li>
     * <li>Otherwise the libraries in {@code nc.loadLibNames} and the
     * files in {@code nc.libraryList} are installed into
     * {@code nc.installDir}, or a temporary directory if it is not set.
     * Files that already exist are skipped, and a file with a
     * {@code nc.symlink.<name>} property is created as a symlink.
     * The libraries in {@code nc.loadLibNames} are then loaded.</li></ul>
     * Without a properties file, every entry at {@code nativeDir} is
     * installed into a temporary directory and the library file is
     * loaded from there. Installed files are deleted on program exit.
     *
     * @param      caller    the class whose class loader finds the library.
     * @param      libName   the name of the library.
     * @exception  UnsatisfiedLinkError  the library could not be loaded.
     */
    public static synchronized void loadLibrary(Class caller, String libName) {
    	String fileName, filePath;
		URL url;
		
		// Protect library from multiple loads
		if (libraries.contains(libName)) {
			return;
		}
		
		try {
			System.loadLibrary(libName);
		} catch (UnsatisfiedLinkError e) {
			// Load the modules from the class path
			fileName = nativeDir + "lib" + libName + ".so";
			// Looked up through the caller's class loader, so the native files must sit on the
			// same class path as the caller.
			url = caller.getClassLoader().getResource(fileName);
			if (url == null)  
				throw new UnsatisfiedLinkError("Can't load library: " + fileName);
			// Find the base (directory or archive) holding the library
			filePath = NcRuntime.getPath(fileName, url);
			File testLibPath = new File(filePath);
			if (testLibPath.isDirectory())
				loadFromTree(filePath, libName);
			else if (testLibPath.isFile())
				loadFromZip(filePath, libName);
			else {
				System.out.println("File: " + filePath);
				throw new UnsatisfiedLinkError("Unexpected base for " + caller);
			}
		}
		// Make sure the C++ runtime is loaded
		if (natRT == 0) natRT = runtime_init();
		libraries.add(libName);
    }
    
    
    private static String decodeFileSystemName(String archPath) {
    	char c;
    	StringBuffer fileSysName = new StringBuffer();
    	int i=0, limit = archPath.length();
    	while (i < limit) {
    		c = archPath.charAt(i++);
			// A 'Q' followed by B, C, D or E decodes to '/', ':', '\' or '#'; 'Q' with any other
			// letter becomes a lone 'Q' and that letter is dropped. A trailing 'Q' is kept.
			if ((c == 'Q') && (i < limit)) {
				switch (archPath.charAt(i++)) {
					case 'B':
						fileSysName.append('/');
						break;
					case 'C':
						fileSysName.append(':');
						break;
					case 'D': 
						fileSysName.append('\\');
						break;
					case 'E':
						fileSysName.append('#');
						break;
					default:
						fileSysName.append('Q');
						break;
				}
			}
			else fileSysName.append(c);
    	}
    	return fileSysName.toString();
    }

	private static String getPath(String fileName, URL url) {
		// We assume we know the subdirectory containing the fileName
		String archPath, rtn = null;
		try {
			if (url == null) throw new Exception();
			archPath = url.getFile();
			String type = url.getProtocol();
			if (type != null && type.compareTo("jar") == 0) {
				// For a jar URL such as "file:/a/b.jar!/x", this yields the archive path
				// "/a/b.jar".
				int start = archPath.indexOf(':') + 1;
				int end = archPath.indexOf("!/");
				if (end < 0) {
					rtn = archPath.substring(start);
				}
				else {
					rtn = archPath.substring(start, end);
				}
			}
			else if ((type != null && ((type.compareTo("file") == 0) || (type.compareTo("nbfs") == 0)))) {
				// Make sure it's really a filepath being returned
				if (archPath.endsWith(fileName)) {
					// Removes the resource name from the end, so "/base/<nativeDir>libX.so"
					// becomes "/base/".
					int start = fileName.length();
					int end = archPath.length();
					rtn = archPath.substring(0, end - start);
					// If filename begins QB, then we support the Netbeans naming convention
					if (type.compareTo("nbfs") == 0) {
						if (rtn.startsWith("QB")) {
							rtn = decodeFileSystemName(rtn);
						}
					}
				}
				else throw new Exception();
			} else rtn = archPath;
		}
		catch (Exception e) {
			throw new UnsatisfiedLinkError("Unexpected class path to: " + fileName);
		}
		return rtn;
	}
	
    private static void loadFromTree(String dirPath, String libName) {
		String libPath = dirPath + File.separator + nativeDir;
		FileInputStream fileStrm;
		Properties props;
		
		// With no properties file, only the single library file is loaded, and System.load raises
		// its own error if that fails.
		File nativeProps = new File(libPath +propName);
		try {
	    	fileStrm = new FileInputStream(nativeProps);
	    } catch (FileNotFoundException e) {
	    	// Load the library file directly; this can fail
	    	System.load(libPath + "lib" +libName+".so");
	    	return;
	    }
	    
	    props = new Properties();
	    try (fileStrm) {
	    	props.load(fileStrm);
	    } catch (Exception e) {
	    	throw new UnsatisfiedLinkError("Problem reading NC properties");
	    }
	    
	    LinkedList libList = getLibraryNames(props.getProperty("nc.loadLibNames"));
	    if (libList == null) throw new UnsatisfiedLinkError("Format error in nc.properties");
	    // Now load each of the specified libraries
	    loadLibraries(libList, libPath, libName);
	    return;
	}
    
    private static LinkedList getLibraryNames(String libNames) {
    	// A null list lets callers tell "property missing" apart from "property empty".
    	if (libNames == null) return null;
    	LinkedList libList = new LinkedList();
		StringTokenizer libItr = new StringTokenizer(libNames, " ", false);
		int libCount = libItr.countTokens();
		for (int i = 0; i < libCount; i++) {
			libList.add(libItr.nextToken());
		}
		return libList;
    }
    
    private static void loadLibraries(LinkedList libPaths, String libPath, String libName) {
    	// With no install directory or no list, loading falls back to the system library path.
    	if (libPath == null || libPaths == null) {
    		System.loadLibrary(libName);
    	}
    	else {
    		ListIterator libs = libPaths.listIterator(0);
			while (libs.hasNext()) {
				// Iterate over the list of dependant libraries we must load first
				String loadlib = (String)libs.next();
				// Now load those libraries in the order provided
				try {
					// Loads in list order, so dependencies must come before the libraries that use
					// them.
					System.load(libPath + loadlib);
				} catch (Exception e) {
					throw new UnsatisfiedLinkError("Cannot load " + libPath + loadlib);
				}
			}
    	}
    }
    
    private static String getTempDir() {
    	File tempInstallDir;
    	
    	if (libTempInstallDir != null) return libTempInstallDir;
    	try {
			// A unique temp file is created, then deleted and recreated as a directory with the
			// same name; the path is cached for later calls.
			tempInstallDir = File.createTempFile("nc-jvm", "");
			tempInstallDir.delete();
			tempInstallDir.mkdirs();
			tempInstallDir.deleteOnExit();
		} catch (Exception e) {
	    	throw new UnsatisfiedLinkError("Can not create temp directory");
		}
		libTempInstallDir = tempInstallDir.getAbsolutePath() + File.separator;
		return libTempInstallDir;
	}

    private static void createContainingDirs (HashSet dirsCreated, String libPath, String dirMember) {
    	// Create any subdirectories that don't already exist
    	StringTokenizer dirToks = new StringTokenizer(dirMember, File.separator);
		int dirLevels = dirToks.countTokens();
		String dirs = "";
		// The last token is the file itself, so only the parent levels are created.
		for (int j1 = 0; j1 < dirLevels - 1; j1++) {
			dirs = dirs + dirToks.nextToken() + File.separator;
			if (!dirsCreated.contains(dirs)) {
				File newDir = new File(libPath + dirs);
				newDir.deleteOnExit();
				dirsCreated.add(dirs);
				newDir.mkdirs();
			}
		}
    }
    
    private static void InstallFiles(LinkedList instList, String libPath, ZipFile customJar) {
    	ListIterator instListItr = instList.listIterator();
    	byte[] buf = new byte[8192];
    	while (instListItr.hasNext()) {
    		// Native files are below nativeDir
    		HashSet dirsCreated = new HashSet();
    		ZipEntry entry;

    		Object addMember = instListItr.next();
    		String entName;
    		if (addMember instanceof ZipEntry) {
    			entry = (ZipEntry)addMember;
    			// Whole-archive entries still carry the nativeDir prefix, which is removed here;
    			// the nativeDir entry itself becomes empty and is skipped.
    			entName = entry.getName().substring(nativeDir.length());
    			if (entName.length() == 0) continue;
    		} else {
    			entName = (String)addMember;
    			// Names taken from the properties are relative to nativeDir; names with no archive
    			// entry are skipped silently.
    			entry = customJar.getEntry(nativeDir + entName);
    			if (entry == null) continue;
    		}
    		
    		try { 
    			
    			File outFile = new File(libPath + entName);
    			// The file is removed on exit even if another process
    			// still uses it
    			outFile.deleteOnExit();
    			createContainingDirs(dirsCreated, libPath, entName);
	    		// The dirsCreated set is created fresh for each entry, so this check only sees
	    		// parents made for the same entry.
	    		if (entry.isDirectory() && !dirsCreated.contains(entName)) {
					// Make any directly nested subdirectories; recursively
					dirsCreated.add(entName + File.separator);
					outFile.mkdirs();
				}
				else {
					// Create the file
					try (FileOutputStream writeFile = new FileOutputStream(outFile);
							InputStream readFile = customJar.getInputStream(entry)) {
						int readAmt = 0;
						while ((readAmt = readFile.read(buf)) > 0) {
							writeFile.write(buf, 0, readAmt);
						}
						writeFile.flush();
					}
				}
    		} catch (Exception e) {
    			closeQuietly(customJar);
    			throw new UnsatisfiedLinkError("Problem reading archive file: " +customJar.getName()+ " library: " +entName);
			}
    	}
    }
    
    // Closes an archive on an error path, where the error being raised matters more.
    private static void closeQuietly(ZipFile archive) {
    	try {
    		archive.close();
    	} catch (Exception e) {
    	}
    }
    
    private static void loadFromZip(String fileName, String libName) {
    	Properties props;
        ZipFile customJar = null;
        ZipEntry entry;
        LinkedList libList, instList;
		String instPath;
		try {
            customJar = new ZipFile(fileName);
        } catch (Exception e) {
        	throw new UnsatisfiedLinkError("Cannot open archive file: " + fileName);
        }
        if ((entry = customJar.getEntry(nativeDir + propName)) == null) {
        	// If propName does not exist, install every entry at
        	// nativeDir into a temporary directory and load
        	// "lib" + libName + ".so" from there
        	libList = new LinkedList();
        	instList = new LinkedList();
        	libList.add("lib" +libName+".so");
        	instPath = getTempDir();
        	Enumeration enumEnt = customJar.entries();
        	while (enumEnt.hasMoreElements()) {
        		ZipEntry ent = (ZipEntry)enumEnt.nextElement();
        		if (ent.getName().startsWith(nativeDir)) {
        			instList.add(ent);
        		}
        	}
        }
        else {
	        props = new Properties();
	        try {
		    	props.load(customJar.getInputStream(entry));
		    } catch (Exception e) {
		    	closeQuietly(customJar);
		    	throw new UnsatisfiedLinkError("Problem reading NC properties");
		    }
		    // First retrieve the installation path
		    instPath = props.getProperty("nc.installDir");
		    if (instPath != null && !instPath.endsWith(File.separator)) {
		    	instPath = instPath + File.separator;
		    }
		    libList = getLibraryNames(props.getProperty("nc.loadLibNames"));
		    // Now check if we should install the libraries
		    if (props.getProperty("nc.installLibraries", "false").compareTo("false") == 0) {
		    	// Don't install them, but just try to open them
		    	try {
					customJar.close();
				} catch (Exception e) {
	            	throw new UnsatisfiedLinkError("Problem closing archive file: " + fileName);
				}
		    	// Without installation the libraries must already be present in nc.installDir.
		    	loadLibraries(libList, instPath, libName);
		    	return;
		    }
		    // Resolve the installation directory
		    if (instPath == null) {
		    	// Obtain os defined temporary filepath
		    	instPath = getTempDir();
		    }
		    // nc.loadLibNames and nc.libraryList are both required once installation is on.
		    LinkedList depList = getLibraryNames(props.getProperty("nc.libraryList"));
		    if (libList == null || depList == null) {
		    	closeQuietly(customJar);
		    	throw new UnsatisfiedLinkError("Format error in nc.properties");
		    }
		    // Collect the files to install, skipping those already installed
		    instList = new LinkedList(libList);
		    ListIterator libItr = depList.listIterator();
		    while (libItr.hasNext()) {
		    	String dependentLib = (String)libItr.next();
		    	if (!instList.contains(dependentLib))
		    		instList.add(dependentLib);
			}
		    ListIterator instListItr = instList.listIterator();
		
		    while (instListItr.hasNext()) {
		    	String libInstallPaths = (String)instListItr.next();
		    	File ncLibInstallFiles = new File(instPath + libInstallPaths);
		    	// Files already present are neither overwritten nor scheduled for deletion.
		    	if (ncLibInstallFiles.exists()) instListItr.remove();
		    	else {
		    		// A "nc.symlink." property makes the file a symlink to its value
		    		String symLinkSrc = props.getProperty("nc.symlink." + libInstallPaths);
		    		if (symLinkSrc != null) {
		    			File selfOutFile = new File(instPath + libInstallPaths);
		    			try {
		    				// Waits for the link command, so the link exists before loading begins.
		    				Runtime.getRuntime().exec(new String[] {"/usr/bin/ln", "-s", symLinkSrc, selfOutFile.getAbsolutePath()}).waitFor();
		    			}
		    			catch (Exception e) {
		    				closeQuietly(customJar);
		    				throw new UnsatisfiedLinkError("Problem creating symlink to " + symLinkSrc);
		    			}
			    		// Don't try to reinstall this file; ensure it's deleted
		    			instListItr.remove();
			    		selfOutFile.deleteOnExit();
		    		}
		    	}
		    }
		    // Now install any remaining libraries
        }
	    // On this path, entries are ZipEntry objects from the archive scan; on the properties path
	    // they are String names.
	    InstallFiles(instList, instPath, customJar);
	    try {
			customJar.close();
		} catch (Exception e) {
        	throw new UnsatisfiedLinkError("Problem closing archive file: " + fileName);
		}
		loadLibraries(libList, instPath, libName);
		return;
	}
	
	public NcRuntime () {
		forceNCTClassLoad();
    }
	// This forces the NCT classes to be loaded for JNI
	private void forceNCTClassLoad() {
		Address addr = new Address();
		NCTString nctString = new NCTString("");
		NativeException nativeException = new NativeException();
		NcClassException ncClassException = new NcClassException();
		NcMethodException ncMethodException = new NcMethodException();
	}
	
	protected void finalize() {
	  // Runs when the singleton is collected and frees the native runtime, even if natRT is still
	  // 0.
	  runtime_fini(natRT);
	}
}
