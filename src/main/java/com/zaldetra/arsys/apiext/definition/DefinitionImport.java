/*
 * Imports AR System definitions from a .def or XML file into a server, either as a command-line
 * tool or through importObjects. For .def input, a copy of the file with a char-set header may be
 * written first, and Data Visualization and Flashboards blocks are pulled out in a separate pass.
 * The rest of the file then goes to the server through importDefFromFile, either whole or limited
 * to the selected items. Those extracted blocks are then written one at a time as form entries.
 * Status lists from each step are combined and sent to every registered listener in a
 * CompletionEvent.
 */
package com.zaldetra.arsys.apiext.definition;

import com.zaldetra.arsys.api.ARException;
import com.zaldetra.arsys.api.DataType;
import com.zaldetra.arsys.api.DiaryListValue;
import com.zaldetra.arsys.api.Entry;
import com.zaldetra.arsys.api.EntryListInfo;
import com.zaldetra.arsys.api.QualifierInfo;
import com.zaldetra.arsys.api.StatusInfo;
import com.zaldetra.arsys.api.StructItemInfo;
import com.zaldetra.arsys.api.Value;
import com.zaldetra.arsys.artranscode.ARCharSet;
import com.zaldetra.arsys.logger.ARLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.logging.log4j.Level;

/**
 * Class to import definitions. To import definitions programmatically, you must
 * use the {@link DefinitionOptions} class to set the import options.
 */
public class DefinitionImport extends CommandLineBase {

    /**
     * Ends the "char-set:" header line written in front of a .def copy, so the original content
     * starts on its own line.
     */
    private static final String NEWLINE = System.getProperty("line.separator");
    /**
     * Prefix of an objectdata continuation line; the parsers test it before the shorter
     * "objectdata     :" prefix, which it also starts with.
     */
    private static final String OBJECT_DATA_ADDITIONAL_LINE = "   objectdata     :+";
    private static ARLogger logger = ARLogger.getLogger("com.zaldetra.arsys.api.definition");

    /**
     * Command line entry point.
     * 
     * @param args
     *            The command line arguments
     */
    public static void main(String[] args) {
	// A fresh instance per run; its listener list and error flags are not shared with other
	// instances.
	DefinitionImport instance = new DefinitionImport();
	// The logging listener is registered before any work, so completion and initialization events
	// raised later are written to the log.
	instance.createListener();

	// The version is printed only when it is the sole argument; "--version" with other arguments
	// falls through to normal parsing.
	if (args.length == 1 && args[0].equals("--version")) {
	    instance.printVersion();
	} else {
	    // Needs more than MINIMUM_ARGS arguments, so at least six; anything shorter prints usage.
	    if (args.length > MINIMUM_ARGS) {
		DefinitionOptions options = null;
		// A parse or validation failure only prints a message and leaves options null, which skips
		// the import below.
		try {
		    options = instance.parseCommandLine(args);
		    instance.validateCommandLine(options, false);
		} catch (Exception e) {
		    System.err.println("Unable to parse command line parameters. Please verify your parameters.");
		    options = null;
		}

		if (options != null) {
		    try {
			// The options are stored on the instance before validation and connection, because
			// importObjects reads them back through getOptions.
			instance.setOptions(options);
			options.validate();
			options.connect();

			// Users in neither group get only a logged error; nothing is imported and no exception
			// is raised.
			if (!options.getContext().isAdministrator() && !options.getContext().isSubAdministrator()) {
			    if (DefinitionImport.logger.isEnabledFor(Level.ERROR)) {
				DefinitionImport.logger
					.error("Only users that belong to the Administrator or Sub Administrator groups can import definitions.");
			    }
			} else {
			    // A command-set file is handed to ExportCommandParser, built on these same
			    // options, before importObjects runs, so any item selection it loads is in place
			    // for the import.
			    if (options.getCommandSetFile() != null) {
				File file = new File(options.getCommandSetFile());
				ExportCommandParser parser = new ExportCommandParser(options);
				parser.populateFromFile(file, false);
			    }

			    instance.importObjects();
			}
		    } catch (UnsatisfiedLinkError e) {
			if (DefinitionImport.logger.isEnabledFor(Level.ERROR)) {
			    DefinitionImport.logger
				    .error("Import failed: Unable to load the AR System JNI interface. Please make sure your environment includes the location of the AR System native libraries");
			}
		    } catch (Error e) {
			if (DefinitionImport.logger.isEnabledFor(Level.ERROR)) {
			    DefinitionImport.logger.error(MessageFormat.format("Import failed: {0}", e.getMessage()));
			}
		    } catch (Exception e) {
			// An ARException is not logged here; when it comes out of importObjects, its status
			// has already gone to the listeners, including the logging one.
			if (!(e instanceof ARException)) {
			    if (DefinitionImport.logger.isEnabledFor(Level.ERROR)) {
				DefinitionImport.logger
					.error(MessageFormat.format("Import failed: {0}{1}",
						System.getProperty("line.separator"), e.getMessage()));
			    }
			}
		    }
		}
	    } else {
		instance.printUsage(false);
	    }
	}
    }
    /**
     * Sticky flags set by the logging listener; once true they stay true for later events on this
     * instance.
     */
    private boolean hasErrors = false;
    private boolean hasWarnings = false;

