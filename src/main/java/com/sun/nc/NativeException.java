package com.sun.nc;

/*
 * This class is thrown when a native exception occurs.
 *
 */

public class NativeException extends NcException {

  /** Create a default <code>NativeException</code>. */
  public NativeException() {
    // Used when the native error kind is unknown. The message wording is fixed.
    super("exception of unknown type occurred");
  }

  /**
   * Create a <code>NativeException</code> with a message specified.
   *
   * @param errorMessage the message
   */
  public NativeException(String errorMessage) {
    // Wraps the given text as "exception of type <text> occurred".
    super("exception of type <" + errorMessage + "> occurred");
  }
}
