/*
 * Raised when a data import cannot go on: a record that stops the import, a failed transaction
 * start, or missing forms or mappings.
 */
package com.zaldetra.arsys.apiext.data;

public class ARImportException extends Exception {

  private static final long serialVersionUID = 1L;

  public ARImportException( String message ) {
    super(message);
  }

  public ARImportException( String message, Throwable cause ) {
    super(message, cause);
  }

  public ARImportException( Throwable cause ) {
    super(cause);
  }
}
