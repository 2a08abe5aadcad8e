/*
 * Tests BaseImporter through ListImporter against an ARServerUser by importing comma-separated
 * lines into a form with char field 8, enum field 7 (New, Done) and char field 1, then checking
 * result counts and the values stored on the server. Token 0 of a line goes to field 8 and token 1
 * to field 7. Each test changes DataOptions, fallback mappings or the alert listener to choose a
 * path through the importer. The property arserver.required.<form> names fields the server refuses
 * when empty, and it is cleared after each test.
 */
package com.zaldetra.arsys.apiext.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldetra.arsys.api.ARException;
import com.zaldetra.arsys.api.ARServerUser;
import com.zaldetra.arsys.api.DataType;
import com.zaldetra.arsys.api.Entry;
import com.zaldetra.arsys.api.EntryListInfo;
import com.zaldetra.arsys.api.Value;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class BaseImporterTest {

  /**
   * Static, so it keeps counting across test instances; each test instance imports into a form
   * name of its own (People1, People2, …) and never sees another test's entries.
   */
  private static int forms = 0;
  private final ARServerUser server = new ARServerUser("Demo", "", "srv", 0);
  private final DataOptions dataOptions = new DataOptions();
  private final MappingOptions maps = new MappingOptions();
  private final String formName = "People" + ++forms;
  /**
   * Field 7 stores its selections by index, New as 0 and Done as 1, and stored(7) returns those
   * indexes.
   */
  private final FormInformation form = new FormInformation(formName, new FieldInformation(8, DataType.CHAR, null, null),
      new FieldInformation(7, DataType.ENUM, null, List.of("New", "Done")), new FieldInformation(1, DataType.CHAR, null, null));

  BaseImporterTest() {
    maps.getMappings().put(8, new Mapping(Mapping.Type.TOKEN, 0));
    maps.getMappings().put(7, new Mapping(Mapping.Type.TOKEN, 1));
  }

  @AfterEach
  void tearDown() {
    System.clearProperty("arserver.required." + formName);
  }

  /**
   * Defaults to a CSV source named people.csv in the current folder; ListImporter supplies the
   * lines itself.
   */
  private ImportResults run( IUserAlertListener alert, String... lines ) throws Exception {
    return run(new ImportOptions(server, dataOptions, new FileOptions("people.csv", "CSV", ".")), alert, lines);
  }

  private ImportResults run( ImportOptions options, IUserAlertListener alert, String... lines ) throws Exception {
    options.setMappingOptions(BaseImporter.DATA_FILE_FORM, formName, maps);
    options.setFirstFileForm(new FormInformation(BaseImporter.DATA_FILE_FORM));
    options.setUserAlertListener(alert);
    return new ListImporter(options, form, lines).call().getResults();
  }

  private List<String> stored( int fieldId ) throws ARException {
    List<String> values = new ArrayList<String>();
    // A null qualifier lists every entry; values come back in list order, and enum values come
    // back as their index text.
    for (EntryListInfo info : server.getListEntry(formName, null, 0, 0, null, null, false, null)) {
      values.add(String.valueOf(server.getEntry(formName, info.getEntryID(), null).get(fieldId)));
    }
    return values;
  }

  private void existing( String name, long status ) throws ARException {
    Entry entry = new Entry();
    entry.put(8, new Value(name));
    entry.put(7, new Value(status, DataType.ENUM));
    // Stores an entry directly on the server, outside the importer, so the duplicate tests have
    // something to match.
    server.mergeEntry(formName, entry, 2);
  }

  @Test
  void importsOneByOneAndInBulk() throws Exception {
    // "Cy,1" gives the enum by its number, so Cy is stored as Done like Bob.
    ImportResults results = run(null, "Ann,New", "Bob,Done", "Cy,1");
    assertEquals(3, results.getSuccessCount());
    assertEquals(List.of("Ann", "Bob", "Cy"), stored(8));
    assertEquals(List.of("0", "1", "1"), stored(7));

    dataOptions.setTransactionSize(2);
    ImportOptions options = new ImportOptions(server, dataOptions, new FileOptions("people.csv", "CSV", "."));
    // A transaction size of 2 switches the importer to bulk mode; the three lines after it join
    // the three already stored, six in all.
    assertTrue(new ListImporter(options, form).isUseBulk());
    assertEquals(3, run(null, "Dan,New", "Eve,New", "Fay,New").getSuccessCount());
    assertEquals(6, stored(8).size());
  }

  @Test
  void failedBulkIsReplayedThenWrittenOneByOne() throws Exception {
    System.setProperty("arserver.required." + formName, "8");
    dataOptions.setTransactionSize(3);
    // Field 8 is required, so ",New" is refused. With all three lines in one transaction the bulk
    // fails, and Ann and Cy are still stored one by one.
    ImportResults results = run(null, "Ann,New", ",New", "Cy,New");
    assertEquals(2, results.getSuccessCount());
    assertEquals(1, results.getErrorCount());
    assertEquals(List.of("Ann", "Cy"), stored(8));
  }

  @Test
  void duplicatesByField() throws Exception {
    existing("Ann", 0);
    existing("Bob", 0);
    existing("Bob", 0);
    // Matches are looked up on field 8; the form holds Ann once and Bob twice, all New.
    dataOptions.setDuplicateFields(List.of(8));

    dataOptions.setMultiMatch(DataOptions.MultiMatch.SKIP);
    // Ann matches and is skipped; Cy has no match and is added, so the statuses of Ann, Bob, Bob,
    // Cy read 0, 0, 0, 1.
    ImportResults skipped = run(null, "Ann,Done", "Cy,Done");
    assertEquals(1, skipped.getSkipCount());
    assertEquals(List.of("0", "0", "0", "1"), stored(7));

    dataOptions.setMultiMatch(DataOptions.MultiMatch.USEFIRST);
    run(null, "Ann,Done");
    // Ann's entry is updated to Done; the two Bob entries are left alone.
    assertEquals(List.of("1", "0", "0", "1"), stored(7));

    dataOptions.setMultiMatch(DataOptions.MultiMatch.UPDATEALL);
    dataOptions.setDuplicateIdHandling(DataOptions.DuplicateHandling.UPDATE);
    run(null, "Bob,Done");
    // Bob matches two entries and both are updated, leaving every status at 1.
    assertEquals(List.of("1", "1", "1", "1"), stored(7));
  }

  @Test
  void stopAndSkipOnABadRecord() throws Exception {
    dataOptions.setBadRecordHandling(DataOptions.BadRecords.STOP);
    // Bogus is no selection of field 7, so Bob fails and the import stops before Cy.
    ImportResults stopped = run(null, "Ann,New", "Bob,Bogus", "Cy,New");
    assertEquals(1, stopped.getSuccessCount());
    assertEquals(1, stopped.getErrorCount());
    assertTrue(stopped.getErrors().get(0).toString().contains("Value is not one of the selections of field 7 [Bob,Bogus]"),
        stopped.getErrors().toString());

    dataOptions.setBadRecordHandling(DataOptions.BadRecords.SKIP);
    ImportResults skipped = run(null, "Dan,New", "Eve,Bogus", "Fay,New");
    assertEquals(2, skipped.getSuccessCount());
    // Eve is skipped and the run goes on to Fay; Ann is still there from the stopped run above.
    assertEquals(List.of("Ann", "Dan", "Fay"), stored(8));
  }

  @Test
  void fallbackMappingFillsARefusedField() throws Exception {
    System.setProperty("arserver.required." + formName, "8");
    dataOptions.setBadRecordHandling(DataOptions.BadRecords.FALLBACK);
    maps.getFallbacks().put(8, new Mapping(Mapping.Type.COMPOUND, "Unknown {1}"));
    // The empty name is refused, then the fallback fills field 8 from token 1: ",Done" becomes
    // "Unknown Done" and counts as a success.
    ImportResults results = run(null, "Ann,New", ",Done");
    assertEquals(2, results.getSuccessCount());
    assertEquals(0, results.getErrorCount());
    assertEquals(List.of("Ann", "Unknown Done"), stored(8));
  }

  @Test
  void failedFallbackIsRecordedAsAnError() throws Exception {
    existing("Ann", 0);
    String id = server.getListEntry(formName, null, 0, 0, null, null, false, null).get(0).getEntryID();
    System.setProperty("arserver.required." + formName, "8,7");
    dataOptions.setBadRecordHandling(DataOptions.BadRecords.FALLBACK);
    maps.getMappings().put(1, new Mapping(Mapping.Type.TOKEN, 2));
    maps.getFallbacks().put(8, new Mapping(Mapping.Type.COMPOUND, "Unknown {1}"));
    maps.getFallbacks().put(7, new Mapping(Mapping.Type.TOKEN, 0));
    // The first retry is refused for its existing id, a status without field ids; the second
    // fallback value is no selection of field 7; the third line fails before it can be retried.
    ImportResults results = run(null, ",New," + id, "Bob,", "Cy,Bogus");
    assertEquals(0, results.getSuccessCount());
    assertEquals(3, results.getErrorCount());
  }

  @Test
  void alertUserChoosesSkipOrStop() throws Exception {
    List<Integer> asked = new ArrayList<Integer>();
    dataOptions.setBadRecordHandling(DataOptions.BadRecords.ALERTUSER);
    run(( record, line, message ) -> {
      asked.add(record);
      // Returning 1 skips the record. Only Bob's record reaches this listener, and Ann and Cy are
      // stored.
      return 1;
    }, "Ann,New", "Bob,Bogus", "Cy,New");
    assertEquals(List.of("Ann", "Cy"), stored(8));

    // Returning 0 stops at Dan, so Eve is never stored. This listener records nothing, so asked
    // keeps its one entry.
    ImportResults stopped = run(( record, line, message ) -> 0, "Dan,Bogus", "Eve,New");
    assertEquals(0, stopped.getSuccessCount());
    assertFalse(stored(8).contains("Eve"));
    assertEquals(1, asked.size());

    // A stop within a flush of several buffered records leaves none behind to fail the import.
    System.setProperty("arserver.required." + formName, "8");
    dataOptions.setTransactionSize(3);
    dataOptions.setDuplicateFields(List.of(8));
    ImportOptions options = new ImportOptions(server, dataOptions, new FileOptions("people.csv", "CSV", "."));
    options.setApiSourceD2P(true);
    // There are four lines and room for three in a transaction. The refused ",New" falls in the
    // first flush, and the stop leaves a single error.
    assertEquals(1, run(options, ( record, line, message ) -> 0, "Fay,New", ",New", "Gus,New", "Hal,New").getErrorCount());
  }
}
