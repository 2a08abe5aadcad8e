/*
 * Which related objects go with a chosen definition item.
 */
package com.zaldetra.arsys.apiext.definition;

public enum RelatedType {
    NONE
}
