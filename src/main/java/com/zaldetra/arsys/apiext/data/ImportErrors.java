/*
 * The messages of the data import. Those used with MessageFormat take the arguments noted; the
 * others are prefixes that the caller completes.
 */
package com.zaldetra.arsys.apiext.data;

/**
 * Each constant keeps one English text; callers fill placeholders such as {0} with MessageFormat,
 * e.g. ENTRY_CREATED with the string "42" gives "Entry 42 written".
 */
public enum ImportErrors {
  APPLY_FALLBACK("Fallback mapping of field {0}: value {1} from {2}"),
  /**
   * The {1}{2}{3} placeholders sit side by side, so whatever spacing separates the caller's parts
   * must be inside those arguments; IMPORT_ERROR works the same way.
   */
  AR_ERROR_FILTER_REF_NO_MATCH_ERROR("Record {0} not imported, a filter found no match: {1}{2}{3}"),
  ATTACHMENT_MISSING("Attachment for field {0} not found: {1}"),
  CHARSET_NOT_SUPPORTED("The server char set is not supported"),
  CONVERT_ATTACHMENT("Attachment {0} converted to {1} for {2}"),
  CONVERT_ATTACHMENT_FAILED("Cannot read the attachment file"),
  CONVERT_CURRENCY("Currency {0} converted to {1} for {2}"),
  CONVERT_DATE("Date {0} converted to {1} for {2}"),
  CONVERT_DATE_TIME("Date/time {0} converted to {1} for {2}"),
  CONVERT_DIARY("Diary {0} converted to {1} for {2}"),
  CONVERT_ENUM("Selection {0} converted to {1} for {2}"),
  CONVERT_INTEGER("Integer {0} converted to {1} for {2}"),
  CONVERT_REAL("Real {0} converted to {1} for {2}"),
  CONVERT_STATUS_HISTORY("Status history {0} converted to {1} for {2}"),
  CONVERT_STRING("Text {0} converted to {1} for {2}"),
  CONVERT_TIME("Time {0} converted to {1} for {2}"),
  CURRENCY_NOT_PARSED("Cannot read the currency value: "),
  DATA_FILE_NOT_OPENED("Cannot open the data file {0}: {1}"),
  DATE_NOT_PARSED("Cannot read the date"),
  DUPLICATE_RECORDES_FOUND("Record {0} skipped: a matching entry exists"),
  END_BULK_TRANSACTION("Ending bulk transaction"),
  ENTRY_CREATED("Entry {0} written"),
  ERROR_DECRYPTING_DATA("Cannot decrypt the value"),
  ERROR_IN_BULK_TRANSACTION("Bulk transaction failed: {0}"),
  ERROR_IN_END_BULK_TRANSACTION_EXCEPTION("Bulk transaction failed again; import stopped"),
  ERROR_ON_ENCRYPTED_FIELD("Cannot read the encrypted field value"),
  EXCEPTION_ENCOUNTERED("Record not imported"),
  FORMS_NOT_FOUND("Source or target form not set"),
  /**
   * Ends in "from " so the caller can append the source name after formatting; IMPORT_STATUS ends
   * the same way.
   */
  IMPORT_COMPLTED("Import completed in {0} seconds: {1} records imported into {2} from "),
  IMPORT_ERROR("Record {0} not imported: {1}{2}{3}"),
  IMPORT_FAILED("Import of {0} failed: {1}"),
  IMPORT_STATUS("Import ended in {0} seconds: {1} records imported into {2}, {3} failed, from "),
  IMPORT_WITH_WARNING("Record {0} imported with warning: {1}"),
  INVALID_DATE("Field {0}: invalid date or time {1}"),
  /**
   * Starts and ends with a space, so the caller puts the value before it and the field after it,
   * e.g. "abc is not a valid value for field 7".
   */
  INVALID_VALUE(" is not a valid value for field "),
  MAP_INFO_NULL("No mapping for the forms"),
  /**
   * Ends with a space so the field can be appended directly; VALUE_NOT_FALL_IN_LIMIT works the
   * same way.
   */
  NO_MAPPING_FOUND("No fallback mapping for field "),
  OUTOFMEM_ERROR1("Out of memory after {0} records imported into {1}"),
  OUTOFMEM_ERROR2("Out of memory after {0} records imported into {1}, {2} failed"),
  SECOND_ATTEMPT_BULK_TRANSACTION_FAILED("Second bulk transaction failed "),
  SET_VALUE_FOR_CONSTANT("Field {0} set to constant of {1}"),
  SKIP_ERROR("Record {0} skipped: duplicate id on {1}"),
  SKIP_RECORD("Record skipped"),
  SKIP_RECORD_INSTRUCTED_BY_USER("Record skipped as the user chose"),
  START_BULK_TRANSACTION("Starting bulk transaction"),
  STOP_ON_FIRST_FAILURE("Import stopped at the first failure"),
  STOP_ON_FIRST_FAILURE_BY_USER("Import stopped as the user chose"),
  STOP_ON_FIRST_FAILURE_BY_USER_COPY_REST("Import stopped as the user chose; the rest is copied to the log"),
  TIME_NOT_PARSED("Cannot read the time"),
  TOTAL_IMPORT_FAILURE("Records failed: {0}"),
  TOTAL_IMPORT_SUCCESS("Records imported: {0}"),
  USER_NOT_DETERMINED("Cannot tell whether the user is an administrator"),
  VALUE_NOT_FALL_IN_LIMIT("Value is not one of the selections of field ");

  /**
   * Raw text; any placeholders stay literal until a caller formats it.
   */
  private final String message;

  ImportErrors( String message ) {
    this.message = message;
  }

  /**
   * Returns the text unformatted; because MessageFormat treats single quotes as special, any
   * apostrophe added to a formatted text must be doubled.
   */
  public String toDefMsg() {
    return message;
  }
}
