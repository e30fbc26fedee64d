/*
 * Wraps a native array of shorts. The allocating constructors size new native storage from a
 * dimension array through natRT, and the one- to three-dimension forms all delegate to the int[]
 * form. Each getter or setter first turns its indices into an offset with the inherited
 * checkBounds, then passes that offset and containerRef to a native accessor.
 */
package com.sun.nc;

public class NcShortArray extends NcArray
{
  /**
   * Wraps an already allocated native reference with flags from the caller, instead of allocating
   * new storage.
   */
  public NcShortArray(Class subclass, long obj, long flags, int[] dims) 
    throws CloneNotSupportedException {
    super(subclass, obj, flags, dims);
  }
  
  private static native long _NcShortArray(long nc, int length);

  public NcShortArray(int[] dims) throws CloneNotSupportedException {
    // IsArray makes dispose and unbind free the storage as an array. MayDelete without AutoDelete
    // means finalization leaves the storage in place until an explicit dispose.
    super(short.class, _NcShortArray(natRT, NcArray.length(dims)), IsArray | MayDelete, dims);
  }

  public NcShortArray(int length) throws CloneNotSupportedException {
    this(new int[]{length});
  }
  
  public NcShortArray(int x, int y) throws CloneNotSupportedException {
    this(new int[]{x, y});
  }
  
  public NcShortArray(int x, int y, int z) throws CloneNotSupportedException {
    this(new int[]{x, y, z});
  }
  
  private static native long _toAddress(long nc, long natobj);
  private static native short _getValueAt(long nc, long natobj, int index);
  private static native void _setValueAt(long nc, long natobj, short value, int index);

  public Address toAddress()  {
    // This array's flags are passed on, but Address ignores them.
    return new Address(Address.class, _toAddress(natRT, containerRef), flags);
  }
  
  public short getValueAt(int[] index) {
    // The native accessor receives the offset from checkBounds, not the raw index.
    int offset = super.checkBounds(index);
    return _getValueAt(natRT, containerRef, offset);
  }
  
  public short getValueAt(int index) {
    int offset = super.checkBounds(index);
    return _getValueAt(natRT, containerRef, offset);
  }
  
  public short getValueAt(int x, int y) {
    int offset = super.checkBounds(new int[]{x, y});
    return _getValueAt(natRT, containerRef, offset);
  }
  
  public short getValueAt(int x, int y, int z) {
    int offset = super.checkBounds(new int[]{x, y, z});
    return _getValueAt(natRT, containerRef, offset);
  }
  
  public void setValueAt(short value, int[] index) {
    int offset = super.checkBounds(index);
    _setValueAt(natRT, containerRef, value, offset);
  }
  
  public void setValueAt(short value, int index) {
    int offset = super.checkBounds(index);
    _setValueAt(natRT, containerRef, value, offset);
  }
  
  public void setValueAt(short value, int x, int y) {
    int offset = super.checkBounds(new int[]{x, y});
    _setValueAt(natRT, containerRef, value, offset);
  }
  
  public void setValueAt(short value, int x, int y, int z) {
    int offset = super.checkBounds(new int[]{x,y,z});
    _setValueAt(natRT, containerRef, value, offset);
  }

}
