/*
 * How a data import writes its records: duplicate handling, bad-record mode, transaction size,
 * merge flags and the formats that the Converter reads values with.
 */
package com.zaldetra.arsys.apiext.data;

import java.util.List;

/**
 * Holds import settings as mutable fields; nothing here checks that values fit together, so
 * callers set each one as needed.
 */
public class DataOptions {

  /** What happens when the duplicate fields match more than one entry. */
  public enum MultiMatch {
    SKIP, USEFIRST, UPDATEALL
  }

  /** What the server does with an entry id that exists, as a merge type. */
  public enum DuplicateHandling {
    /**
     * Each constant carries the merge type number handed to the server, e.g. REPLACE yields 3 from
     * getMergeOption.
     */
    DUP_ERROR(1), GEN_NEW_ID(2), REPLACE(3), UPDATE(4);

    private final int mergeOption;

    DuplicateHandling( int mergeOption ) {
      this.mergeOption = mergeOption;
    }

    public int getMergeOption() {
      return mergeOption;
    }
  }

  /**
   * With ALERTUSER, an IUserAlertListener is asked what to do with each bad record.
   */
  public enum BadRecords {
    STOP, SKIP, FALLBACK, ALERTUSER
  }

  /**
   * Starts as DUP_ERROR, merge type 1, so an existing entry id is reported as an error until
   * another mode is set.
   */
  private DuplicateHandling duplicateIdHandling = DuplicateHandling.DUP_ERROR;
  /**
   * Null until set, which the getter reports as no duplicate fields.
   */
  private List<Integer> duplicateFields;
  /**
   * Starts as USEFIRST, used when duplicate fields match several entries.
   */
  private MultiMatch multiMatch = MultiMatch.USEFIRST;
  /**
   * Starts as SKIP, so a bad record is passed over unless another mode is chosen.
   */
  private BadRecords badRecordHandling = BadRecords.SKIP;
  /**
   * Starts at 1; the setter stores any int as given.
   */
  private int transactionSize = 1;
  private boolean forceBulk;
  private boolean skipDuplicate;
  private boolean disablePattern;
  private boolean disableRequired;
  private boolean suppressFilters;
  private boolean suppressAssociations;
  private boolean truncate;
  /**
   * Null until setDateFormat is called.
   */
  private String dateFormat;
  /**
   * Both custom format lists stay null until their setters run.
   */
  private List<String> customDateTimeFormats;
  private List<String> customTimeFormats;

  public DuplicateHandling getDuplicateIdHandling() {
    return duplicateIdHandling;
  }

  public void setDuplicateIdHandling( DuplicateHandling duplicateIdHandling ) {
    this.duplicateIdHandling = duplicateIdHandling;
  }

  /** The fields whose values find an existing entry to update; null when none is set. */
  public List<Integer> getDuplicateFields() {
    // Returns the stored list itself, so changes a caller makes to it show in these options.
    return duplicateFields;
  }

  public void setDuplicateFields( List<Integer> duplicateFields ) {
    // Keeps the caller's list reference rather than a copy.
    this.duplicateFields = duplicateFields;
  }

  public MultiMatch getMultiMatch() {
    return multiMatch;
  }

  public void setMultiMatch( MultiMatch multiMatch ) {
    this.multiMatch = multiMatch;
  }

  public BadRecords getBadRecordHandling() {
    return badRecordHandling;
  }

  public void setBadRecordHandling( BadRecords badRecordHandling ) {
    this.badRecordHandling = badRecordHandling;
  }

  public int getTransactionSize() {
    return transactionSize;
  }

  public void setTransactionSize( int transactionSize ) {
    // Stores the value without checking its range.
    this.transactionSize = transactionSize;
  }

  public boolean isForceBulk() {
    return forceBulk;
  }

  public boolean isSkipDuplicate() {
    return skipDuplicate;
  }

  public void setSkipDuplicate( boolean skipDuplicate ) {
    this.skipDuplicate = skipDuplicate;
  }

  public boolean isDisablePattern() {
    return disablePattern;
  }

  public boolean isDisableRequired() {
    return disableRequired;
  }

  public void setDisableRequired( boolean disableRequired ) {
    this.disableRequired = disableRequired;
  }

  public boolean isSuppressFilters() {
    return suppressFilters;
  }

  public boolean isSuppressAssociations() {
    return suppressAssociations;
  }

  public boolean isTruncate() {
    return truncate;
  }

  public void setTruncate( boolean truncate ) {
    this.truncate = truncate;
  }

  public String getDateFormat() {
    return dateFormat;
  }

  public void setDateFormat( String dateFormat ) {
    this.dateFormat = dateFormat;
  }

  public String getDateTimeFormat() {
    return null;
  }

  public List<String> getCustomDateFormats() {
    return null;
  }

  public List<String> getCustomDateTimeFormats() {
    return customDateTimeFormats;
  }

  public void setCustomDateTimeFormats( List<String> customDateTimeFormats ) {
    // Keeps the caller's list reference, so later changes to that list reach the import.
    this.customDateTimeFormats = customDateTimeFormats;
  }

  public List<String> getCustomTimeFormats() {
    return customTimeFormats;
  }

  public void setCustomTimeFormats( List<String> customTimeFormats ) {
    // Keeps the caller's list reference as is.
    this.customTimeFormats = customTimeFormats;
  }

  /** Texts in a value that stand for a line break. */
  public List<String> getNewLineTokens() {
    return null;
  }

  public boolean is24Hour() {
    return false;
  }

  public boolean isAMPMSuffix() {
    return false;
  }

  public String getTimeSeperator() {
    return null;
  }

  public String getDigitGroupSeparator() {
    return null;
  }

  public String getCustomDigitgroupSeparator() {
    return null;
  }

  public String getDecimalSeparator() {
    return null;
  }

  public String getCustomDecimalSeparator() {
    return null;
  }

  public String getAMString() {
    return null;
  }

  public String getCustomAMString() {
    return null;
  }

  public String getPMString() {
    return null;
  }

  public String getCustomPMString() {
    return null;
  }

  public boolean isStripLeading() {
    return false;
  }

  public boolean isStripTrailing() {
    return false;
  }
}