    /**
     * Final zero counts, passed unchanged in every CompletionEvent this class raises.
     */
    private final int failed = 0;
    /**
     * Every listener added here gets the CompletionEvent from importObjects, on both the success
     * and the ARException path.
     */
    private final List<IDefinitionListener> listeners = new ArrayList<IDefinitionListener>();
    private static final int MINIMUM_ARGS = 5;

    private final int successful = 0;

    private final int warnings = 0;
    /**
     * Holds one definition block: its type, name, raw content, sub-item names and whether it sat
     * inside a lock block.
     */
    class ImportItem {
	private String content;
	private boolean inLockedBlock = false;
	private String name;
	private List<String> subItems = new ArrayList<String>();
	private DefinitionItemType type;

	public String getContent() {
	    return content;
	}

	public String getName() {
	    return name;
	}

	public List<String> getSubItems() {
	    return subItems;
	}

	public DefinitionItemType getType() {
	    return type;
	}

	public boolean isInLockedBlock() {
	    return inLockedBlock;
	}

	public void setContent(String content) {
	    this.content = content;
	}

	public void setInLockedBlock(boolean inLockedBlock) {
	    this.inLockedBlock = inLockedBlock;
	}

	public void setName(String name) {
	    this.name = name;
	}

	public void setSubItems(List<String> subItems) {
	    this.subItems = subItems;
	}

	public void setType(DefinitionItemType type) {
	    this.type = type;
	}
    }
    
    
    /**
     * Each inner list holds the raw lines of one Data Visualization or Flashboards block, with its
     * begin line first and its end line left out; null until extractDataVisualizationDefinitions
     * runs.
     */
    private List< List<String> > dvdList = null ;
    /**
     * Starts true and is cleared when the scan meets any other "begin " line, or when the input is
     * XML.
     */
    private boolean dvdOnly = true ;

    public void addListener(IDefinitionListener listener) {
	listeners.add(listener);
    }

    /**
     * Runs a full import and returns the combined status: the server status from the main import,
     * followed by the status from the visualization entries.
     */
    public List<StatusInfo> importObjects() throws DefinitionException, ARException, IOException {
	boolean isXML = getOptions().isXML();
	if (logger.isEnabledFor(Level.INFO)) {
	    logger.info(MessageFormat.format("Importing objects from {0} to {1}", getOptions().getFileName(),
		    getOptions().getServer()));
	}

	List<StatusInfo> result = null;
	File newFile = null;
	try {

	    // precondition set charSet always if not isXML
	    if (!isXML) {
		String fileName = getOptions().getFileName();
		// Charset handling applies only to an existing file whose name ends in ".def"; other names
		// are passed to the server unchanged.
		if (null != fileName && fileName.endsWith(".def")) {
		    File defFile = new File(fileName);
		    if (defFile.exists()) {
			String charset = null;

			// A charset given on the command line wins; otherwise the JVM file.encoding is mapped
			// to a server code set name.
			if (null != getOptions().getCharset()) {
			    // Charset selected from command line
			    charset = getOptions().getCharset();
			} else {
			    // Autodetect Charset from File-Encoding
			    charset = ARCharSet.getServerKnownCodeSet(System.getProperty("file.encoding"));
			}

			// Both shift_jis and a JVM running in MS932 end up as EUC_JP. The MS932 test overrides
			// even a charset chosen on the command line.
			if (charset.equalsIgnoreCase("shift_jis")) {
			    charset = "EUC_JP";
			}
			if (System.getProperty("file.encoding").equalsIgnoreCase("MS932")) {
			    charset = "EUC_JP";
			}
			// Returns null when the file's first line is already a char-set header; otherwise the
			// options now name a temporary copy, which the finally block deletes.
			newFile = updateDefFileWithCharSet(getOptions(), charset, true);
			if (null != newFile) {
			    logger.info("Charset is missing in the definition file, using charset : " + charset);
			}
		    }
		}
	    }
	    
	    //Extracts the Data Visualization Definition.
	    if ( !isXML ) {
                // The scan runs before connect, so dvdList and dvdOnly are known when the main
                // import decides whether an empty item list means nothing to do.
                extractDataVisualizationDefinitions() ;
            }
            else {
            	dvdOnly = false ;
            }

	    getOptions().connect();

	    // now check the application license for datasource objects
	    checkDSOLicense();

	    boolean importComplete = false;

	    // With no item selection the whole file is sent in one call; with a selection, only the
	    // chosen items are imported.
	    if ((getOptions().getItems() == null) || ((getOptions().getItems() != null) && (getOptions().getItems().isEmpty()))) {
		importComplete = true;
	    }
	    
	    if (importComplete) {
		result = importComplete (isXML);
	    } else {
		result = importItems (isXML);
	    }
	    
            // Visualization entries are imported after the main import. Their status is appended
            // to the main result, or becomes the result when the main import returned null.
            if ((dvdList != null) && (dvdList.isEmpty() == false ) ) {
                List<StatusInfo> dvdResult = importDataVisualizationDefinitions (importComplete);
                
                if ((dvdResult != null) && (dvdResult.isEmpty()==false)) {
                    if (result == null) {
                        result = dvdResult ;
                    }
                    else {
                        result.addAll (dvdResult) ;
                    }
                }
            }
	} catch (ARException e) {
	    // Listeners see the exception's status before it is rethrown, which is why main does not
	    // log ARException again.
	    for (IDefinitionListener listener : listeners) {
		listener.event(new CompletionEvent(failed, warnings, successful, e.getLastStatus()));
	    }
	    throw e;
	} finally {
	    // Runs on success and on failure, so the Fixed_DS_ copy never outlives the call.
	    if (null != newFile) {
		newFile.delete();
	    }
	}

	for (IDefinitionListener listener : listeners) {
	    listener.event(new CompletionEvent(failed, warnings, successful, result));
	}

	return result;
    }

