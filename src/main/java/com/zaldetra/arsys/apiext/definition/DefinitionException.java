/*
 * Raised when a definition file cannot be read or written, or the options are incomplete.
 */
package com.zaldetra.arsys.apiext.definition;

public class DefinitionException extends Exception {

    private static final long serialVersionUID = 1L;

    public DefinitionException(String message) {
	super(message);
    }

    public DefinitionException(String message, Throwable cause) {
	super(message, cause);
    }
}
