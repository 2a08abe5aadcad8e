/*
 * Asked what to do with a bad record when the bad-record mode is ALERTUSER.
 */
package com.zaldetra.arsys.apiext.data;

public interface IUserAlertListener {

  /** Returns 0 to stop, 2 to copy the rest to the log and stop, any other value to skip the record. */
  int handleUserAlert( int recordNumber, String line, String message );
}
