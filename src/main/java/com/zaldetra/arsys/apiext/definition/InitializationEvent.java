/*
 * Sent while an import starts: event 1 is the connection to the server, 3 the start of the import
 * of numItems objects.
 */
package com.zaldetra.arsys.apiext.definition;

public class InitializationEvent extends DefinitionEvent {

    private final int event;
    private final int numItems;

    public InitializationEvent(int event, int numItems) {
	this.event = event;
	this.numItems = numItems;
    }

    public int getEvent() {
	return event;
    }

    public int getNumItems() {
	return numItems;
    }
}
