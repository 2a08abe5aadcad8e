/*
 * Receives the events of an IParser.
 */
package com.zaldetra.arsys.apiext.data;

import com.zaldetra.arsys.api.ARException;

public interface IParseListener {

  boolean isAbort();

  void handleEvent( ParseEvent event ) throws ARImportException, ARException;
}