    /**
     * Writes a copy of the options' file with a "char-set: " header line in front and points the
     * options at it. Returns null, writing nothing, when append is true and the file already
     * starts with such a header.
     */
    public static File updateDefFileWithCharSet(DefinitionOptions options, String requiredCharSet, boolean append)
	    throws DefinitionException {
	String charSet = null;
	FileOutputStream outStream = null;
	File defFile = null;
	byte[] originalFileBytes = null;

	File fileCheck = new File(options.getFileName());

	// The existing header is only looked for when append is true and the file exists; with append
	// false a new copy is always written.
	if (append && fileCheck.exists()) {
	    charSet = getDefFileCharSet(options);
	}

	if (null != charSet) {
	    return null;
	}
	File newdefFile = null;
	try {
	    try {
		originalFileBytes = getBytesFromFile(new File(options.getFileName()));
	    } catch (IOException e) {
		throw new DefinitionException("Unable to open export file", e);
	    }
	    defFile = new File(options.getFileName());

	    // Only a backslash is treated as the directory separator. For example, "C:\defs\a.def"
	    // gives lastIndex 7 and "C:\defs\Fixed_DS_a.def"; a name with no backslash gives -1 and an
	    // empty prefix.
	    int lastIndex = options.getFileName().lastIndexOf("\\");
	    String newName = options.getFileName().substring(0, lastIndex + 1) + "Fixed_DS_" + defFile.getName();
	    newdefFile = new File(newName);
	    // Any existing file of that name, such as a copy left by an earlier run, is truncated first.
	    outStream = new FileOutputStream(newdefFile);
	    // The header is encoded with the platform default charset, while the original bytes below
	    // are copied as they are.
	    String firstLine = "char-set: " + requiredCharSet + NEWLINE;
	    outStream.write(firstLine.getBytes());
	    outStream.write(originalFileBytes);
	    // From here on every reader of the options, including importDefFromFile, works on the
	    // copy.
	    options.setFileName(newdefFile.getAbsolutePath());
	} catch (UnsupportedEncodingException e) {
	    throw new DefinitionException("Unable to open export file", e);
	} catch (FileNotFoundException e) {
	    throw new DefinitionException("Unable to open export file", e);
	} catch (IOException e) {
	    throw new DefinitionException("Unable to write to export file", e);
	} finally {
	    // The stream is closed even after a write failure; a failing close is reported as its own
	    // DefinitionException.
	    try {
		if (outStream != null) {
		    outStream.close();
		}
	    } catch (IOException e) {
		throw new DefinitionException("Unable to close export file", e);
	    }
	}

	return newdefFile;
    }

