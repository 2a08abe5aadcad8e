/*
 * Base of the events sent to an IDefinitionListener.
 */
package com.zaldetra.arsys.apiext.definition;

public abstract class DefinitionEvent {
}
