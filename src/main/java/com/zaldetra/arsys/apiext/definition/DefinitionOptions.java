/*
 * The settings of a definition import or export: the server and login, the file, the import
 * flags and the chosen items. connect opens the server context that the import and export use.
 */
package com.zaldetra.arsys.apiext.definition;

import com.zaldetra.arsys.api.ARException;
import com.zaldetra.arsys.api.ARServerUser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DefinitionOptions {

    public enum Operation {
	IMPORT, EXPORT
    }

    private String server;
    /**
     * Stays 0 unless setPortNumber is called; connect passes it unchanged to the ARServerUser
     * constructor.
     */
    private int portNumber;
    private String user;
    /**
     * Starts as an empty string rather than null, so connect can build a context even when
     * setPassword was never called.
     */
    private String password = "";
    private Operation operation;
    private String fileName;
    private String commandSetFile;
    private String charset;
    private String labelName;
    private boolean overwrite;
    private boolean deleteExcessFields;
    private boolean deleteExcessViews;
    private boolean preserveIndex;
    private boolean preserveVUINamespace;
    private boolean preserveAppForms;
    private boolean importWithAppOwner;
    private boolean overwriteFullTextOptions;
    private boolean overwriteDisplayProperties;
    private boolean stopBleedThroughFields;
    private int conflictHandling;
    /**
     * Null until the first connect; getContext returns null before that, and later connects reuse
     * this same object.
     */
    private ARServerUser context;
    /**
     * Keyed by item type in the order each type was first added, with each list in add order. A
     * type with no chosen item has no key, so an empty map means nothing was chosen.
     */
    private final Map<DefinitionItemType, List<BaseItemData>> items = new LinkedHashMap<DefinitionItemType, List<BaseItemData>>();

    /** Chooses one item; with no item chosen an import takes the whole file. */
    public void add(DefinitionItemType type, String name, RelatedType relatedType) {
	// computeIfAbsent makes the list on the first item of a type. For example, adding FILTER A,
	// MENU M and then FILTER B gives {FILTER=[A, B], MENU=[M]}; adding the same name twice stores
	// it twice.
	items.computeIfAbsent(type, key -> new ArrayList<BaseItemData>()).add(new BaseItemData(type, name, relatedType));
    }

    public Map<DefinitionItemType, List<BaseItemData>> getItems() {
	// Returns the live map, not a copy: changes made through it change what the import and export
	// see.
	return items;
    }

    /** Checks that the server, the user and the file are given. */
    public void validate() throws DefinitionException {
	// Only null is tested, so an empty string or a path to a file that does not exist passes here.
	if (server == null || user == null || fileName == null) {
	    throw new DefinitionException("The server, the user and the file must be given");
	}
    }

    /** Opens the server context once and logs in. */
    public void connect() throws ARException {
	// The context is built from the fields as they are at the first call; setting the server, user
	// or password afterwards does not change it.
	if (context == null) {
	    context = new ARServerUser(user, password, server, portNumber);
	}
	// Login runs on every call, also when the context already existed.
	context.login();
    }

    public ARServerUser getContext() {
	return context;
    }

    public boolean isXML() {
	// The suffix test ignores case, and a null name gives false: "Out.XML" counts as XML,
	// "out.def" does not.
	return fileName != null && fileName.toLowerCase().endsWith(".xml");
    }

    public String getServer() {
	return server;
    }

    public void setServer(String server) {
	this.server = server;
    }

    public void setPortNumber(int portNumber) {
	this.portNumber = portNumber;
    }

    public void setUser(String user) {
	this.user = user;
    }

    public void setPassword(String password) {
	this.password = password;
    }

    public void setOperation(Operation operation) {
	this.operation = operation;
    }

    public String getFileName() {
	return fileName;
    }

    public void setFileName(String fileName) {
	this.fileName = fileName;
    }

    public String getCommandSetFile() {
	return commandSetFile;
    }

    public void setCommandSetFile(String commandSetFile) {
	this.commandSetFile = commandSetFile;
    }

    public String getCharset() {
	return charset;
    }

    public void setCharset(String charset) {
	this.charset = charset;
    }

    public String getLabelName() {
	return labelName;
    }

    public void setLabelName(String labelName) {
	this.labelName = labelName;
    }

    public boolean isOverwrite() {
	return overwrite;
    }

    public void setOverwrite(boolean overwrite) {
	this.overwrite = overwrite;
    }

    public boolean isDeleteExcessFields() {
	return deleteExcessFields;
    }

    public boolean isDeleteExcessViews() {
	return deleteExcessViews;
    }

    public boolean isPreserveIndex() {
	return preserveIndex;
    }

    public boolean isPreserveVUINamespace() {
	return preserveVUINamespace;
    }

    public boolean isPreserveAppForms() {
	return preserveAppForms;
    }

    public boolean isImportWithAppOwner() {
	return importWithAppOwner;
    }

    public boolean isOverwriteFullTextOptions() {
	return overwriteFullTextOptions;
    }

    public boolean isOverwriteDisplayProperties() {
	return overwriteDisplayProperties;
    }

    public boolean isStopBleedThroughFields() {
	return stopBleedThroughFields;
    }

    public int getConflictHandling() {
	return conflictHandling;
    }
}
