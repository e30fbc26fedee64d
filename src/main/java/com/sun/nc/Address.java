package com.sun.nc;

/**
 * Wraps a native address handle. The class is resolved before the native library is loaded, so
 * both constructors can use addressClass.
 */
public class Address extends NcObject {
	static Class addressClass;

	static {
		// Resolves and caches the Class first, then loads "nc_rt" for it, so the natives below are
		// bound before any call.
		NcRuntime.loadLibrary(addressClass==null? 
					addressClass = loadClass("com.sun.nc.Address"):
					addressClass, "nc_rt");
	}

	//-----------------------Generic CTORs---------------------
	public Address(Class elemClass, long containerRef, long flags) { 
		// The flags argument is ignored and 0 is always passed, so the flags from toAddress on the
		// arrays do not reach this object.
		super(elemClass, containerRef, 0);
	}

	/** C Generator*/ static native long _Address(long rt);
	/**Native constructor*/
	public Address() {
		// _Address runs before the superclass constructor, so the native object exists before the
		// Java wrapper does.
		super(addressClass==null? 
					addressClass = loadClass("com.sun.nc.Address"):
					addressClass, _Address(natRT) , 0);		
	}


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
}
