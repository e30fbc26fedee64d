/*
 * Checks NcRuntime's static helpers on objects made after the runtime is started once for the
 * class. It covers instance() returning one object with a nonzero native handle, and how
 * toAddress, sameObject and nullObjectPointer relate handles. It also covers NCTString returning
 * its text unchanged, and the rules of dispose, disposeArray, unbind and the auto-delete flag,
 * including their refusal for NoDelete objects.
 */
package com.sun.nc;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NcRuntimeTest {
  @BeforeAll
  static void start() {
    NcRuntime.instance();
  }

  @Test
  void instanceStartsTheNativeRuntimeOnce() throws Exception {
    assertSame(NcRuntime.instance(), NcRuntime.instance());
    assertNotEquals(0, NcRuntime.getNatRT());
    assertEquals(0, new NcIntArray(4).getValueAt(3));
  }

  @Test
  void toAddressIsTheArraysStorageAndDisposingItLeavesTheArray() throws Exception {
    NcIntArray ints = new NcIntArray(2);
    ints.setValueAt(9, 1);
    Address address = ints.toAddress();
    // The address shares the array's storage, so the two are the same object, while a separate
    // array of equal shape is not.
    assertTrue(NcRuntime.sameObject(ints, address));
    assertFalse(NcRuntime.sameObject(ints, new NcIntArray(2)));
    // Disposing the address nulls only the address's handle; the array keeps both its handle and
    // the value 9.
    NcRuntime.dispose(address);
    assertTrue(NcRuntime.nullObjectPointer(address));
    assertFalse(NcRuntime.nullObjectPointer(ints));
    assertEquals(9, ints.getValueAt(1));
  }

  @Test
  void eachAddressIsItsOwnObject() {
    Address first = new Address(), second = new Address();
    assertFalse(NcRuntime.nullObjectPointer(first));
    assertFalse(NcRuntime.sameObject(first, second));
    NcRuntime.dispose(first);
    assertTrue(NcRuntime.nullObjectPointer(first));
  }

  @Test
  void nctStringConvertsBackToTheStringItWasMadeFrom() {
    assertEquals("", new NCTString("").toString());
    // Mixes two- and three-byte UTF-8 characters with a surrogate pair, which needs four bytes.
    String text = "Grüße, 世界 \uD83D\uDE00";
    assertEquals(text, new NCTString(text).toString());
  }

  @Test
  void disposeFreesAndNoDeleteIsRefused() throws Exception {
    NcIntArray ints = new NcIntArray(2);
    NcRuntime.dispose(ints);
    assertTrue(NcRuntime.nullObjectPointer(ints));
    NcDoubleArray doubles = new NcDoubleArray(2);
    // disposeArray also frees and nulls the handle.
    NcRuntime.disposeArray(doubles);
    assertTrue(NcRuntime.nullObjectPointer(doubles));

    NcIntArray owner = new NcIntArray(2);
    NcIntArray kept = new NcIntArray(int.class, owner.containerRef, NcObject.NoDelete, new int[] {2});
    // kept views owner's storage with NoDelete, so each request to free it, or to mark it for
    // automatic freeing, throws and leaves the handle set.
    assertThrows(IllegalArgumentException.class, () -> NcRuntime.dispose(kept));
    assertThrows(IllegalArgumentException.class, () -> NcRuntime.disposeArray(kept));
    assertThrows(IllegalArgumentException.class, () -> NcRuntime.setAutoDeleteFlag(kept, true));
    assertFalse(NcRuntime.nullObjectPointer(kept));
  }

  @Test
  void unbindFreesOnlyAnAutoDeleteObject() throws Exception {
    NcIntArray ints = new NcIntArray(2);
    // A new array starts with auto-delete off, so unbind leaves it allocated.
    assertFalse(NcRuntime.getAutoDeleteFlag(ints));
    NcRuntime.unbind(ints);
    assertFalse(NcRuntime.nullObjectPointer(ints));

    NcRuntime.setAutoDeleteFlag(ints, true);
    NcRuntime.unbind(ints);
    assertTrue(NcRuntime.nullObjectPointer(ints));
    // Explicit and automatic disposal can't be intermixed: the finalizer must not free it again.
    NcRuntime.setAutoDeleteFlag(ints, false);
  }

  @Test
  void aDisposedObjectIsTheSameAsNoOther() throws Exception {
    NcIntArray disposed = new NcIntArray(2), live = new NcIntArray(2);
    NcRuntime.dispose(disposed);
    NcIntArray made = new NcIntArray(2);
    assertFalse(NcRuntime.sameObject(disposed, live));
    // As when the allocator hands the freed container to the new array: the two handles are equal.
    disposed.containerRef = made.containerRef;
    // Although both now hold equal containerRef values, a disposed object matches neither argument
    // order.
    assertFalse(NcRuntime.sameObject(disposed, made));
    assertFalse(NcRuntime.sameObject(made, disposed));
    // An array and its own address still compare as the same object.
    assertTrue(NcRuntime.sameObject(live, live.toAddress()));
    assertFalse(NcRuntime.sameObject(live, made));
  }
}
