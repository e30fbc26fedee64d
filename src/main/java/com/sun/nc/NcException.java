package com.sun.nc;

/**
 * A generic <code>NcException</code> instance denotes a general
 * internal error.
 *
 */

public class NcException extends RuntimeException {

  /** Create a default <code>NcException</code>. */
  public NcException() {
    // Extends RuntimeException, so this whole exception family is unchecked.
    super();
  }

  /**
   * Create a <code>NcException</code> with a message specified.
   *
   * @param errorMessage the message
   */
  public NcException(String errorMessage) {
    // Passes the message on unchanged, with no prefix.
    super(errorMessage);
  }
}
