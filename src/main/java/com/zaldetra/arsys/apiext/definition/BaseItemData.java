/*
 * One chosen definition item: its kind, its name and which related objects go with it.
 */
package com.zaldetra.arsys.apiext.definition;

public class BaseItemData {

    private final DefinitionItemType type;
    private final String name;
    private final RelatedType relatedType;

    public BaseItemData(DefinitionItemType type, String name, RelatedType relatedType) {
	this.type = type;
	this.name = name;
	this.relatedType = relatedType;
    }

    public DefinitionItemType getType() {
	return type;
    }

    public String getName() {
	return name;
    }
}
