/*
 * Counts of a data import, by target form and in total, with the error and warning records.
 * The record count of a form is raised for each parsed line; before buffered entries are written
 * it is lowered by their number and raised again as each one is written. The current record
 * number is the one being written, -1 between writes.
 */
package com.zaldetra.arsys.apiext.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImportResults {

  private final Map<String, int[]> counts = new HashMap<String, int[]>();
  private final List<RecordResult> errors = new ArrayList<RecordResult>();
  private final List<RecordResult> warnings = new ArrayList<RecordResult>();

  private static final int RECORDS = 0, CURRENT = 1, SUCCESS = 2, ERRORS = 3, SKIPS = 4, WARNINGS = 5;

  private synchronized int[] of( String form ) {
    return counts.computeIfAbsent(form, key -> new int[] { 0, -1, 0, 0, 0, 0 });
  }

  private synchronized int total( int index ) {
    int result = 0;
    for (int[] count : counts.values()) {
      result += count[index];
    }
    return result;
  }

  public int getRecordCount( String form ) {
    return of(form)[RECORDS];
  }

  public void incrementRecordCount( String form ) {
    of(form)[RECORDS]++;
  }

  public void resetRecordCount( String form, int buffered ) {
    of(form)[RECORDS] -= buffered;
  }

  public int getCurrentRecordNumber( String form ) {
    return of(form)[CURRENT];
  }

  public void setCurrentRecordNumber( String form, int recordNumber ) {
    of(form)[CURRENT] = recordNumber;
  }

  public void incrementSuccessCount( String form ) {
    of(form)[SUCCESS]++;
  }

  /** Counts a skipped record, whether the server refused it (duplicate id) or the import passed it over. */
  public void incrementSkipCount( String form, boolean refusedByServer ) {
    of(form)[SKIPS]++;
  }

  public synchronized void addError( String form, RecordResult result ) {
    of(form)[ERRORS]++;
    errors.add(result);
  }

  public synchronized void addWarning( String form, RecordResult result ) {
    of(form)[WARNINGS]++;
    warnings.add(result);
  }

  public int getSuccessCount( String form ) {
    return of(form)[SUCCESS];
  }

  public int getErrorCount( String form ) {
    return of(form)[ERRORS];
  }

  public int getSkipCount( String form ) {
    return of(form)[SKIPS];
  }

  public int getSuccessCount() {
    return total(SUCCESS);
  }

  public int getErrorCount() {
    return total(ERRORS);
  }

  public int getSkipCount() {
    return total(SKIPS);
  }

  public int getWarningCount() {
    return total(WARNINGS);
  }

  public List<RecordResult> getErrors() {
    return errors;
  }
}
