/*
 * Drives BaseImporter without reading a file. createParser hands it a ListParser that only keeps
 * the listener BaseImporter registers. startImport then feeds that listener directly: first a
 * ParseEvent of type 0 carrying the form, then one of type 1 per line with its tokens and text,
 * and last one of type 2. startImport therefore needs getParser() to return that ListParser with
 * its listener already added.
 */
package com.zaldetra.arsys.apiext.data;

import com.zaldetra.arsys.api.ARException;

import java.util.Date;
import java.util.List;

/** An importer of comma-separated lines into one form, as a caller of BaseImporter writes it. */
class ListImporter extends BaseImporter {

  private final FormInformation form;
  private final String[] lines;

  ListImporter( ImportOptions options, FormInformation form, String... lines ) throws ARImportException {
    super(options);
    this.form = form;
    this.lines = lines;
  }

  static class ListParser implements IParser {
    private IParseListener listener;
    private boolean abort;
    private boolean copyToLog;

    public void addListener( IParseListener listener ) {
      // Keeps a single listener; a later call replaces it.
      this.listener = listener;
    }

    public boolean isAbort() {
      return abort;
    }

    public void setAbort( boolean abort ) {
      this.abort = abort;
    }

    public boolean isCopyToLog() {
      return copyToLog;
    }

    public void setCopyToLog( boolean copyToLog ) {
      this.copyToLog = copyToLog;
    }
  }

  protected IParser createParser() {
    return new ListParser();
  }

  protected void handleNewFormEvent( FormInformation formInfo ) {
    setTargetForm(formInfo);
  }

  public void startImport() throws ARImportException, ARException {
    importStartTime = new Date();
    IParseListener listener = ((ListParser) getParser()).listener;
    listener.handleEvent(new ParseEvent(0, form, null));
    for (String line : lines) {
      // A limit of -1 keeps trailing empty tokens: "Bob," gives ["Bob", ""], so field 7 receives
      // an empty token.
      listener.handleEvent(new ParseEvent(1, List.of(line.split(",", -1)), line));
    }
    listener.handleEvent(new ParseEvent(2, null, null));
  }
}
