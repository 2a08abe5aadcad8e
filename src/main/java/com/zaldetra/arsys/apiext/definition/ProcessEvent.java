/*
 * Sent while items are being processed.
 */
package com.zaldetra.arsys.apiext.definition;

public class ProcessEvent extends DefinitionEvent {
}
