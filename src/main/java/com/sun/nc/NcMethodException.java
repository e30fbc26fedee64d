package com.sun.nc;

/*
 * This class is thrown when class method specific exceptions occur.
 *
 */

public class NcMethodException extends NcException {

  /** Create a default <code>NcMethodException</code>. */
  public NcMethodException() {
    // A subtype of NcException, so it is unchecked like its parent.
    super();
  }

  /**
   * Create a <code>NcMethodException</code> with a message specified.
   *
   * @param errorMessage the message
   */
  public NcMethodException(String errorMessage) {
    // Passes the message on unchanged, with no prefix.
    super(errorMessage);
  }
}
