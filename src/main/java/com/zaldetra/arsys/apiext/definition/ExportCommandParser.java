/*
 * Reads a command-set file that chooses definition items: one item a line, written
 * TYPE=name with TYPE a DefinitionItemType name (FILTER=My Filter). Blank lines and lines that
 * start with # are passed over.
 */
package com.zaldetra.arsys.apiext.definition;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;

public class ExportCommandParser {

    private final DefinitionOptions options;

    public ExportCommandParser(DefinitionOptions options) {
	this.options = options;
    }

    /**
     * Adds each item of the file to the options. An unknown type or a line without "=" raises
     * DefinitionException.
     */
    public void populateFromFile(File file, boolean withRelated) throws IOException, DefinitionException {
	try (BufferedReader reader = Util.openFile(file.getPath(), null)) {
	    String line;
	    while ((line = reader.readLine()) != null) {
		line = line.trim();
		if (line.isEmpty() || line.startsWith("#")) {
		    continue;
		}
		int equals = line.indexOf('=');
		try {
		    options.add(DefinitionItemType.valueOf(line.substring(0, equals).trim()), line.substring(equals + 1).trim(),
			    RelatedType.NONE);
		} catch (RuntimeException e) {
		    throw new DefinitionException("Invalid command line in " + file + ": " + line, e);
		}
	    }
	}
    }
}
