/*
 * Command-line tool that either exports AR System filters referring to web service plug-ins into a
 * definition file or imports such a file back. main parses Options, then loads the database
 * settings and the database type from the "target" section of a config file. For export,
 * getWSFilters queries the filter tables for matching names and exportWSFilters writes them with
 * DefinitionExport. For import, importWSFilters loads the backup file with DefinitionImport with
 * overwrite set. Most errors print a message and end the process with exit code -1.
 */
package com.zaldetra.arys.util;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.ParameterException;
import com.zaldetra.arsys.api.StatusInfo;
import com.zaldetra.arsys.apiext.definition.DefinitionExport;
import com.zaldetra.arsys.apiext.definition.DefinitionImport;
import com.zaldetra.arsys.apiext.definition.DefinitionItemType;
import com.zaldetra.arsys.apiext.definition.DefinitionOptions;
import com.zaldetra.arsys.apiext.definition.RelatedType;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.ini4j.Ini;

public class WSFilters {
	
	private static final String CONFIG_FILE_PATH = "input_files/server.config";
	/**
	 * This is set once in main from the db_type_calc key. getWSFilters reads it to choose the JDBC
	 * driver, the URL format and the query text.
	 */
	private static String DATABASE_TYPE;

	public static void main(String args[]) {
		
		// Process arguments
		Options opts = new Options();
		JCommander jc = JCommander.newBuilder().addObject(opts).build();
		try {
			// On a parse failure, such as a missing required option, the error and the usage text
			// are printed before exiting.
			jc.parse(args);
		} catch (ParameterException ex) {
			System.out.println(ex.getLocalizedMessage());
			jc.usage();
			System.exit(-1);
		}
		
		try {
			// The path is relative to the working directory. Any failure here, such as a missing
			// or unreadable file, stops the process before any database or AR server access.
			Ini configIni = new Ini(new File(CONFIG_FILE_PATH));
			// These assignments run unconditionally, replacing command-line values. A missing
			// section or key yields null, which getWSFilters then rejects.
			opts.dbHost = configIni.get("target", "dbhost");
			opts.dbPort = configIni.get("target", "dbport");
			opts.dbName = configIni.get("target", "ar_db");
			opts.dbUser = configIni.get("target", "ar_db_user");
			opts.dbPassword = configIni.get("target", "ar_db_password");
			
			DATABASE_TYPE = configIni.get("target", "db_type_calc");
		}catch(Exception e){
			e.printStackTrace();
			System.exit(-1);
		}
		
		
		// Export is checked first, so passing both -export and -import only exports.
		if (opts.exportFilters){
			List<String> filters =getWSFilters(opts.dbHost, opts.dbPort, opts.dbName, opts.dbUser, opts.dbPassword);
			
			// An empty result skips the export entirely, so no backup file is written or replaced.
			if (!filters.isEmpty()) {
				exportWSFilters(opts.arhost, opts.arport, opts.aruser, opts.arpassword, filters, opts.backupFile);
			}else{
				System.out.println("No webservice filter found");
			}	
		}else if (opts.importFilters) {
			importWSFilters(opts.arhost, opts.arport, opts.aruser, opts.arpassword, opts.backupFile);
		}else{
			System.out.println("Invalid Operation provided, please provide export or import.");
			System.exit(-1);
		}

	}

