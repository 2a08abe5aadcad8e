/*
 * Exports the definitions chosen in the options from the server to the options' file.
 */
package com.zaldetra.arsys.apiext.definition;

import com.zaldetra.arsys.api.ARException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class DefinitionExport extends CommandLineBase {

    /** Connects, asks the server for the chosen items and writes them to the file. */
    public void exportObjects() throws ARException, IOException {
	getOptions().connect();
	String definitions = getOptions().getContext().exportDef(convertToItemList(getOptions().isXML()));
	Files.writeString(Path.of(getOptions().getFileName()), definitions, StandardCharsets.ISO_8859_1);
    }
}
