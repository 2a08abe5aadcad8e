/*
 * Tests DefinitionImport and DefinitionExport end to end against an ARServerUser whose store lives
 * in each test's temporary folder. Command-line runs go through run, which calls main with
 * System.out captured. Their outcome is read from the store through exportDef and from the log
 * lines that a root-logger appender collects as "LEVEL message". Other tests set DefinitionOptions
 * directly and call importObjects or exportObjects, then check events, status numbers and the
 * Flashboard entries of the Data Visualization Definition form.
 */
package com.zaldetra.arsys.apiext.definition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldetra.arsys.api.ARException;
import com.zaldetra.arsys.api.ARServerUser;
import com.zaldetra.arsys.api.Entry;
import com.zaldetra.arsys.api.EntryListInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DefinitionImportTest {

    @TempDir
    Path dir;

    private final List<String> log = new ArrayList<String>();
    private AbstractAppender appender;

    @BeforeEach
    void setUp() {
	// Each test gets a fresh store, so items imported by one test do not exist in the next.
	System.setProperty("arserver.store", dir.resolve("store").toString());
	appender = new AbstractAppender("captured", null, null, true, Property.EMPTY_ARRAY) {
	    @Override
	    public void append(LogEvent event) {
		// Produces the exact form the assertions look for, such as "INFO Import completed".
		log.add(event.getLevel() + " " + event.getMessage().getFormattedMessage());
	    }
	};
	appender.start();
	LoggerContext context = (LoggerContext) LogManager.getContext(false);
	context.getConfiguration().getRootLogger().addAppender(appender, null, null);
	// Loggers take up the changed configuration only after updateLoggers.
	context.updateLoggers();
    }

    @AfterEach
    void tearDown() {
	LoggerContext context = (LoggerContext) LogManager.getContext(false);
	// Removed by its name so that the next test's appender, with its own list, is the only one
	// attached.
	context.getConfiguration().getRootLogger().removeAppender("captured");
	context.updateLoggers();
	// Only nonAdministratorIsRefused sets this; clearing it lets later tests import as before.
	System.clearProperty("arserver.admin");
    }

    private String write(String name, String... lines) throws IOException {
	Path file = dir.resolve(name);
	// Each line is written followed by a line separator, in UTF-8.
	Files.write(file, List.of(lines));
	return file.toString();
    }

    private static String block(String type, String name) {
	// block("filter", "F1") gives "begin filter", a name line and "end". The name line has the
	// same spacing as the exported text that the tests search.
	return "begin " + type + "\n   name           : " + name + "\nend";
    }

    private String store(String type, String name) throws ARException {
	List<com.zaldetra.arsys.api.StructItemInfo> items = List.of(new com.zaldetra.arsys.api.StructItemInfo(type, name));
	// Throws ARException when the item is not stored, which the tests use to show that an item was
	// not imported.
	return new ARServerUser("Demo", "", "srv", 0).exportDef(items);
    }

    private static String run(String... args) {
	PrintStream out = System.out;
	ByteArrayOutputStream captured = new ByteArrayOutputStream();
	System.setOut(new PrintStream(captured));
	try {
	    DefinitionImport.main(args);
	} finally {
	    // Restored in finally so a failing main does not leave System.out redirected for later
	    // tests.
	    System.setOut(out);
	}
	return captured.toString();
    }

    @Test
    void mainImportsTheFileAndLogsTheSummary() throws Exception {
	String file = write("all.def", block("filter", "F1"), block("active link", "A1"));
	run("-x", "srv", "-u", "Demo", "-f", file);
	assertTrue(store("filter", "F1").contains("name           : F1"));
	assertTrue(store("active link", "A1").contains("A1"));
	assertTrue(log.contains("INFO Import completed"), log.toString());
	// The char-set copy is looked for by a relative name, in the working folder.
	assertFalse(new File("Fixed_DS_all.def").exists(), "the char-set copy is deleted");

	// Without -o the second run meets the items stored by the first and logs completion with
	// errors.
	run("-x", "srv", "-u", "Demo", "-f", file);
	assertTrue(log.contains("ERROR Import completed with errors"), log.toString());
    }

    @Test
    void commandSetChoosesTheItems() throws Exception {
	String file = write("some.def", block("filter", "F2"), block("filter", "F3"));
	String commands = write("commands.txt", "# chosen", "FILTER=F3");
	// Only F3 is named in the command set, so F2 is never imported.
	run("-x", "srv", "-u", "Demo", "-f", file, "-c", commands);
	assertTrue(store("filter", "F3").contains("F3"));
	assertThrows(ARException.class, () -> store("filter", "F2"));
	// None of the chosen items is in the file: the import ends with errors, INFO logging or not.
	Configurator.setRootLevel(Level.WARN);
	try {
	    run("-x", "srv", "-u", "Demo", "-f", file, "-c", write("none.txt", "FLASHBOARD_ALARM=A0"));
	} finally {
	    Configurator.setRootLevel(Level.INFO);
	}
	assertTrue(log.contains("ERROR Import completed with errors"), log.toString());

	String bad = write("bad.txt", "NOTATYPE=F3");
	DefinitionOptions options = new DefinitionOptions();
	// NOTATYPE is no DefinitionItemType name, so valueOf fails and the parser raises
	// DefinitionException.
	assertThrows(DefinitionException.class, () -> new ExportCommandParser(options).populateFromFile(new File(bad), false));
    }

    @Test
    void versionUsageAndBadArguments() throws Exception {
	assertEquals("DefinitionImport version " + CommandLineBase.VERSION, run("--version").trim());
	// With only -x given, the output starts with the usage text.
	assertTrue(run("-x", "srv").startsWith("Usage: DefinitionImport"));
	// A file that does not exist fails validation, so nothing is imported.
	run("-x", "srv", "-u", "Demo", "-f", dir.resolve("missing.def").toString());
	assertFalse(log.stream().anyMatch(line -> line.contains("Importing objects")), log.toString());
	// parseCommandLine itself refuses an unknown option and -x without its value.
	assertThrows(DefinitionException.class, () -> new DefinitionImport().parseCommandLine(new String[] { "-q", "x" }));
	assertThrows(DefinitionException.class, () -> new DefinitionImport().parseCommandLine(new String[] { "-x" }));
    }

    @Test
    void nonAdministratorIsRefused() throws Exception {
	System.setProperty("arserver.admin", "false");
	String file = write("admin.def", block("filter", "F4"));
	run("-x", "srv", "-u", "Demo", "-f", file);
	// The refusal is logged and F4 is not stored.
	assertTrue(log.contains("ERROR Only users that belong to the Administrator or Sub Administrator groups can import definitions."));
	assertThrows(ARException.class, () -> store("filter", "F4"));
    }

    @Test
    void charSetHeaderCopy() throws Exception {
	String file = write("plain.def", block("filter", "F5"));
	DefinitionOptions options = new DefinitionOptions();
	options.setFileName(file);
	// The copy starts with a char-set line and the options now point at its absolute path, so
	// reading the header back gives UTF-8.
	File copy = DefinitionImport.updateDefFileWithCharSet(options, "UTF-8", true);
	assertEquals("char-set: UTF-8", Files.readAllLines(copy.toPath()).get(0));
	assertEquals(copy.getAbsolutePath(), options.getFileName());
	assertEquals("UTF-8", DefinitionImport.getDefFileCharSet(options));
	// A file that has the header already gets no copy.
	assertEquals(null, DefinitionImport.updateDefFileWithCharSet(options, "UTF-8", true));
	copy.delete();
    }

    private static Entry visualization(String name) throws ARException {
	ARServerUser server = new ARServerUser("Demo", "", "srv", 0);
	List<EntryListInfo> found = server.getListEntry("Data Visualization Definition",
		new CommandLineBase().getDataVisualizationQualifier("Flashboard", "ALARM", name), 0, 0, null, null, false, null);
	// Exactly one entry must match, so an import that added a second entry instead of updating the
	// first would fail here.
	assertEquals(1, found.size());
	return server.getEntry("Data Visualization Definition", found.get(0).getEntryID(), null);
    }

    @Test
    void dataVisualizationBlocksBecomeEntries() throws Exception {
	// Each semicolon-separated part of objectdata gives a field id and its value. The first three
	// values match the qualifier that visualization and boards search on, and field 8 holds the
	// text checked after the import.
	String data = "   objectdata     : 41000,4,\"Flashboard\"; 41052,4,\"ALARM\"; 41050,4,\"Alarm1\"; 8,4,\"First\";";
	String file = write("dvd.def", "begin Data Visualization Definition", data, "end");
	run("-x", "srv", "-u", "Demo", "-f", file, "-o");
	assertEquals("First", visualization("Alarm1").get(8).getValue());

	write("dvd.def", "begin Data Visualization Definition", data.replace("First", "Second"), "end");
	run("-x", "srv", "-u", "Demo", "-f", file, "-o");
	// The second -o run updates the same entry in place: still one match, with field 8 now Second.
	assertEquals("Second", visualization("Alarm1").get(8).getValue());

	String flashboard = write("fb.def", "begin Flashboards",
		"   objectdata     : 41000,4,\"Flashboard\"; 41052,4,\"ALARM\"; 41050,4,\"Alarm2\"; 8,4,\"Board\";", "end");
	DefinitionOptions options = options(flashboard);
	options.add(DefinitionItemType.FLASHBOARD, "Other", RelatedType.NONE);
	DefinitionImport chosen = new DefinitionImport();
	chosen.setOptions(options);
	chosen.importObjects();
	// A Flashboard block is imported only when its name is chosen: choosing "Other" leaves Board
	// out, and choosing "Board" brings it in. The same DefinitionImport is reused, with new
	// options each time.
	assertEquals(0, boards("FLASHBOARD", "Board"));
	DefinitionOptions board = options(flashboard);
	board.add(DefinitionItemType.FLASHBOARD, "Board", RelatedType.NONE);
	chosen.setOptions(board);
	chosen.importObjects();
	assertEquals(1, boards("FLASHBOARD", "Board"));
	// A block of a type that nothing can choose is imported, whichever block comes before it.
	DefinitionOptions mixed = options(write("mixed.def", "begin Data Visualization Definition",
		"   objectdata     : 41000,4,\"Flashboard\"; 41052,4,\"ALARM\"; 41050,4,\"Alarm3\";", "end",
		"begin Data Visualization Definition",
		"   objectdata     : 41000,4,\"Flashboard\"; 41052,4,\"CHART\"; 41050,4,\"Chart3\";", "end"));
	mixed.add(DefinitionItemType.FLASHBOARD_ALARM, "Other", RelatedType.NONE);
	chosen.setOptions(mixed);
	chosen.importObjects();
	// The FLASHBOARD_ALARM choice of "Other" leaves Alarm3 out, while the CHART block is imported
	// all the same.
	assertEquals(0, boards("ALARM", "Alarm3"));
	assertEquals(1, boards("CHART", "Chart3"));
    }

    private static int boards(String subType, String name) throws ARException {
	return new ARServerUser("Demo", "", "srv", 0).getListEntry("Data Visualization Definition",
		new CommandLineBase().getDataVisualizationQualifier("Flashboard", subType, name), 0, 0, null, null, false, null).size();
    }

    private static DefinitionOptions options(String file) {
	DefinitionOptions options = new DefinitionOptions();
	options.setServer("srv");
	options.setUser("Demo");
	options.setFileName(file);
	return options;
    }

    @Test
    void importObjectsTellsTheListeners() throws Exception {
	String file = write("code.def", block("filter", "F6"));
	List<CompletionEvent> events = new ArrayList<CompletionEvent>();
	DefinitionImport first = new DefinitionImport();
	first.setOptions(options(file));
	// The cast would fail on any other event kind, so the listener also shows that only completion
	// events are sent.
	first.addListener(event -> events.add((CompletionEvent) event));
	first.importObjects();
	assertEquals(1, events.size());
	assertEquals("Imported", events.get(0).getStatusList().get(0).getMessageText());

	DefinitionImport again = new DefinitionImport();
	again.setOptions(options(file));
	again.addListener(event -> events.add((CompletionEvent) event));
	// The second import of the same file fails, yet its CompletionEvent is still sent, carrying
	// status 8956.
	assertThrows(ARException.class, again::importObjects);
	assertEquals(8956, events.get(1).getStatusList().get(0).getMessageNum());
    }

    @Test
    void dataSourceObjectsNeedTheLicence() throws Exception {
	String file = write("dso.def", block("distributed mapping", "M1"), block("filter", "F7"));
	DefinitionImport all = new DefinitionImport();
	all.setOptions(options(file));
	ARException refused = assertThrows(ARException.class, all::importObjects);
	// With a distributed mapping in the file and nothing chosen, the import is refused with 9010.
	assertEquals(9010, refused.getLastStatus().get(0).getMessageNum());

	DefinitionOptions chosen = options(file);
	chosen.add(DefinitionItemType.FILTER, "F7", RelatedType.NONE);
	DefinitionImport filterOnly = new DefinitionImport();
	filterOnly.setOptions(chosen);
	// Choosing only F7 leaves the mapping out, and the import goes through.
	filterOnly.importObjects();
	assertTrue(store("filter", "F7").contains("F7"));
    }

    @Test
    void exportWritesTheChosenItems() throws Exception {
	DefinitionImport definitions = new DefinitionImport();
	definitions.setOptions(options(write("export.def", block("filter", "F8"), block("char menu", "M8"), block("filter", "F9"))));
	// Stores F8, M8 and F9 so the export has items to read.
	definitions.importObjects();

	DefinitionOptions options = options(dir.resolve("out.def").toString());
	options.add(DefinitionItemType.FILTER, "F8", RelatedType.NONE);
	options.add(DefinitionItemType.MENU, "M8", RelatedType.NONE);
	DefinitionExport export = new DefinitionExport();
	export.setOptions(options);
	export.exportObjects();
	String written = Files.readString(dir.resolve("out.def"));
	assertTrue(written.contains("begin filter\n   name           : F8") && written.contains("begin char menu"));
	// Only the chosen items are written; F9 was stored but not chosen.
	assertFalse(written.contains("F9"));

	options.add(DefinitionItemType.FILTER, "Missing", RelatedType.NONE);
	// The same options now hold FILTER=[F8, Missing] and MENU=[M8]; the one missing item makes the
	// export throw with 303.
	assertEquals(303, assertThrows(ARException.class, export::exportObjects).getLastStatus().get(0).getMessageNum());
    }
}
