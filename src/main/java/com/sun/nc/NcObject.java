package com.sun.nc;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;

public class NcObject {
  public long flags = 0;
  public long containerRef = 0;
  public WeakReference weakRef;
  public static final long Deleted = 0x1;
  public static final long NoDelete = 0x2;
  public static final long MayDelete = 0x4;
  public static final long AutoDelete = 0x8;
  public static final long IsArray = 0x10;
  /**
   * Read once during class initialization, so it stays 0 unless NcRuntime.loadLibrary has already
   * set the native runtime by then.
   */
  public static long natRT = NcRuntime.getNatRT();
  
  /**
   * Constructor exists for subclasses
   */
  public NcObject() {}
  
  /**
   * Called by subclasses with the native reference and flags;
   * binds the object to the runtime.
   */
  protected NcObject(Class subclass, long container, long f) {
    containerRef = container;
    flags = f;
    
    // Bind the NcObject to the natRT
    NcRuntime.bind(this);
    
    // Now make this weak
    weakRef = new WeakReference(this);
  }
  
  // Create an instance of "subClass" through its (Class, long, long)
  // constructor; null on failure
  public static NcObject newObj(Class subClass, long anonContainerRef, long flags) {
    // The first argument type is java.lang.Class, so the subclass must declare a (Class, long,
    // long) constructor; any reflection failure is printed and null is returned.
    Class[] ctorArgTypes = {Class.class, long.class, long.class};
    Object[] ctorArgs = {subClass, new Long(anonContainerRef), new Long(flags)};
    Constructor ctor;
    try {
    ctor = subClass.getDeclaredConstructor(ctorArgTypes);
    return (NcObject)ctor.newInstance(ctorArgs);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }
  
  // Finalize backstop;
  protected void finalize() {
    // Disposes the native object only when AutoDelete is set; otherwise the native memory is left
    // alone.
    NcRuntime.unbind(this);
  }
}
