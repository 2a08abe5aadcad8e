/*
 * A parser of a data file, supplied by the importer's subclass. It sends ParseEvents to its
 * listeners: 0 new form (data: the FormInformation), 3 column titles (data: the titles),
 * 1 data line (data: the tokens; line: the text), 2 end of parse, 4 start, 5 end and 6 abort of
 * a transaction. Once aborted it sends no more lines to be imported.
 */
package com.zaldetra.arsys.apiext.data;

public interface IParser {

  void addListener( IParseListener listener );

  boolean isAbort();

  void setAbort( boolean abort );

  /** Whether the lines left after an abort are copied to the log. */
  boolean isCopyToLog();

  void setCopyToLog( boolean copyToLog );
}
