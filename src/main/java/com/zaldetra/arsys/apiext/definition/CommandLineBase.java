/*
 * The base of the definition command-line programs: the options of a run, the command-line
 * arguments, and the helpers that an import shares (the licence check for data-source objects,
 * the visualization form and the list of items sent to the server).
 */
package com.zaldetra.arsys.apiext.definition;

import com.zaldetra.arsys.api.ARException;
import com.zaldetra.arsys.api.ArithmeticOrRelationalOperand;
import com.zaldetra.arsys.api.QualifierInfo;
import com.zaldetra.arsys.api.RelationalOperationInfo;
import com.zaldetra.arsys.api.StructItemInfo;
import com.zaldetra.arsys.api.Value;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CommandLineBase {

    public static final String VERSION = "1.0";
    /** The licence that data-source (distributed) objects need on the server. */
    public static final String DSO_LICENSE = "Distributed Server Option";

    private DefinitionOptions options;

    public DefinitionOptions getOptions() {
	return options;
    }

    public void setOptions(DefinitionOptions options) {
	this.options = options;
    }

    public void printVersion() {
	System.out.println(getClass().getSimpleName() + " version " + VERSION);
    }

    public void printUsage(boolean export) {
	System.out.println("Usage: " + getClass().getSimpleName() + " -x server [-t port] -u user [-p password] -f file"
		+ (export ? "" : " [-o] [-e charset] [-l label]") + " [-c commandSetFile]");
	System.out.println("  -x server      the AR server            -t port     its port (default 0)");
	System.out.println("  -u user        the user to log in as    -p password its password (default empty)");
	System.out.println("  -f file        the .def or .xml file    -c file     a command-set file choosing items");
	if (!export) {
	    System.out.println("  -o             overwrite existing objects");
	    System.out.println("  -e charset     the char set of the file -l label    the label of the import");
	}
	System.out.println("  --version      prints the version");
    }

    /** Reads the arguments into new options; an unknown flag or a flag without its value fails. */
    public DefinitionOptions parseCommandLine(String[] args) throws DefinitionException {
	DefinitionOptions result = new DefinitionOptions();
	for (int i = 0; i < args.length; i++) {
	    if (args[i].equals("-o")) {
		result.setOverwrite(true);
		continue;
	    }
	    if (i + 1 >= args.length) {
		throw new DefinitionException("Missing value of " + args[i]);
	    }
	    String value = args[++i];
	    switch (args[i - 1]) {
	    case "-x":
		result.setServer(value);
		break;
	    case "-t":
		result.setPortNumber(Integer.parseInt(value));
		break;
	    case "-u":
		result.setUser(value);
		break;
	    case "-p":
		result.setPassword(value);
		break;
	    case "-f":
		result.setFileName(value);
		break;
	    case "-c":
		result.setCommandSetFile(value);
		break;
	    case "-e":
		result.setCharset(value);
		break;
	    case "-l":
		result.setLabelName(value);
		break;
	    default:
		throw new DefinitionException("Unknown parameter " + args[i - 1]);
	    }
	}
	return result;
    }

    /** Checks the options of a command line; an import needs its file and command-set file to exist. */
    public void validateCommandLine(DefinitionOptions options, boolean export) throws DefinitionException {
	options.validate();
	if (!export && !new File(options.getFileName()).isFile()) {
	    throw new DefinitionException("Cannot find " + options.getFileName());
	}
	if (options.getCommandSetFile() != null && !new File(options.getCommandSetFile()).isFile()) {
	    throw new DefinitionException("Cannot find " + options.getCommandSetFile());
	}
    }

    /**
     * Asks the server for the data-source licence when the import holds distributed mappings or
     * pools: among the chosen items, or in the whole file when none is chosen.
     */
    protected void checkDSOLicense() throws ARException, IOException {
	Map<DefinitionItemType, List<BaseItemData>> items = options.getItems();
	boolean hasDSO = items.containsKey(DefinitionItemType.DISTRIBUTED_MAPPING)
		|| items.containsKey(DefinitionItemType.DISTRIBUTED_POOL);
	if (items.isEmpty()) {
	    try (BufferedReader reader = Util.openFile(options.getFileName(), null)) {
		hasDSO = reader.lines().anyMatch(line -> line.startsWith("begin distributed "));
	    }
	}
	if (hasDSO) {
	    options.getContext().checkLicense(DSO_LICENSE);
	}
    }

    protected String getDataVisualizationForm() {
	return "Data Visualization Definition";
    }

    /** Module (41000), subtype (41052) and name (41050) all equal to the given values. */
    protected QualifierInfo getDataVisualizationQualifier(String module, String subType, String name) {
	return new QualifierInfo(1, new QualifierInfo(1, fieldEquals(41000, module), fieldEquals(41052, subType)),
		fieldEquals(41050, name));
    }

    private static QualifierInfo fieldEquals(int fieldId, String value) {
	RelationalOperationInfo operation = new RelationalOperationInfo();
	operation.setOperation(1);
	operation.setLeftOperand(new ArithmeticOrRelationalOperand(fieldId));
	operation.setRightOperand(new ArithmeticOrRelationalOperand(new Value(value)));
	return new QualifierInfo(operation);
    }

    /** The chosen items that the server stores as definitions, by the keyword of their block. */
    protected List<StructItemInfo> convertToItemList(boolean isXML) {
	List<StructItemInfo> result = new ArrayList<StructItemInfo>();
	for (List<BaseItemData> items : options.getItems().values()) {
	    for (BaseItemData item : items) {
		if (item.getType().getKeyword() != null) {
		    result.add(new StructItemInfo(item.getType().getKeyword(), item.getName()));
		}
	    }
	}
	return result;
    }
}
