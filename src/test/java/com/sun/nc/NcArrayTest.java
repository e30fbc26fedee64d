/*
 * Tests the native typed arrays after starting the runtime once for the class. It writes and reads
 * back each element type from byte to double at one to three dimensions, and checks how indexes
 * are bounded. It also covers views and copies of single elements through an untyped NcArray over
 * Address, and the NativeException raised when allocation fails. Views are made from an existing
 * array's containerRef with NoDelete, so they share that array's storage.
 */
package com.sun.nc;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NcArrayTest {
  @BeforeAll
  static void start() {
    NcRuntime.instance();
  }

  // Two adjacent elements are set in each array, so a wrong element size or offset shows up.
  @Test
  void everyArrayTypeRoundTripsTheValuesItSet() throws Exception {
    NcByteArray bytes = new NcByteArray(3);
    bytes.setValueAt((byte) -7, 1);
    bytes.setValueAt((byte) 100, 2);
    // Element 0 was never set; the test expects it to read 0.
    assertArrayEquals(new byte[] {0, -7, 100},
        new byte[] {bytes.getValueAt(0), bytes.getValueAt(1), bytes.getValueAt(2)});

    NcShortArray shorts = new NcShortArray(2, 3);
    shorts.setValueAt((short) -300, 1, 1);
    shorts.setValueAt((short) 30000, 1, 2);
    assertEquals(-300, shorts.getValueAt(1, 1));
    // Also covers the int[] overload of getValueAt.
    assertEquals(30000, shorts.getValueAt(new int[] {1, 2}));
    assertEquals(0, shorts.getValueAt(0, 2));

    NcIntArray ints = new NcIntArray(2, 3, 4);
    ints.setValueAt(123456789, 1, 2, 2);
    ints.setValueAt(-5, new int[] {1, 2, 3});
    assertEquals(123456789, ints.getValueAt(1, 2, 2));
    assertEquals(-5, ints.getValueAt(1, 2, 3));
    // The same storage read as one dimension: position {1,2,3} is the linear offset 23.
    NcIntArray flat = new NcIntArray(int.class, ints.containerRef, NcObject.NoDelete, new int[] {24});
    // For shape 2x3x4 in row-major order, the offset is 1*12 + 2*4 + 3 = 23, the last of the 24
    // elements.
    assertEquals(-5, flat.getValueAt(23));

    NcLongArray longs = new NcLongArray(2);
    // Long.MAX_VALUE and -2 use all 64 bits, so a narrower element would change them.
    longs.setValueAt(Long.MAX_VALUE, 0);
    longs.setValueAt(-2L, 1);
    assertEquals(Long.MAX_VALUE, longs.getValueAt(0));
    assertEquals(-2L, longs.getValueAt(1));

    NcLlongArray llongs = new NcLlongArray(1, 2);
    llongs.setValueAt(Long.MIN_VALUE, 0, 0);
    // 1L << 40 needs more than 32 bits.
    llongs.setValueAt(1L << 40, 0, 1);
    assertEquals(Long.MIN_VALUE, llongs.getValueAt(0, 0));
    assertEquals(1L << 40, llongs.getValueAt(0, 1));

    NcFloatArray floats = new NcFloatArray(2);
    floats.setValueAt(1.5f, 0);
    floats.setValueAt(-0.25f, 1);
    assertEquals(1.5f, floats.getValueAt(0));
    assertEquals(-0.25f, floats.getValueAt(1));

    NcDoubleArray doubles = new NcDoubleArray(2, 1, 2);
    doubles.setValueAt(Math.PI, 1, 0, 0);
    // -1e300 is far outside float range, so only an 8-byte element keeps it.
    doubles.setValueAt(-1e300, 1, 0, 1);
    assertEquals(Math.PI, doubles.getValueAt(1, 0, 0));
    assertEquals(-1e300, doubles.getValueAt(1, 0, 1));
  }

  @Test
  void anIndexOutOfRangeOrOfTheWrongRankIsRefused() throws Exception {
    NcIntArray ints = new NcIntArray(2, 3);
    // Row 2 is one past a two-row dimension, -1 is below zero, and one or three indices don't
    // match rank 2; all are expected to throw.
    assertThrows(ArrayIndexOutOfBoundsException.class, () -> ints.getValueAt(2, 0));
    assertThrows(ArrayIndexOutOfBoundsException.class, () -> ints.setValueAt(1, 0, -1));
    assertThrows(ArrayIndexOutOfBoundsException.class, () -> ints.getValueAt(1));
    assertThrows(ArrayIndexOutOfBoundsException.class, () -> ints.getValueAt(0, 0, 0));
    // A rank-one array is bounded too: 3 is past the last index 2.
    assertThrows(ArrayIndexOutOfBoundsException.class, () -> new NcIntArray(3).getValueAt(3));
  }

  @Test
  void getAtViewsAnElementAndSetAtCopiesAValueIntoOne() throws Exception {
    NcIntArray ints = new NcIntArray(3);
    ints.setValueAt(41, 0);
    // The same three int elements seen through a view whose element class is Address.
    NcArray elements = new NcArray(Address.class, ints.containerRef, NcObject.NoDelete, new int[] {3});
    NcObject first = elements.GetAt(0);
    assertTrue(first instanceof Address);
    // Two GetAt calls at index 0 give the same native object, while index 1 gives another.
    assertTrue(NcRuntime.sameObject(first, elements.GetAt(new int[] {0})));
    assertFalse(NcRuntime.sameObject(first, elements.GetAt(1)));

    // Copies the value 41 held in element 0 into element 2.
    elements.SetAt(first, 2);
    assertEquals(41, ints.getValueAt(2));
    // A view never frees what it views.
    NcRuntime.dispose(first);
    assertEquals(41, ints.getValueAt(0));
    // A value that does not fit an element is refused.
    assertThrows(NativeException.class, () -> elements.SetAt(new NCTString("x"), 1));
  }

  @Test
  void aFailedAllocationThrowsNativeExceptionAndTheJvmGoesOn() throws Exception {
    // A negative length fails in native code and surfaces as NativeException, with a message
    // starting as shown.
    NativeException e = assertThrows(NativeException.class, () -> new NcIntArray(-1));
    assertTrue(e.getMessage().startsWith("exception of type <"), e.getMessage());
    // An allocation right afterwards still works and reads 0.
    assertEquals(0, new NcIntArray(1).getValueAt(0));
  }
}
