/*
 * Common base of the data-import classes.
 */
package com.zaldetra.arsys.apiext.data;

public abstract class BaseObject {
}
