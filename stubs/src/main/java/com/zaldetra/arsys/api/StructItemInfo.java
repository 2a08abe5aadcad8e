/*
 * Stand-in for the AR server client API: a plain data holder.
 */
package com.zaldetra.arsys.api;

/** One definition to import or export: the keyword of its block ("filter", "schema" ...) and its name. */
public class StructItemInfo {

	private final String type;
	private final String name;

	public StructItemInfo(String type, String name) {
		this.type = type;
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}
}
