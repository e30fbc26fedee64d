package com.sun.nc;

/*
 * This class is thrown when class specific exceptions occur.
 *
 */

public class NcClassException extends NcException {

  /** Create a default <code>NcClassException</code>. */
  public NcClassException() {
    // A subtype of NcException, so it is unchecked like its parent.
    super();
  }

  /**
   * Create a <code>NcClassException</code> with a message specified.
   *
   * @param errorMessage the message
   */
  public NcClassException(String errorMessage) {
    // Passes the message on unchanged, with no prefix, unlike NativeException.
    super(errorMessage);
  }
}
