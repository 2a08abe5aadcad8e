/*
 * Runs WSFilters.main end to end against a real PostgreSQL database and the ARServerUser
 * definition store, which is kept in a fresh temp folder for each test. Each test puts filter
 * blocks into the store, adds filter and filter_set rows, then runs the tool with System.out
 * captured. It checks both the printed text and the files the tool writes or leaves alone.
 */
package com.zaldetra.arys.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldetra.arsys.api.ARServerUser;
import com.zaldetra.arsys.api.StructItemInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.List;

import org.ini4j.Ini;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs WSFilters against the PostgreSQL database of input_files/server.config. */
class WSFiltersTest {

	@TempDir
	Path dir;

	private Connection database;

	@BeforeEach
	void setUp() throws Exception {
		Ini config = new Ini(new File("input_files/server.config"));
		database = DriverManager.getConnection("jdbc:postgresql://" + config.get("target", "dbhost") + ":"
				+ config.get("target", "dbport") + "/" + config.get("target", "ar_db"),
				config.get("target", "ar_db_user"), config.get("target", "ar_db_password"));
		database.createStatement().execute("DELETE FROM filter_set; DELETE FROM filter");
		System.setProperty("arserver.store", dir.resolve("store").toString());
	}

	@AfterEach
	void tearDown() throws Exception {
		database.createStatement().execute("DELETE FROM filter_set; DELETE FROM filter");
		database.close();
	}

	/**
	 * Adds a filter row (id, name, group, property) and a filter_set row (id, short and long
	 * assign text) under the same id. The values go in by column position because no column names
	 * are given.
	 */
	private void filter(int id, String name, String group, int property, String assignShort, String assignLong)
			throws Exception {
		PreparedStatement insert = database.prepareStatement("INSERT INTO filter VALUES (?, ?, ?, ?)");
		insert.setInt(1, id);
		insert.setString(2, name);
		insert.setString(3, group);
		insert.setInt(4, property);
		insert.executeUpdate();
		insert = database.prepareStatement("INSERT INTO filter_set VALUES (?, ?, ?)");
		insert.setInt(1, id);
		insert.setString(2, assignShort);
		insert.setString(3, assignLong);
		insert.executeUpdate();
	}

	/**
	 * Swaps in a buffer for System.out while main runs and restores the old stream in finally, so
	 * the real console comes back even if main throws.
	 */
	private static String run(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured));
		try {
			WSFilters.main(args);
		} finally {
			System.setOut(out);
		}
		return captured.toString();
	}

	/**
	 * Builds a minimal block whose name line has the same spacing that the assertions search for.
	 */
	private static String block(String name) {
		return "begin filter\n   name           : " + name + "\nend\n";
	}

	@Test
	void exportWritesTheWebServiceFilters() throws Exception {
		Path definitions = dir.resolve("all.def");
		Files.writeString(definitions, block("Soap") + block("Rest") + block("Base") + block("Plain"));
		new ARServerUser("Demo", "", "srv", 0).importDefFromFile(definitions.toString(), 0, null, null);
		// Only rows 1 and 2 should be exported. Row 3 is like row 1 but has property 0, row 4 has
		// no web service text, and row 5 has group "0" and no block in the store.
		filter(1, "Soap", "1", 2, "x ARSYS.ARF.WEBSERVICE y", null);
		filter(2, "Rest", "1", 4, null, "ARSYS.ARF.RESTWEBSERVICE");
		filter(3, "Base", "1", 0, "ARSYS.ARF.WEBSERVICE", null);
		filter(4, "Plain", "1", 2, "nothing", "none");
		filter(5, "Other", "0", 2, "ARSYS.ARF.WEBSERVICE", null);

		String backup = dir.resolve("backup.def").toString();
		String out = run("-arhost", "srv", "-aruser", "Demo", "-export", "-backupFile", backup);
		assertTrue(out.contains("Exported 2 filters to " + backup), out);
		String written = Files.readString(Path.of(backup));
		assertTrue(written.contains("name           : Soap") && written.contains("name           : Rest"), written);
		assertFalse(written.contains("Base") || written.contains("Plain"), written);

		// Deleting the filter_set rows of filters 1 and 2 leaves no qualifying filter. The old
		// backup is removed first, so the check that no file exists shows this run wrote nothing.
		PreparedStatement delete = database.prepareStatement("DELETE FROM filter_set WHERE filterid <= ?");
		delete.setInt(1, 2);
		delete.executeUpdate();
		Files.delete(Path.of(backup));
		assertTrue(run("-arhost", "srv", "-aruser", "Demo", "-export", "-backupFile", backup)
				.contains("No webservice filter found"));
		assertFalse(Files.exists(Path.of(backup)));
	}

	@Test
	void importLoadsTheBackupWithOverwrite() throws Exception {
		Path backup = dir.resolve("WSBackup.def");
		Files.writeString(backup, block("Soap"));
		new ARServerUser("Demo", "", "srv", 0).importDefFromFile(backup.toString(), 0, null, null);
		// The block is rewritten with enable 0 after it was first imported. Finding that line in
		// the store later shows the tool replaced the existing block, which the stub does only
		// with option bit 0x1.
		Files.writeString(backup, "begin filter\n   name           : Soap\n   enable         : 0\nend\n");

		String out = run("-arhost", "srv", "-aruser", "Demo", "-import", "-backupFile", backup.toString());
		assertTrue(out.contains("Imported filters from " + backup), out);
		String stored = new ARServerUser("Demo", "", "srv", 0).exportDef(List.of(new StructItemInfo("filter", "Soap")));
		assertTrue(stored.contains("enable         : 0"), stored);

		// A missing backup file makes this message the whole output.
		assertEquals("Cannot find " + dir.resolve("none.def"),
				run("-arhost", "srv", "-aruser", "Demo", "-import", "-backupFile", dir.resolve("none.def").toString()).trim());
	}
}
