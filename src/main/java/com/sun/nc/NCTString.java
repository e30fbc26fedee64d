package com.sun.nc;

/**
 * Java wrapper for a native string. Both constructors pass flags 8.
 */
public class NCTString extends NcObject {
	static Class nctStringClass;

	static {
		// Resolves and caches this Class, then loads "nc_rt" so _NCTString and NCTStringConvert
		// are bound before first use.
		NcRuntime.loadLibrary(	nctStringClass==null? 
							nctStringClass = loadClass("com.sun.nc.NCTString"):
							nctStringClass,"nc_rt");
	}
/////////////////////////////////////////////////////////////////
//-----------------------Generic CTORs------------------------
	public NCTString(Class elemClass, long containerRef, long flags) { 
		// Wraps an existing native container. The caller's flags are replaced by 8.
		super(elemClass, containerRef, 8);
	}
//------------------------NCTString CTORs--------------------------------
/** Call native Constructor created by C Generator */
   static native long _NCTString(long rt,String s);

    /**
     * Builds the native string from s through _NCTString before the superclass constructor runs.
     */
    public NCTString(String s) {
		super(nctStringClass==null? 
					nctStringClass = loadClass("com.sun.nc.NCTString"):
					nctStringClass, _NCTString(natRT, s), 8);
    }



/** Convert the native string to a Java String */
    native String NCTStringConvert(long contRef);	

/** Bridge method from Java to C*/
    public String toString(){ return NCTStringConvert(containerRef); }
/////////////////////////////////////////////////////////////////////////
 /** Return a Class object for the named class.
     *  @param className some class name
     *  @return the Class
     */
    static Class loadClass(String className) {
		try {
	    	return (Class.forName(className));
		} catch(ClassNotFoundException cnfe) {
	    	throw new NoClassDefFoundError(cnfe.getMessage());
		}
    }//loadClass
/////////////////////////////////////////////////////////////////////////    
}