    /**
     * Reads the whole file into one array sized from File.length, cast to int.
     */
    public static byte[] getBytesFromFile(File file) throws IOException {
	FileInputStream is = new FileInputStream(file);
	try {
	    long length = file.length();
	    byte[] bytes = new byte[(int) length];
	    int offset = 0;
	    int numRead = 0;
	    // read can return fewer bytes than asked, so the loop continues from offset; it stops when
	    // the array is full or read returns -1 at end of file.
	    while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
		offset += numRead;
	    }
	    // Ending short of the expected length, for example when the file shrank after length was
	    // taken, raises an IOException.
	    if (offset < bytes.length) {
		throw new IOException("Could not completely read file " + file.getName());
	    }
	    return bytes;
	} finally {
	    is.close();
	}
    }

    /**
     * Returns the text after "char-set: " on the file's first line, or null when that line is
     * missing or has no such prefix. The line is read with the platform default charset.
     */
    public static String getDefFileCharSet(DefinitionOptions options) throws DefinitionException {
	String charSet = null;

	BufferedReader fileReader = null;
	try {
	    FileInputStream inStream = new FileInputStream(options.getFileName());
	    InputStreamReader streamReader = new InputStreamReader(inStream);
	    fileReader = new BufferedReader(streamReader);
	    String line = fileReader.readLine();
	    // Only the first line is checked, so a header anywhere else is not seen.
	    if (null != line && line.startsWith("char-set: ")) {
		charSet = line.substring(("char-set: ").length());
		fileReader.close();
	    }
	} catch (FileNotFoundException e) {
	    throw new DefinitionException("Unable to open export file", e);
	} catch (IOException e) {
	    throw new DefinitionException("Unable to open export file", e);
	} finally {
	    if (fileReader != null) {
		try {
		    fileReader.close();
		} catch (IOException e) {
		    throw new DefinitionException("Unable to close export file", e);
		}
	    }
	}
	return charSet;
    }

    public void removeListener(IDefinitionListener listener) {
	listeners.remove(listener);
    }

    /**
     * Registers the listener that turns import events into log output. It is the only listener
     * main relies on for reporting.
     */
    private void createListener() {
	listeners.add(new IDefinitionListener() {

	    @Override
	    public void event(DefinitionEvent event) {
		// A null status list, as on the success path when the main import returned null, still
		// logs a completion line based on the current flags.
		if (event instanceof CompletionEvent) {
		    List<StatusInfo> lastStatus = ((CompletionEvent) event).getStatusList();
		    if (lastStatus != null) {
			for (StatusInfo statusInfo : lastStatus) {
			    // 2 = error, 1 = warning
			    if (statusInfo.getMessageType() == 2) {
				hasErrors = true;
			    }
			    if (statusInfo.getMessageType() == 1) {
				hasWarnings = true;
			    }
			}
		    }

		    // The summary line reflects the sticky flags, so an earlier event's errors still give
		    // "completed with errors".
		    if (hasErrors) {
			if (logger.isEnabledFor(Level.ERROR)) {
			    logger.error("Import completed with errors");
			}
		    } else if (hasWarnings) {
			if (logger.isEnabledFor(Level.INFO)) {
			    logger.info("Import completed with warnings");
			}
		    } else {
			if (logger.isEnabledFor(Level.INFO)) {
			    logger.info("Import completed");
			}
		    }

		    // Every status entry is logged only when an error or warning was seen. Type 2 entries
		    // go to ERROR; all others, warnings included, go to INFO.
		    if ((hasErrors || hasWarnings) && lastStatus != null) {
			for (StatusInfo statusInfo : lastStatus) {
			    if (statusInfo.getMessageType() == 2) {
				if (logger.isEnabledFor(Level.ERROR)) {
				    logger.error(statusInfo);
				}
			    } else {
				if (logger.isEnabledFor(Level.INFO)) {
				    logger.info(statusInfo);
				}
			    }
			}
		    }

		} else if (event instanceof InitializationEvent) {
		    InitializationEvent init = (InitializationEvent) event;

		    // Only initialization codes 1 and 3 are reported; any other code is ignored.
		    switch (init.getEvent()) {
		    case 1:
			if (logger.isEnabledFor(Level.INFO)) {
			    logger.info("Connecting to server");
			}
			break;
		    case 3:
			if (logger.isEnabledFor(Level.INFO)) {
			    logger.info(MessageFormat.format("Importing {0} objects to {1}", init.getNumItems(),
				    getOptions().getFileName()));
			}
			break;
		    }
		} else if (event instanceof ExpansionEvent) {
		    // don't report anything right now
		} else if (event instanceof ProcessEvent) {
		    // don't report anything right now

		}
	    }
	});
    }

    /**
     * Returns the rest of a line that starts with the padded "name" key, or null for any other
     * line; the spacing must match exactly.
     */
    private String getName(String line) {
	String name = null;

	if (line.startsWith("   name           : ")) {
	    name = line.replace("   name           : ", "");
	}

	return name;
    }

    /**
     * Maps a "begin ..." header to an item type by prefix, tested in the order written. Groups,
     * lock blocks and unknown headers give null.
     */
    private DefinitionItemType getType(String line) {
	if (line.startsWith("begin active link")) {
	    return DefinitionItemType.ACTIVE_LINK;
	} else if (line.startsWith("begin admin ext")) {
	    return DefinitionItemType.ADMIN_EXT;
	} else if (line.startsWith("begin char menu")) {
	    return DefinitionItemType.MENU;
	} else if (line.startsWith("begin container")) {
	    return DefinitionItemType.CONTAINER;
	} else if (line.startsWith("begin distributed mapping")) {
	    return DefinitionItemType.DISTRIBUTED_MAPPING;
	} else if (line.startsWith("begin filter")) {
	    return DefinitionItemType.FILTER;
	} else if (line.startsWith("begin escalation")) {
	    return DefinitionItemType.ESCALATION;
	} else if (line.startsWith("begin group")) {
	    return null; // importing groups does nothing.
	} else if (line.startsWith("begin schema")) {
	    return DefinitionItemType.FORM;
	} else if (line.startsWith("begin schema data")) {
	    return DefinitionItemType.FORM_DATA;
	} else if (line.startsWith("begin distributed pool")) {
	    return DefinitionItemType.DISTRIBUTED_POOL;
	} else if (line.startsWith("begin vui")) {
	    return DefinitionItemType.VIEW;
	} else if (line.startsWith("begin lock block")) {
	    return null;
	} else if (line.startsWith("begin application")) {
	    return DefinitionItemType.APPLICATION;
	} else if (line.startsWith("begin image")) {
	    return DefinitionItemType.IMAGE;
	} else if (line.startsWith("begin association")) {
	    return DefinitionItemType.ASSOCIATION;
	}

	return null;
    }

    // import complete.
    private List<StatusInfo> importComplete(boolean isXML) throws ARException, IOException {

	List<StatusInfo> result = new ArrayList<StatusInfo>();

	// set up the import options.
	int optionMask = 0;
	
	// Every flag below, and the conflict handling value, is added only when overwrite is set;
	// without overwrite the mask is 0.
	if (getOptions().isOverwrite()) {
	    optionMask |= 0x1;
	    if (!getOptions().isDeleteExcessFields()) {
		optionMask |= 0x40;
	    }
	    if (!getOptions().isDeleteExcessViews()) {
		optionMask |= 0x1000;
	    }
	    if (getOptions().isPreserveIndex()) {
		optionMask |= 0x20000;
	    }
	    if (getOptions().isPreserveVUINamespace()) {
		optionMask |= 0x40000;
	    }

	    if (getOptions().isPreserveAppForms()) {
		optionMask |= 0x80000;
	    }
	    if (getOptions().isImportWithAppOwner()) {
		optionMask |= 0x100000;
	    }

	    if (getOptions().isOverwriteFullTextOptions()) {
		optionMask |= 0x800000;
	    }

	    if (getOptions().isOverwriteDisplayProperties()) {
		optionMask |= 0x1000000;
	    }

	    if (getOptions().isStopBleedThroughFields()) {
		optionMask |= 0x40000000;
	    }

	    // The conflict-handling value is ORed into the same mask as the flags above.
	    optionMask |= getOptions().getConflictHandling();
	}

	// import from a def file
	getOptions().getContext().importDefFromFile(getOptions().getFileName(), optionMask, null, getOptions().getLabelName());
	result = getOptions().getContext().getLastStatus();		
	
	return result;
    }

    /**
     * Imports only the items chosen in the options, after converting them to StructItemInfo
     * entries. Returns the context's last status.
     */
    private List<StatusInfo> importItems(boolean isXML) throws ARException, IOException {
	List<StatusInfo> result = new ArrayList<StatusInfo>();

	List<StructItemInfo> items = convertToItemList(isXML);

	// Logs in before the import call that uses the context.
	getOptions().getContext().login();

	// set up the import options.
	int optionMask = 0;
	
	if (getOptions().isOverwrite()) {
	    optionMask |= 0x1;
	    if (!getOptions().isDeleteExcessFields()) {
		optionMask |= 0x40;
	    }
	    if (!getOptions().isDeleteExcessViews()) {
		optionMask |= 0x1000;
	    }
	    if (getOptions().isPreserveIndex()) {
		optionMask |= 0x20000;
	    }
	    if (getOptions().isPreserveVUINamespace()) {
		optionMask |= 0x40000;
	    }

	    if (getOptions().isPreserveAppForms()) {
		optionMask |= 0x80000;
	    }
	    if (getOptions().isImportWithAppOwner()) {
		optionMask |= 0x100000;
	    }

	    if (getOptions().isOverwriteFullTextOptions()) {
		optionMask |= 0x800000;
	    }

	    if (getOptions().isOverwriteDisplayProperties()) {
		optionMask |= 0x1000000;
	    }

	    if (getOptions().isStopBleedThroughFields()) {
		optionMask |= 0x40000000;
	    }

	    optionMask |= getOptions().getConflictHandling();
	}

	// The server is called only with a non-empty item list.
	if ((items != null) && (!items.isEmpty())) {
	    // import from a def file
	    getOptions().getContext().importDefFromFile(getOptions().getFileName(), optionMask, items, getOptions().getLabelName());
	} else {
	    // "no objects" is logged only when there are also no visualization blocks, since those are
	    // imported separately afterwards.
	    if (dvdList == null || dvdList.isEmpty()) {
		if (logger.isEnabledFor(Level.INFO)) {
		    logger.info("Import Aborted. There are no objects to import");
		}
		hasErrors = true;
	    }
	}

	result = getOptions().getContext().getLastStatus();

	return result;
    }

    /**
     * Writes each extracted block as an entry in the visualization form. A matching server entry
     * is updated; otherwise the entry is merged in. Returns the collected status messages.
     */
    private List<StatusInfo> importDataVisualizationDefinitions( boolean importComplete ) throws IOException, DefinitionException, ARException {
        List<StatusInfo> result = new ArrayList<StatusInfo>() ;
        
        boolean importEntry = true ;
        if ((dvdList != null) && (dvdList.isEmpty() == false ) ) {
	    for ( List<String> definition : dvdList ) {
        	importEntry = true ;
        	Entry entry = null ;
        	String module = null ;
        	String subType = null ;
        	String name = null ;
        	boolean flag_flashboards_older_version = false;
        	  
        	// The first stored line is the block's begin line. A Flashboards block has its name
        	// taken from field 8 and fixed module and subtype values.
        	if( definition.get(0).startsWith("begin Flashboards")) {
        		entry = processFlashboardsContent( definition ) ;
            	   name = (String) entry.get( 8 ).getValue() ;
            	   flag_flashboards_older_version = true ;
            	   module = "Flashboard";
            	   subType = "FLASHBOARD";
        	}
        	else {
        	   entry = processDataVisualizationContent( definition ) ;
            	   // For other blocks, the module, subtype and name are read from fields 41000,
            	   // 41052 and 41050 of the parsed entry.
            	   module = (String) entry.get( 41000 ).getValue() ;
            	   subType = (String) entry.get( 41052 ).getValue() ;
            	   name = (String) entry.get( 41050 ).getValue() ;
        	}

        	// With an item selection, an entry is imported only if its name matches a selected
        	// item of its type. When the type is null or has no items, the entry is imported.
        	if ( importComplete == false ) {
        	    // Older flashboard definitions always map to the flashboard type
        	    DefinitionItemType type = (flag_flashboards_older_version != true)? getItemTypeForDataVisualization( module, subType ) : DefinitionItemType.FLASHBOARD;
		    if ( type != null ) {
			List<BaseItemData> items = getOptions().getItems().get( type ) ;
			if ( (items != null) && (items.isEmpty() == false) ) {
			    // The flag ends true at the first matching name and is false when no name matches.
			    for ( BaseItemData item : items ) {
			    	if ( name.equals( item.getName() ) ) {
			    	    importEntry = true ;
			    	    break ;
			    	}
			    	
			    	importEntry = false ;
			    }
			}
		    }
		}
        	
        	if ( importEntry ) {
        	    Entry serverEntry = null ;
		    // The lookup uses module, subtype and name, so the same name under a different subtype
		    // is a different entry.
		    QualifierInfo qualInfo = getDataVisualizationQualifier(module, subType, name);
        	    
		    // Only the first returned match is used to fetch the server entry.
		    List <EntryListInfo> listEntry = getOptions().getContext().getListEntry( getDataVisualizationForm(), qualInfo, 0, 1, null, null, false, null);
        	    if ( (listEntry != null) && (listEntry.isEmpty() == false) ) {
				
        		try {
        		    serverEntry = getOptions().getContext().getEntry( getDataVisualizationForm(), listEntry.get(0).getEntryID(), null);
        		}
        		catch( ARException e ) {
        		    // A failed fetch with no status is rethrown. Otherwise only a status with
        		    // message number 302 is tolerated, and serverEntry stays null.
        		    List<StatusInfo> lastStatus = e.getLastStatus() ;
        		    
        		    if ( (lastStatus == null) || lastStatus.isEmpty() ) {
        			throw e ;
        		    }
        		    
        		    boolean foundNoEntry = false ;
        		    for ( StatusInfo statusInfo : lastStatus ) {
        			if ( statusInfo.getMessageNum() == 302 ) {
        			    foundNoEntry = true ;
        			    break ;
        			}
        		    }

        		    if ( foundNoEntry == false ) {
        			throw e ;
        		    }
        		}        		
        		
        	    }
        	    //serverEntry will remain null when getListEntry returns null/empty list
		    if (serverEntry != null) {
			// Imported field values overwrite the server's values field by field; server fields
			// not in the import are kept.
			for (Integer fieldId : entry.keySet()) {
			    serverEntry.put(fieldId, entry.get(fieldId));
			}
			// The entry ID is read before the core fields are removed below.
			String entryId = serverEntry.getEntryId();
			// Remove the core fields from the entry
			serverEntry.remove(1);
			serverEntry.remove(2);
			serverEntry.remove(3);
			serverEntry.remove(5);
			serverEntry.remove(6);
			serverEntry.remove(15);
			getOptions().getContext().setEntry(getDataVisualizationForm(), entryId, serverEntry, null, 0) ;
			result.addAll(getOptions().getContext().getLastStatus());
		    } else {
			// Remove the core fields from the entry
			entry.remove(1);
			entry.remove(2);
			entry.remove(3);
			entry.remove(5);
			entry.remove(6);
			entry.remove(15);
			getOptions().getContext().mergeEntry(getDataVisualizationForm(), entry, 0);			
			result.addAll(getOptions().getContext().getLastStatus());
		    }
		}
		 
	    }
	}
        
        return result ;
    }
    
    /**
     * Maps a module and subtype pair to an item type. Only the Flashboard module with FLASHBOARD,
     * ALARM or VARIABLE subtypes gives a type; any other pair gives null.
     */
    private DefinitionItemType getItemTypeForDataVisualization(String module, String subType) {
    	if("Flashboard".equals(module)) {
    	    if("FLASHBOARD".equals(subType)) {
    	    		return DefinitionItemType.FLASHBOARD;
    	    }
		else if ( "ALARM".equals(subType) ) {
		    return DefinitionItemType.FLASHBOARD_ALARM;
		}
    	    else if ( "VARIABLE".equals(subType) ) {
    	    		return DefinitionItemType.FLASHBOARD_VARIABLE;
    	    }
    	}
    	
    	return null ;
    }
    
    /**
	 * Extracts the data visualization definition objects from the def file.
	 * Reads the file in a separate reader.
	 *
	 * @throws IOException
	 *             if we cant open the def file
	 */
    private void extractDataVisualizationDefinitions() throws IOException, DefinitionException
    {
	// dvdList is replaced on every call, so a second import on the same instance does not keep
	// blocks from the last run.
	String fileName = getOptions().getFileName();
	    
	dvdList = new ArrayList< List<String> >() ;
	    
	BufferedReader fileReader = Util.openFile(fileName, null);
	String line = null;
	int lineNumber = 0;
	boolean inDVD = false ;
	List<String> data = null ;
	try
	{
	    while( (line = fileReader.readLine()) != null )
	    {
		lineNumber++;
						
		// A block starts at either Data Visualization spelling or at "begin Flashboards". The
		// begin line is then added by the check below, since data is now non-null.
		if ( line.startsWith("begin Data Visualization Definition") || line.startsWith("begin Data Visulaization Definition")  || line.startsWith("begin Flashboards") ) {
		    data = new ArrayList<String>() ;
		    inDVD = true ;
		}
		else if ( line.startsWith("end") ) {
		    inDVD = false ;
		    if ( data != null ) {			    
			dvdList.add( data ) ;
		    }
		    data = null ;
		}
		else if( line.startsWith("begin "))
                {
		    //All non-DVD objects
                    dvdOnly = false;
                }
		    
		// Lines are kept only inside a block; the end line was handled above and is not added.
		if ( (data != null) && (inDVD) ) {
		    data.add(line) ;
		}
	    }
	}
	catch(Exception e){
	    fileReader.close();
	    throw new DefinitionException("Error encountered while parsing definition file for content", e);
			
	}finally{
	    fileReader.close();
	}
    }
    
    /**
     * Turns a block's objectdata lines into an Entry of field values. Returns null when the list
     * is null or holds no objectdata text.
     */
    private Entry processDataVisualizationContent( List<String> definition ) throws ARException {
        Entry result = null ;

        if ( definition != null ) {
            StringBuilder content = new StringBuilder() ;
            for ( String line : definition ) {
        	// objectdata text and its continuation lines are joined into one string with line
        	// breaks removed, so values split across lines rejoin.
        	if ( line.startsWith(OBJECT_DATA_ADDITIONAL_LINE) ) {
        	    content.append( line.substring(OBJECT_DATA_ADDITIONAL_LINE.length()).replaceAll("[\r\n]","") ) ;
        	}
        	else if ( line.startsWith("   objectdata     :") ) {
		    content.append( line.substring("   objectdata     :".length()).replaceAll("[\r\n]","") ) ;
		}
            }

            int length = content.length();
            
            if ( length > 0 ) {
        	result = new Entry() ;

        	// Matches records of the form space, id, comma, one-digit type, comma, quoted value,
        	// semicolon. Example: ' 8,4,"Sales";' gives firstDelim 2, secondDelim 4, id 8, type 4
        	// and value Sales, cut from 6 to length 13 minus 2.
        	Pattern pattern = Pattern.compile("( \\d+,\\d,\\\"(.*?)\\\";)") ;
        	Matcher matcher = pattern.matcher( content.toString() ) ;

        	while ( matcher.find() ) {
        	    String group = matcher.group() ;
        	    int firstDelim = group.indexOf(',') ;
        	    int secondDelim = group.indexOf(',', firstDelim + 1 ) ;

        	    int id = Integer.parseInt(group.substring( 1, firstDelim )) ;
        	    int type = Integer.parseInt(group.substring( firstDelim + 1, secondDelim )) ;
        	    String value = group.substring( secondDelim + 2, group.length() - 2) ;

        	    // Type code 5 is decoded as a diary list and 6 as an enum number; any other code
        	    // becomes a value of the data type found by DataType.toDataType.
        	    switch ( type ) {
        	    case 5:
        		DiaryListValue decoded = DiaryListValue.decode(value) ;
			result.put( id, new Value(decoded));
        		break;
        	    case 6:
        		long enumValue = Long.parseLong( value ) ;
        		// Field 41051: an imported value of 1 becomes 0, any other value becomes null
        		if (id == 41051 ) {
        		    if(enumValue == 1) {
        			result.put( id, new Value(Long.valueOf(0L), DataType.ENUM));
        		    }else {
        			result.put(id, new Value());
        		    }
        		}else {
        		    result.put( id, new Value(Long.valueOf(enumValue), DataType.ENUM));
        		}
        		break ;   
        	    default:
        		result.put( id, new Value( value, DataType.toDataType( type) ) );
        	    }
        	}
            }
        }

        return result;
    }
    
    
    /**
     * Parses a Flashboards block the way processDataVisualizationContent does, and adds fixed
     * module, subtype and name fields. It also builds an XML summary from selected fields and
     * stores it in field 41053.
     */
    private Entry processFlashboardsContent( List<String> definition) throws ARException {
    	Entry result = null;
    	String Simple_Definition = null;
    	if (definition != null) {
    	   StringBuilder content = new StringBuilder();
    	   for (String line : definition) {
    	      if (line.startsWith(OBJECT_DATA_ADDITIONAL_LINE)) {
    	         content.append(line.substring(OBJECT_DATA_ADDITIONAL_LINE.length()).replaceAll("[\r\n]", ""));
    	      }
    	      else if (line.startsWith("   objectdata     :")) {
    	         content.append(line.substring("   objectdata     :".length()).replaceAll("[\r\n]", ""));
    	      }
    	   }
    	   int length = content.length();
    	   if (length > 0) {
    	      result = new Entry();
    	      Pattern pattern = Pattern.compile("( \\d+,\\d,\\\"(.*?)\\\";)");
    	      Matcher matcher = pattern.matcher(content.toString());
    	      // Initialize all the variables to be created for the simple definition file
    	      String guid1 = null;
    	      String guid2 = null;
    	      String title = "";
    	      String ltitle = "";
    	      String chartype = "2";
    	      String color = null;
    	      String placement = "3";
    	      String def_val = "0";
    	      String color2 = "";
    	      String label = "";
    	      String xlabel = "";
    	      String ylabel = "";
    	      String xgrid = "1";
    	      String ygrid = "1";
    	      String ymin = "0";
    	      String ymax = "10";
    	      String auto = "1";
    	      String showTF = "0";
    	      String drilldown = "0";
    	      String custParams = "0";
    	      String dispType = "0";
    	      String legendShow = "1";
    	      String startDate = "0";
    	      String endDate = "0";
    	      String varstyle = "0";
    	      String varshow = "1";
    	      String fbtype = "0";
    	      String axis = "0";
    	      while (matcher.find()) {
    	         String group = matcher.group();
    	         int firstDelim = group.indexOf(',');
    	         int secondDelim = group.indexOf(',', firstDelim + 1);
    	         int id = Integer.parseInt(group.substring(1, firstDelim));
    	         int type = Integer.parseInt(group.substring(firstDelim + 1, secondDelim));
    	         String value = group.substring(secondDelim + 2, group.length() - 2);
    	 		
    	         // Fields 40000-41000 only feed the simple definition and are not copied into the entry
    	         boolean checkFieldID = (!(id >= 40000 && id <= 41000));
    	         //Grab value and copy to the variables required for the simple definition file
    	         switch(id) {
    	               case 40000:
    	            		guid2 = value;
    	            		break;
    	               case 40175:
    	            		custParams = value;
    						break;
    	               case 40176:
    	            		title = value;
    	            		break;
    	               case 40177:
    	            		ltitle = value;
    	            		break;
    	         	   case 40178:
    	         		dispType = value;
    						break;
    	         	   case 40204:
    	         		label = value;
    	         		break;
    	         	   case 40151:
    	         		ylabel = value;
    	         		break;
    	         	   case 40152:
    	         		ymin = value;
    	         		break;
    	         	   case 40153:
    	         		ymax = value;
    	         		break;  
    	         	   case 40155:
    	         		xgrid = value;
    	         		break;
    	         	   case 40156:
    	         		showTF = value;
    		         	break;	
    	         	   case 40157:
    	         		chartype = value;
    	         		break;
    	         	   case 40158:
    	         		legendShow = value;
    	         		break;
    	         	   case 40159:
    	         		placement = value;
    	         		break;
    	         	   case 40160:
    	         		ygrid = value;
    	         		break;
    	         	   case 40161:
    	         		auto = value;
    	         		break;
    	         	   case 40162:
    	         		xlabel = value;
    	         		break;
    	         	   case 40163:
    	         		axis = value;
    	         		break;
    	         	   case 40164:
    	         		fbtype = value;
    	         		break;
    	         	   case 40166:
    	         		startDate = value;
    	         		break;
    	         	   case 40167:
    	         		endDate = value;
    	         		break;
    	         	   case 40173:
    	         		color = value;
    	         		break;
    	         	   case 40174:
    	         		drilldown = value;
    	         		break;
    	         	   case 40203:
    	         		color2 = value;
    	         		break;
    	         	   case 40200:
    	         		guid1 = value;
    	         		break;
    	         	   case 40202:
    	         		varstyle = value;
    	         		break;
    	         	   case 40201:
    	         		varshow = value;
    	         		break;
    	         		
    	         }
    	         //switch(id)
    	         if(checkFieldID) {	        	
    	        	 	 // A type 5 value that fails to decode is stored as an empty string
    	        	 	 // instead of failing the block.
    	        	 	 switch (type) {
    	        	 	 	    case 5:
    	        	 	 	        try{
    	        	 	 	    	    DiaryListValue decoded = DiaryListValue.decode(value);
    	        	 	 	    	    result.put(Integer.valueOf(id), new Value(decoded));
    	        	 	 	        }
    	        	 	 	        catch (ARException e) {
    	        	 	 	            result.put(Integer.valueOf(id), new Value(""));
    	        	 	 		}
    	        	 	 	        break;
    	        	 	 	    case 6:
    	        	 	 	        long enumValue = Long.parseLong(value);
    	        	 	 	        if (id == 41051) {
    	        	 	 	            if (enumValue == 1L)
    	        	 	 	                result.put(Integer.valueOf(id), new Value(Long.valueOf(0L), DataType.ENUM));
    	        	 	 	            else
    	        	 	 	                result.put(Integer.valueOf(id), new Value());
    	        	 	 	        } else {
    	        	 	 	            result.put(Integer.valueOf(id), new Value(Long.valueOf(enumValue), DataType.ENUM));
    	        	 	 	        }
    	        	 	 	        break;
    	        	 	 	    default:
    	        	 	 	        result.put(Integer.valueOf(id), new Value(value, DataType.toDataType(type)));
    	        	 	 }
    	         		}
    	            }
    	      //While ends
    	     // static fields added so that the entry need not be manually created in the def file
    	     result.put( 41000 ,new Value("Flashboard",DataType.CHAR));
    	     // Field 41050 gets whatever is stored under field 8, so the later name lookup on
    	     // 41050 sees the same value.
    	     result.put( 41050, result.get(8));
    	     
    	     result.put( 41052 ,new Value("FLASHBOARD",DataType.CHAR ));

    	     // Each attribute is concatenated as it stands, with the name, titles and labels escaped
    	     // for XML. The field 8 Value is used through its string form, and guid1, guid2 and color
    	     // print as "null" when their fields are absent.
    	     Simple_Definition = "<?xml version=\"1.0\" ?><flashboard name=\""+StringEscapeUtils.escapeXml10(String.valueOf(result.get(8)))+"\" guid=\""+guid1+"\" title=\""+StringEscapeUtils.escapeXml10(title)+"\" fbtype=\""+fbtype+"\" charttype=\""+chartype+"\" color=\""+color+"\"><options drilldown=\""+drilldown+"\" customize=\""+custParams+"\" displaytype=\""+dispType+"\"/><legend show=\""+legendShow+"\" title=\""+StringEscapeUtils.escapeXml10(ltitle)+"\" placement=\""+placement+"\"/><axis orientation=\""+axis+"\"/><x label=\""+StringEscapeUtils.escapeXml10(xlabel)+"\" showgrid=\""+xgrid+"\"/><y label=\""+StringEscapeUtils.escapeXml10(ylabel)+"\" showgrid=\""+ygrid+"\" auto=\""+auto+"\" min=\""+ymin+"\" max=\""+ymax+"\"/><timeframe show=\""+showTF+"\" type=\""+def_val+"\" startdate=\""+startDate+"\" enddate=\""+endDate+"\"/><variable name=\""+StringEscapeUtils.escapeXml10(String.valueOf(result.get(8)))+"\" guid=\""+guid2+"\" enable=\""+varshow+"\" label=\""+StringEscapeUtils.escapeXml10(label)+"\" color=\""+color2+"\" style=\""+varstyle+"\"/></flashboard>";
    		 result.put(41053 ,new Value(Simple_Definition,DataType.CHAR ));
        	   // Simple_definitions fields ended here
    	   }
    	}
    	return result;
        }
}
