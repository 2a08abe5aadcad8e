/*
 * The result of one record that did not simply succeed: its forms, status, record number,
 * message and source line.
 */
package com.zaldetra.arsys.apiext.data;

public class RecordResult {

  public enum Status {
    ERROR, WARN
  }

  private final String sourceForm;
  private final String targetForm;
  private final Status status;
  private final int recordNumber;
  private final String message;
  private final String line;

  public RecordResult( String sourceForm, String targetForm, Status status, int recordNumber, String message, String line ) {
    this.sourceForm = sourceForm;
    this.targetForm = targetForm;
    this.status = status;
    this.recordNumber = recordNumber;
    this.message = message;
    this.line = line;
  }

  @Override
  public String toString() {
    return status + " " + sourceForm + " -> " + targetForm + " record " + recordNumber + ": " + message
        + (line == null ? "" : " [" + line + "]");
  }
}
