/*
 * Holds the command-line settings that JCommander fills in for WSFilters. These are the database
 * connection fields, the AR server login, the definition backup file name and the export and
 * import switches.
 */
package com.zaldetra.arys.util;

import com.beust.jcommander.Parameter;

public class Options {
	
	/**
	 * WSFilters overwrites all five database fields from its config file after parsing, so any -db
	 * values given on the command line are replaced.
	 */
	@Parameter(names = "-dbhost", description = "Database hostname. Needed for -export option")
	public String dbHost;
	
	@Parameter(names = "-dbport", description = "Database name. Needed for -export option")
	public String dbPort;
	
	@Parameter(names = "-dbname", description = "Database name. Needed for -export option")
	public String dbName;

	@Parameter(names = "-dbuser", description = "Database user. Needed for -export option.")
	public String dbUser;
	
	@Parameter(names = "-dbpassword", description = "Database password. Needed for -export option.")
	public String dbPassword;

	/**
	 * Both -arhost and -aruser are required, so JCommander's parse throws ParameterException
	 * without them, even when only exporting.
	 */
	@Parameter(names = "-arhost", required = true, description = "AR hostname. Needed for -import option.")
	public String arhost;

	@Parameter(names = "-aruser", required = true, description = "user that will export/import data from arsever")
	public String aruser;

	@Parameter(names = "-arpassword", description = "password for login to the Web sevice. Default is empty.")
	public String arpassword = "";

	@Parameter(names = "-arport", description = "port to the Web sevice. Default is 46262")
	public int arport = 46262;
	
	@Parameter(names="-backupFile", description = "Def Backup File name.")
	public String backupFile = "WSBackup.def";

	/**
	 * If both flags are set, WSFilters only exports. If neither is set, it exits with -1.
	 */
	@Parameter(names = "-export", description = "Export Filters")
	public boolean exportFilters;

	@Parameter(names = "-import", description = "Import Filters")
	public boolean importFilters;
}
