/*
 * The kinds of definition items. Each kind the server stores carries the keyword that follows
 * "begin " in a .def file; the Flashboard kinds are entries of the visualization form instead.
 */
package com.zaldetra.arsys.apiext.definition;

public enum DefinitionItemType {
    ACTIVE_LINK("active link"), ADMIN_EXT("admin ext"), MENU("char menu"), CONTAINER("container"),
    DISTRIBUTED_MAPPING("distributed mapping"), FILTER("filter"), ESCALATION("escalation"), FORM("schema"),
    FORM_DATA("schema data"), DISTRIBUTED_POOL("distributed pool"), VIEW("vui"), APPLICATION("application"),
    IMAGE("image"), ASSOCIATION("association"), FLASHBOARD(null), FLASHBOARD_ALARM(null), FLASHBOARD_VARIABLE(null);

    private final String keyword;

    DefinitionItemType(String keyword) {
	this.keyword = keyword;
    }

    public String getKeyword() {
	return keyword;
    }
}
