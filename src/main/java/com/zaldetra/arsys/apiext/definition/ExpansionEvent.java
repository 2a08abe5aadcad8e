/*
 * Sent while related items are being added to a selection.
 */
package com.zaldetra.arsys.apiext.definition;

public class ExpansionEvent extends DefinitionEvent {
}
