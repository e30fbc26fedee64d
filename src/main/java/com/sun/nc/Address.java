package com.sun.nc;

/**
 * Wraps a native address handle.
 */
public class Address extends NcObject {
	static {
		// Loads "nc_rt" so the natives below are bound before any call.
		NcRuntime.loadLibrary(Address.class, "nc_rt");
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
		super(Address.class, _Address(natRT) , 0);		
	}
}
