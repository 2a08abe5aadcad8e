/*
 * Receives the events of a definition import.
 */
package com.zaldetra.arsys.apiext.definition;

public interface IDefinitionListener {

    void event(DefinitionEvent event);
}