	private static List<String> getWSFilters( String dbHost, String dbPort, String dbName, String dbUser, String dbPassword) {
		
		// These null checks catch keys missing from the config file, since main has just
		// overwritten these values from it.
		if (null == dbHost || null == dbPort  || null == dbName || null == dbUser || null == dbPassword) {
			System.out.println("ERROR: Please provide all required inputs for export operation.");
			System.exit(-1);
		}

		String sqlURL ="";
		List<String> wsFiltersList = new ArrayList<String>();
		// This default query text serves MS SQL and PostgreSQL. It selects the distinct names of
		// filters in overlay group '1' with overlay property 2 or 4 whose filter_set short or long
		// assignment contains ARSYS.ARF.RESTWEBSERVICE or ARSYS.ARF.WEBSERVICE.
		String getworkflowwebservices = "SELECT     DISTINCT(name) FROM     filter WHERE     filterid IN (        SELECT             filterid         FROM             filter_set         WHERE ((            assignshort LIKE '%ARSYS.ARF.RESTWEBSERVICE%'             OR assignshort LIKE '%ARSYS.ARF.WEBSERVICE%'             OR assignlong LIKE '%ARSYS.ARF.RESTWEBSERVICE%'             OR assignlong LIKE '%ARSYS.ARF.WEBSERVICE%'          ))    )     AND overlaygroup = '1'     AND (        overlayprop = 4         OR overlayprop = 2     )";
		try {
			// If db_type_calc is null or matches none of the three names, sqlURL stays empty.
			// getConnection then throws, and the catch ends the process with -1.
			if ("mssql".equalsIgnoreCase(DATABASE_TYPE)) {
				System.out.println("DB Type: MicrosoftSQL");
				Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
				sqlURL = "jdbc:sqlserver://" + dbHost + ":" + dbPort + ";databaseName= " + dbName;
	
			} else if ("oracle".equalsIgnoreCase(DATABASE_TYPE)) {
				System.out.println("DB Type: Oracle");
				Class.forName("oracle.jdbc.OracleDriver");
				// For host db1, port 1521 and database name orcl, this yields
				// jdbc:oracle:thin:@//db1:1521/orcl.
				sqlURL = "jdbc:oracle:thin:@//" + dbHost + ":" + dbPort+"/"+dbName;
	
				// Oracle gets the same query with upper-case table and column names.
				getworkflowwebservices ="SELECT     DISTINCT(NAME) FROM     FILTER WHERE     FILTERID IN (        SELECT             FILTERID         FROM             FILTER_SET         WHERE ((            ASSIGNSHORT LIKE '%ARSYS.ARF.RESTWEBSERVICE%'             OR ASSIGNSHORT LIKE '%ARSYS.ARF.WEBSERVICE%'             OR ASSIGNLONG LIKE '%ARSYS.ARF.RESTWEBSERVICE%'             OR ASSIGNLONG LIKE '%ARSYS.ARF.WEBSERVICE%'          ))    )     AND OVERLAYGROUP = '1'     AND (        OVERLAYPROP = 4         OR OVERLAYPROP = 2     )";
			
			} else if ("postgres".equalsIgnoreCase(DATABASE_TYPE)) {
				System.out.println("DB Type: PostgreSQL");
				Class.forName("org.postgresql.Driver");
				sqlURL = "jdbc:postgresql://" + dbHost + ":" + dbPort+"/"+dbName;
			}
			
			// Connect and run the query
			Connection con = DriverManager.getConnection(sqlURL, dbUser, dbPassword);
			Statement stmt = con.createStatement();

			ResultSet rs = stmt.executeQuery(getworkflowwebservices);
			// The first next() both detects an empty result and moves onto row one, which is why a
			// do-while reads the row before advancing.
			if (!rs.next()){
				System.out.println("No filters consuming Web Service found.");
			}else {
				do {
					wsFiltersList.add(rs.getString(1));
				} while (rs.next());
			}
			con.close();
		} catch (Exception e) {
			System.out.println("ERROR: While loading driver " + e.getMessage());
			e.printStackTrace();
			System.exit(-1);
		}
		
		return wsFiltersList;

	}

	private static void exportWSFilters(String arhost, int arport, String aruser, String arpassword,
			List<String> wsFiltersList, String backupFile ) {

		DefinitionExport exporter = new DefinitionExport();

		DefinitionOptions opt = new DefinitionOptions();
		opt.setServer(arhost);
		opt.setPortNumber(arport);
		opt.setUser(aruser);
		opt.setPassword(arpassword);
		opt.setOperation(DefinitionOptions.Operation.EXPORT);
		opt.setFileName(backupFile);
		
		// Each name is printed and added to the options as one FILTER item with RelatedType.NONE.
		for (String filter : wsFiltersList) {
			System.out.println("Filter: " + filter);
	        opt.add(DefinitionItemType.FILTER, filter, RelatedType.NONE);
		}

		exporter.setOptions(opt);

		// Throwable is caught so that errors as well as exceptions raised by the export end the
		// process with -1.
		try {
			exporter.exportObjects();
			// The reported count is the size of the name list, not a figure returned by the export
			// call.
			System.out.println("Exported " + wsFiltersList.size() + " filters to " + backupFile + " file.");
		} catch (Throwable e) {
			System.out.println("ERROR: Failed export WSFilters "+e.getMessage());
			e.printStackTrace();
			System.exit(-1);
		}
	}
	
	private static void importWSFilters(String arhost, int arport, String aruser, String arpassword, String backupFile) {

		// Only arhost is tested here. aruser is enforced by JCommander, and arpassword defaults to
		// an empty string.
		if (null == arhost) {
			System.out.println("ERROR: Please provide all required inputs for export operation.");
			System.exit(-1);
		}
		
		
		
		// A missing backup file returns normally, so main then ends with exit code 0 rather than
		// -1.
		if (!new File(backupFile).exists()) {
			System.out.println("Cannot find " + backupFile);
			return ;
		}
		
		DefinitionImport importer = new DefinitionImport();

		DefinitionOptions opt = new DefinitionOptions();
		opt.setServer(arhost);
		opt.setUser(aruser);
		opt.setPassword(arpassword);
		opt.setPortNumber(arport);
		opt.setOperation(DefinitionOptions.Operation.IMPORT);
		opt.setFileName(backupFile);
		// Overwrite is enabled only for import; the export options leave it unset.
		opt.setOverwrite(true);
		
		importer.setOptions(opt);

		try {
			// The success line is printed before the returned StatusInfo entries, whatever those
			// entries report.
			List<StatusInfo> statusList = importer.importObjects();
			System.out.println("Imported filters from " + backupFile + " file.");
			for (StatusInfo status : statusList) {
			    System.out.println("Import messages: "+status.toString());
			}
			
		} catch (Throwable e) {
			System.out.println("ERROR: Failed import WSFilters " + e.getMessage());
			e.printStackTrace();
			System.exit(-1);
		}
	}

}
