/*
 * Everything a data import needs: the server context, the data and file options, the mappings
 * between forms, the results it fills, its loggers and the listener asked about bad records.
 */
package com.zaldetra.arsys.apiext.data;

import com.zaldetra.arsys.api.ARServerUser;
import com.zaldetra.arsys.logger.ARLogger;

import java.util.HashMap;
import java.util.Map;

public class ImportOptions {

  private final ARServerUser context;
  private final DataOptions dataOptions;
  private final FileOptions fileOptions;
  private final ImportResults results = new ImportResults();
  private final Map<String, MappingOptions> mappingOptions = new HashMap<String, MappingOptions>();
  private final Map<String, ARLogger> loggersList = new HashMap<String, ARLogger>();
  private String logFile;
  private FormInformation firstFileForm;
  private boolean apiSourceD2P;
  private boolean skipFileNameTruncate;
  private IUserAlertListener userAlertListener;

  public ImportOptions( ARServerUser context, DataOptions dataOptions, FileOptions fileOptions ) {
    this.context = context;
    this.dataOptions = dataOptions;
    this.fileOptions = fileOptions;
  }

  public ARServerUser getContext() {
    return context;
  }

  public DataOptions getDataOptions() {
    return dataOptions;
  }

  public FileOptions getFileOptions() {
    return fileOptions;
  }

  public ImportResults getResults() {
    return results;
  }

  /** The mappings from the source form to the target form, or null. */
  public MappingOptions getMappingOptions( String source, String target ) {
    return mappingOptions.get(source + "\n" + target);
  }

  public void setMappingOptions( String source, String target, MappingOptions mappings ) {
    mappingOptions.put(source + "\n" + target, mappings);
  }

  /** Loggers by log file name; an import logs to the one of getLogFile. */
  public Map<String, ARLogger> getLoggersList() {
    return loggersList;
  }

  public String getLogFile() {
    return logFile;
  }

  public void setLogFile( String logFile ) {
    this.logFile = logFile;
  }

  /** The form of the data file, the source when the importer sets none. */
  public FormInformation getFirstFileForm() {
    return firstFileForm;
  }

  public void setFirstFileForm( FormInformation firstFileForm ) {
    this.firstFileForm = firstFileForm;
  }

  /** Whether a failure of the whole import is also added to the results as an error record. */
  public boolean isApiSourceD2P() {
    return apiSourceD2P;
  }

  public void setApiSourceD2P( boolean apiSourceD2P ) {
    this.apiSourceD2P = apiSourceD2P;
  }

  /** Whether attachment names are taken as they are, without the exported prefix and id suffix. */
  public boolean isSkipFileNameTruncate() {
    return skipFileNameTruncate;
  }

  public void setSkipFileNameTruncate( boolean skipFileNameTruncate ) {
    this.skipFileNameTruncate = skipFileNameTruncate;
  }

  public IUserAlertListener getUserAlertListener() {
    return userAlertListener;
  }

  public void setUserAlertListener( IUserAlertListener userAlertListener ) {
    this.userAlertListener = userAlertListener;
  }
}
