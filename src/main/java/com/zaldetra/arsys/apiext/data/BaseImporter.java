/*
 * Imports parsed rows into server forms and counts successes, warnings, skips and errors in the
 * shared import results. Entries are held in a buffer and written either one at a time or inside
 * bulk transactions. A subclass supplies the parser and startImport. The parser sends events to
 * the listener from createListener, which buffers data lines through createEntry and flushes the
 * buffer on a form change, when it reaches the transaction size, or at end of parse. Both flush
 * paths call importEntry for each record, and failures go through handleException into the
 * configured bad-record mode. The constructor fixes the server-version flags, the bulk decision
 * and the base merge option that all later writes read, and call stores the logger per thread for
 * the other methods.
 */
package com.zaldetra.arsys.apiext.data;

import com.zaldetra.arsys.api.ARBulkException;
import com.zaldetra.arsys.api.ARException;
import com.zaldetra.arsys.api.ARServerUser;
import com.zaldetra.arsys.api.ArithmeticOrRelationalOperand;
import com.zaldetra.arsys.api.BulkEntryReturn;
import com.zaldetra.arsys.api.Entry;
import com.zaldetra.arsys.api.EntryListFieldInfo;
import com.zaldetra.arsys.api.EntryListInfo;
import com.zaldetra.arsys.api.QualifierInfo;
import com.zaldetra.arsys.api.RelationalOperationInfo;
import com.zaldetra.arsys.api.StatusInfo;
import com.zaldetra.arsys.api.Value;
import com.zaldetra.arsys.logger.ARLogger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * call returns the ImportOptions object, so a caller running this on an executor gets back the
 * same options whose results were filled during the run.
 */
public abstract class BaseImporter extends BaseObject implements Callable<ImportOptions> {
  
  /**
   * Used as the source form name in a second mapping lookup when no mapping exists for the real
   * source form, in both doFallback and handleException.
   */
  public static final String DATA_FILE_FORM = "ARImport_Data_Holder";
  protected ImportOptions options;
  private IParser parser;
  /**
   * Built lazily on the first data line by createEntry, and given the returned id through
   * setLastId after every successful merge.
   */
  private EntryFactory entryFactory = null;
  private FormInformation sourceForm = null;
  private FormInformation targetForm = null;
  private String currentSource = null;
  private IParseListener listener;
  private int transactionCount = 0;
  /**
   * True only between a successful beginBulkEntryTransaction and the next handleEndTransaction. It
   * gates both the end call and handleEndEvent, so ending twice sends only one end request to the
   * server.
   */
  private boolean inTransaction = false;
  /**
   * When false, handleDataEvent drops data lines without building entries; only the setter changes
   * it.
   */
  private boolean processDataSet = true;
  /**
   * Id returned by the most recent mergeEntry call.
   */
  private String lastId = "";
  private ARServerUser context;
  private DataOptions dataOptions;
  /**
   * Merge option bits from the configured duplicate-id handling plus the flags added by
   * calculateMergeOption. importEntry swaps it briefly for a one-off value and restores it before
   * the server call.
   */
  private int mergeOption;
  /**
   * Buffered entries keyed by the record count at the time they were parsed. Insertion order is
   * kept, so keys come back in file order, and position n here matches position n in tokenList and
   * lineList.
   */
  private final LinkedHashMap<Integer, Entry> entryList = new LinkedHashMap<Integer, Entry>();
  /**
   * Raw tokens of each buffered entry, kept for fallback mapping and consumed from the front in
   * step with entryList.
   */
  private LinkedList<List<String>> tokenList = new LinkedList<List<String>>();
  /**
   * Source line text of each buffered entry, used in error records and log copies and consumed
   * from the front.
   */
  private LinkedList<String> lineList = new LinkedList<String>();
  private boolean isBulkCompatible = false;
  /**
   * Picks bulkImportEntry over importEntries on every flush; fixed in the constructor by
   * makeBulkDecision.
   */
  private boolean useBulk = false;
  /**
   * Whether a merge with a qualifier may be sent to the server. importEntry with a qualifier
   * clears it for the rest of the run when the server rejects that call with status 288.
   */
  private boolean isCompatibleServer =false;
  
  
  public boolean isUseBulk() {
    return useBulk;
  }

  public void setUseBulk( boolean useBulk ) {
    this.useBulk = useBulk;
  }


  public boolean isBulkCompatible() {
    return isBulkCompatible;
  }
  
  public void setBulkCompatible(boolean isBulkCompatible) {
    this.isBulkCompatible = isBulkCompatible;
  }
  /**
   * Patch text reported by the server, parsed by isMergeWithQualAvailable.
   */
  private String serverPatchString;
  
  public String getServerPatchString(){
    return serverPatchString;
  }
  
  public void setServerPatchString(String serverPatchString){
    this.serverPatchString = serverPatchString;
  }

  public int getServerMajorVersion() {
    return serverMajorVersion;
  }

  public void setServerMajorVersion( int serverMajorVersion ) {
    this.serverMajorVersion = serverMajorVersion;
  }

  public int getServerMinorVersion() {
    return serverMinorVersion;
  }

  public void setServerMinorVersion( int serverMinorVersion ) {
    this.serverMinorVersion = serverMinorVersion;
  }
  private int serverMajorVersion;
  private int serverMinorVersion;

  public boolean isCompatibleServer() {
    return isCompatibleServer;
  }

  public void setCompatibleServer( boolean isCompatibleServer ) {
    this.isCompatibleServer = isCompatibleServer;
  }

  public SimpleDateFormat simpleDateFormater = new SimpleDateFormat( "MMM d, yyyy HH:mm:ss.S" );
  /**
   * Start of the current form's timing window. It must be non-null before the first form-switch or
   * end-of-parse log, and each form switch moves it to the switch time so the next form is timed
   * from there.
   */
  public Date importStartTime;
  public Date importEndTime;

  /* (non-Javadoc)
   * @see java.util.concurrent.Callable#call()
   */
  public ImportOptions call() throws Exception {
    
    // The logger is looked up by the configured log file name in the options' logger map, with the
    // package logger used when the map has no entry.
    ARLogger logger = options.getLoggersList().get(options.getLogFile());
    if(logger == null){
      logger = ARLogger.getLogger("com.zaldetra.arsys.apiext.data");
    }
    // Stored per thread so every method below reaches the same logger through
    // ThreadLocalStorage.getLogger without passing it along.
    ThreadLocalStorage.setLogger(logger);
   
    try {
      startImport();
      // Totals are written only when the system property isRik equals "1" after trimming, ignoring
      // case. Errors and skips are reported together as failures, so 3 errors and 2 skips log as
      // 5.
      String tmpRIK = System.getProperty("isRik");
      if(tmpRIK != null && tmpRIK.trim().equalsIgnoreCase("1"))
      {
        logger.info(MessageFormat.format(ImportErrors.TOTAL_IMPORT_SUCCESS.toDefMsg(), getOptions().getResults().getSuccessCount()));
        logger.info(MessageFormat.format(ImportErrors.TOTAL_IMPORT_FAILURE.toDefMsg(), getOptions().getResults().getErrorCount() + getOptions().getResults().getSkipCount()));
      }
    }
    catch(ARImportException eARI) {
      // ARImportException is caught first so it gets its own message, even though the final
      // Exception handler would also match it.
      logger.error(MessageFormat.format(ImportErrors.IMPORT_FAILED.toDefMsg(), options.getFileOptions().getDataFile(), eARI), eARI);
      // A result record for the whole file, with record number 0, is added only when the options
      // mark the source as D2P; otherwise the failure appears only in the log.
      if(options.isApiSourceD2P()){
        options.getResults().addError( "",
          new RecordResult( options.getFileOptions().getDataFile(), "",
                 RecordResult.Status.ERROR, 0,
                ImportErrors.IMPORT_FAILED.toDefMsg(), eARI.getMessage() ) );
        
      }
    }
    catch( FileNotFoundException fnfe ) {
      logger.error( MessageFormat.format( ImportErrors.DATA_FILE_NOT_OPENED.toDefMsg(),
          options.getFileOptions(). getDataFile(), fnfe ), fnfe );
      if(options.isApiSourceD2P()){
        options.getResults().addError( "",
          new RecordResult( options.getFileOptions().getDataFile(), "",
                            RecordResult.Status.ERROR, 0,
                            ImportErrors.DATA_FILE_NOT_OPENED.toDefMsg(), fnfe.getMessage() ) );
      }
    }
    catch( Exception e ) {
      logger.error( MessageFormat.format( ImportErrors.IMPORT_FAILED.toDefMsg(),
          options.getFileOptions().getDataFile(), e ), e );
      if(options.isApiSourceD2P()){
      options.getResults().addError( "",
        new RecordResult( options.getFileOptions().getDataFile(), "",
                          RecordResult.Status.ERROR, 0,
                          ImportErrors.IMPORT_FAILED.toDefMsg(), e.getMessage() ) );
      }
    }
    // Returned in every case, including after a caught failure, so callers must inspect the
    // results rather than expect an exception.
    return options;
  }
  
  /**
   * Call order matters here. calculateBulkCompatibility stores the version fields that
   * isMergeWithQualAvailable reads, and makeBulkDecision reads both flags, so reordering these
   * calls would base the decisions on unset versions.
   */
  public BaseImporter( ImportOptions options ) throws ARImportException {
    this.options = options;
    this.context = options.getContext();
    this.dataOptions = options.getDataOptions();
    setBulkCompatible(calculateBulkCompatibility());
    setCompatibleServer(isMergeWithQualAvailable());
    setUseBulk(makeBulkDecision());
    // Base merge option built from the duplicate-id setting plus the data-option flags;
    // importEntry reuses it for most merges.
    mergeOption = calculateMergeOption(dataOptions.getDuplicateIdHandling().getMergeOption());
    
    // The result of createParser is not assigned to the field here. getParser assigns one on first
    // use and calls createListener again at that point.
    createParser();
    createListener();
    
  }
  
  /**
   * Besides returning the answer, records the server's major, minor and patch values for later
   * checks. The test passes for major 7 with minor at least 1 or for any major of 8 or more, so
   * 7.0 gives false and 8.0 gives true.
   */
  protected boolean calculateBulkCompatibility() 
  {
    setServerMajorVersion( context.getServerVersionMajor() );
    setServerMinorVersion( context.getServerVersionMinor() );
    setServerPatchString( context.getServerVersionPatch() );
    
    // Bulk Transaction is supported on 7.1 and higher
    if( getServerMajorVersion() >= 7 && (getServerMajorVersion() >= 8 || getServerMinorVersion() > 0) ) {
      return true;
    }
    return false;
  }
  
  /**
   * Subclasses return the parser that will drive this importer's listener; getParser calls it
   * lazily.
   */
  protected abstract IParser createParser() throws ARImportException;
  
  /**
   * Builds the listener that turns parser events into buffering, flushing and transaction calls.
   * It keeps no state of its own and works on this importer's fields.
   */
  protected void createListener() {
    listener = new IParseListener() {
      
      // Never asks for an abort; aborting is signalled through the parser's own flag.
      public boolean isAbort() {
        return false;
      }

      public void handleEvent( ParseEvent event ) throws ARImportException, ARException {
        ARLogger logger = ThreadLocalStorage.getLogger();
        try {
          switch( event.getType() ) {
            case 0: // new form
              
              // Entries still in the buffer belong to the previous form, so they are written
              // before handleNewFormEvent switches the target.
              if (!entryList.isEmpty()) {
                if (getTargetForm() != null ) {
                  // resetRecordCount receives the number of buffered entries just before the
                  // flush, and the flush loops then call incrementRecordCount once per written
                  // entry.
                  getOptions().getResults().resetRecordCount(getTargetForm().getName(), entryList.size());
                }
                
                if(isUseBulk()){
                  bulkImportEntry(tokenList, lineList);
                }
                else{
                  importEntries(tokenList, lineList);
                }
              }
              
              // Timing is logged only when the event carries a new form and a previous target form
              // exists, so the first form event logs nothing.
              if (event.getData() != null && getTargetForm() != null ) {
                // Get the EndTime of and from that get the total time taken to import that form.
                importEndTime = new Date();                
                // Milliseconds between the window start and now, divided by 1000 below, so 2500 ms
                // logs as 2.5 seconds.
                double importTime = importEndTime.getTime() - importStartTime.getTime();
                // Moves the window start to now so the next form is timed from this switch.
                importStartTime = importEndTime;
                importTime = importTime/1000;
                            
                // Uses the status message when the finished form had any error or skip, reporting
                // errors plus skips as one figure. Otherwise it uses the completion message with
                // the success count only.
                if( (getOptions().getResults().getErrorCount(getTargetForm().getName()) > 0) || (getOptions().getResults().getSkipCount(getTargetForm().getName()) > 0)) {                                  
                  logger.info( MessageFormat.format( ImportErrors.IMPORT_STATUS.toDefMsg(), 
                                                        importTime, 
                                                        getOptions().getResults().getSuccessCount(getTargetForm().getName()),
                                                        getTargetForm().getName(),
                                                        getOptions().getResults().getErrorCount(getTargetForm().getName()) + getOptions().getResults().getSkipCount(getTargetForm().getName())) + options.getFileOptions().getDataFile());                   
                } else { 
                  logger.info(MessageFormat.format(ImportErrors.IMPORT_COMPLTED.toDefMsg(), 
                                                   importTime, 
                                                   getOptions().getResults().getSuccessCount(getTargetForm().getName()), 
                                                   getTargetForm().getName()) + options.getFileOptions().getDataFile());
                }          
              }
              
              handleNewFormEvent((FormInformation)event.getData());
              break;
            case 3: // column titles
              handleTitlesEvent((List<String>)event.getData());
              break;
            case 1: // data line
              // Counted before handleDataEvent, so a line later dropped by an abort or by
              // processDataSet is still counted.
              if (getTargetForm() != null ) {
                getOptions().getResults().incrementRecordCount(getTargetForm().getName());
              }
              handleDataEvent((List<String>)event.getData(), (String)event.getLine());
              
              // Flushes once the buffer holds transactionSize entries, so with a size of 100 every
              // 100th buffered line triggers a write. A size of 1 or less writes after each
              // buffered line.
              if(!entryList.isEmpty() &&  entryList.size() >= options.getDataOptions().getTransactionSize()){
                if (getTargetForm() != null ) {
                  getOptions().getResults().resetRecordCount(getTargetForm().getName(), entryList.size());
                }
                
                if(isUseBulk()){
                  bulkImportEntry(tokenList, lineList);
                }
                else{
                  importEntries(tokenList, lineList);
                }
              }
              break;
            case 2: // end of parse
             
              // Writes whatever is left after the last full batch.
              if (!entryList.isEmpty()) {
                if (getTargetForm() != null ) {
                  getOptions().getResults().resetRecordCount(getTargetForm().getName(), entryList.size());
                }
                if(isUseBulk()){
                  bulkImportEntry(tokenList, lineList);
                }
                else{
                  importEntries(tokenList, lineList);
                }
              }
              // The end time is computed as on a form switch, but the window start is not moved
              // since no further form follows.
              if (getTargetForm() != null ) {
                // Get the EndTime and from that get the total time taken to import that form.
                importEndTime = new Date();
                //calculate total time taken
                double importTime = importEndTime.getTime() - importStartTime.getTime();         
                importTime = importTime/1000;       
                              
                if( (getOptions().getResults().getErrorCount(getTargetForm().getName()) > 0) || (getOptions().getResults().getSkipCount(getTargetForm().getName()) > 0)) {                                  
                  logger.info( MessageFormat.format( ImportErrors.IMPORT_STATUS.toDefMsg(), 
                                                        importTime, 
                                                        getOptions().getResults().getSuccessCount(getTargetForm().getName()),
                                                        getTargetForm().getName(),
                                                        getOptions().getResults().getErrorCount(getTargetForm().getName()) + getOptions().getResults().getSkipCount(getTargetForm().getName())) + options.getFileOptions().getDataFile());                   
                } else { 
                  logger.info(MessageFormat.format(ImportErrors.IMPORT_COMPLTED.toDefMsg(), 
                                                   importTime, 
                                                   getOptions().getResults().getSuccessCount(getTargetForm().getName()), 
                                                   getTargetForm().getName()) + options.getFileOptions().getDataFile());
                }           
              }
              
              // Closes any bulk transaction still open, with action 1.
              handleEndEvent();
              break;
            case 4: // start transaction
              handleStartTransaction();              
              break;
            case 5: // end transaction
              // handleEndTransaction passes action 1 for the end event and 2 for the abort event
              // to endBulkEntryTransaction.
              handleEndTransaction(1);
              break;
            case 6: // abort transaction
              handleEndTransaction(2);
              break;
          }
        } catch (OutOfMemoryError e) {
          // Logs how far the current form got before memory ran out, then rethrows so the error
          // still stops the run.
          if( (getOptions().getResults().getErrorCount(getTargetForm().getName()) > 0) || (getOptions().getResults().getSkipCount(getTargetForm().getName()) > 0)) {                   
            logger.error(MessageFormat.format(ImportErrors.OUTOFMEM_ERROR2.toDefMsg(),
                                              getOptions().getResults().getSuccessCount(getTargetForm().getName()),
                                              getTargetForm().getName(),
                                              getOptions().getResults().getErrorCount(getTargetForm().getName()) + getOptions().getResults().getSkipCount(getTargetForm().getName())));
          } else {            
            logger.error(MessageFormat.format(ImportErrors.OUTOFMEM_ERROR1.toDefMsg(),
                                              getOptions().getResults().getSuccessCount(getTargetForm().getName()),
                                              getTargetForm().getName()));
          }
          throw e;
        }
      }
    };
    // The listener is attached only when a parser already exists; otherwise getParser attaches a
    // fresh one when it creates the parser.
    if (parser != null) {
      parser.addListener(listener);
    }
  }
  
  /**
   * Ends the open bulk transaction with the given action and returns the server's per-entry
   * results. Returns null when no transaction is open.
   */
  protected List<BulkEntryReturn> handleEndTransaction(int action) throws ARException{
    ARLogger logger = ThreadLocalStorage.getLogger();
    List<BulkEntryReturn>  statusInfo = null;
    if(inTransaction){
      // Cleared before the server call, so even if endBulkEntryTransaction throws, no later call
      // tries to end the same transaction again.
      inTransaction = false;
      if(logger.isTraceEnabled()){
        logger.trace(ImportErrors.END_BULK_TRANSACTION.toDefMsg());
      }
      statusInfo = options.getContext().endBulkEntryTransaction(action);
    }
    return statusInfo;
  }
  
  /**
   * Opens a server-side bulk transaction only when the transaction size exceeds 1. With a size of
   * 1 or less it does nothing and inTransaction stays false.
   */
  protected void handleStartTransaction() throws ARImportException {
    ARLogger logger = ThreadLocalStorage.getLogger();
    try{
      if(options.getDataOptions().getTransactionSize() > 1){
        
        // Restarts the per-transaction counter for the new batch.
        transactionCount = 0;
        if(logger.isTraceEnabled()){
          logger.trace(ImportErrors.START_BULK_TRANSACTION.toDefMsg());
        }
        options.getContext().beginBulkEntryTransaction();
        inTransaction = true;
      }
    }catch(ARException e){
      logger.warn(MessageFormat.format(ImportErrors.ERROR_IN_BULK_TRANSACTION.toDefMsg(),"beginBulkEntryTransaction"));
      // Wrapping the failure as ARImportException lets bulkImportEntry tell a failed start apart
      // from a failed write and fall back to single writes.
      throw new ARImportException(ImportErrors.ERROR_IN_BULK_TRANSACTION.toDefMsg(),e);
    }
  }
  
  /**
   * Hook for column titles; does nothing here.
   */
  protected void handleTitlesEvent(List<String> name) throws ARException, ARImportException {
    
  }
  
  /**
   * Commits an open transaction with action 1 and returns its per-entry results. Returns null when
   * none is open, which checkLogStatus counts as a single success.
   */
  protected List<BulkEntryReturn> handleEndEvent() throws ARException{
    List<BulkEntryReturn>  statusInfo=null;
    if(inTransaction){
      statusInfo = handleEndTransaction(1);
    }
    return statusInfo;
  }

  /**
   * After an abort, no entry is built and lines are copied to the log only when the parser asks
   * for it. Otherwise entries are built only while processDataSet is true.
   */
  protected void handleDataEvent(List<String> tokens, String line) throws ARImportException, ARException {
    if( getParser().isAbort() ) {
      if( getParser().isCopyToLog() ) {
        Util.logEntry(line);
      }
    }
    else if (isProcessDataSet()) {
      createEntry(tokens, line);
    }
  }
  
  /**
   * Hook for a form switch; does nothing here, so subclasses must set the target and source forms.
   */
  protected void handleNewFormEvent(FormInformation formInfo) throws ARImportException, ARException {
    
  }

  public ImportOptions getOptions() {
    return options;
  }

  public void setOptions( ImportOptions options ) {
    this.options = options;
  }

  public abstract void startImport() throws ARImportException, IOException, ARException;

  /**
   * Writes one entry with mergeEntry, taking one of three paths: a server-side qualified merge, a
   * client-side search for duplicates on the configured fields, or a plain merge. Every successful
   * merge stores the returned id in lastId and passes it to the entry factory.
   */
  protected void importEntry( FormInformation targetForm, Entry entry ) throws ARException {
    ARLogger logger = ThreadLocalStorage.getLogger();
    if (dataOptions.getDuplicateFields() != null && dataOptions.getDuplicateFields().size() > 0) {
      // Null when none of the duplicate fields has a value in this entry, which sends the entry
      // down the plain-merge branch below.
      QualifierInfo qualInfo = buildDuplicateQualifier(entry, dataOptions.getDuplicateFields());
      // With a server that accepts a qualifier and first-match handling, the duplicate match is
      // left to the server in a single call.
      if(isCompatibleServer() && dataOptions.getMultiMatch().equals(DataOptions.MultiMatch.USEFIRST)){
        importEntry(targetForm,entry,qualInfo);
      }
      else{
        if (qualInfo != null) {
        List<EntryListFieldInfo> entryListFieldInfo = new ArrayList<EntryListFieldInfo>(1);
        // Only field 1 is requested for each match, since only the matching entry ids are used.
        entryListFieldInfo.add(new EntryListFieldInfo(1));
        int maxRetrieve = 0;
        
        // First-match handling asks for at most one match; other modes pass 0 as the limit.
        if (dataOptions.getMultiMatch() == DataOptions.MultiMatch.USEFIRST) {
          maxRetrieve = 1;
        }
        
        // A failing search fails the record, so the entry is not written as if there were no match.
        List<EntryListInfo> duplicates = context.getListEntry(targetForm.getName(), qualInfo, 0, maxRetrieve, null, entryListFieldInfo, false, null);
        
        if (duplicates != null && !duplicates.isEmpty()) {
          // In skip mode a found duplicate is counted as a skip and nothing is written.
          if (dataOptions.getMultiMatch() == DataOptions.MultiMatch.SKIP) {
            logger.info( MessageFormat.format( ImportErrors.DUPLICATE_RECORDES_FOUND.toDefMsg(), getOptions().getResults().getCurrentRecordNumber( getTargetForm().getName() ) ) );
            getOptions().getResults().incrementSkipCount(getTargetForm().getName(),false);
           
          } else {
            // Merge into each matching entry
            
            for (EntryListInfo info : duplicates) {
              // Each match receives the same entry under its own id. With three matches three
              // merges run, and lastId ends as the id from the last one.
              entry.setEntryId(info.getEntryID());
              lastId = context.mergeEntry(targetForm.getName(), entry, mergeOption);
              if (getEntryFactory() != null) {
                getEntryFactory().setLastId(lastId);
              }
              if (logger.isTraceEnabled()) {
                logger.trace(MessageFormat.format(ImportErrors.ENTRY_CREATED.toDefMsg(), lastId));
              }
            }
          }
        } else {
          // Field 1 is dropped when new ids are requested or the supplied id is empty, so the
          // server assigns one.
          if (dataOptions.getDuplicateIdHandling() == DataOptions.DuplicateHandling.GEN_NEW_ID || (entry.containsKey(Integer.valueOf(1)) && entry.get(Integer.valueOf(1)).getValue() == null)) {
            entry.remove(1);
            
          } else {
            // When the entry keeps its own id, this one write uses option 2 plus the data-option
            // flags instead of the configured base option.
            mergeOption = calculateMergeOption(2);
          }
          // The one-off option is copied and the field is restored before the server call, so a
          // failing merge still leaves the base option in place for later entries.
          int cloneOfMergeOption = mergeOption;
          mergeOption = calculateMergeOption(dataOptions.getDuplicateIdHandling().getMergeOption());
          lastId = context.mergeEntry(targetForm.getName(), entry, cloneOfMergeOption);
          if (getEntryFactory() != null) {
            getEntryFactory().setLastId(lastId);
          }
          
          if (logger.isTraceEnabled()) {
            logger.trace(MessageFormat.format(ImportErrors.ENTRY_CREATED.toDefMsg(), lastId));
          }
        }
      } else {
        // Reached when duplicate fields are configured but none of them has a value in this entry.
        if (dataOptions.getDuplicateIdHandling() == DataOptions.DuplicateHandling.GEN_NEW_ID || (entry.containsKey(Integer.valueOf(1)) && entry.get(Integer.valueOf(1)).getValue() == null)) {
          entry.remove(1);
        }
        
        lastId = context.mergeEntry(targetForm.getName(), entry, mergeOption);
        if (getEntryFactory() != null) {
          getEntryFactory().setLastId(lastId);
        }
        
        if (logger.isTraceEnabled()) {
          logger.trace(MessageFormat.format(ImportErrors.ENTRY_CREATED.toDefMsg(), lastId));
        }
      }
    } 
    } else {
      // With no duplicate fields configured, this is a plain merge with the base option after
      // dropping field 1 under the same rule as above.
      if (dataOptions.getDuplicateIdHandling() == DataOptions.DuplicateHandling.GEN_NEW_ID || (entry.containsKey(Integer.valueOf(1)) && entry.get(Integer.valueOf(1)).getValue() == null)) {
        entry.remove(1);
      }
      
      lastId = context.mergeEntry(targetForm.getName(), entry, mergeOption);
      if (getEntryFactory() != null) {
        getEntryFactory().setLastId(lastId);
      }
      
      if (logger.isTraceEnabled()) {
        logger.trace(MessageFormat.format(ImportErrors.ENTRY_CREATED.toDefMsg(), lastId));
      }
    }
  }
  
  /**
   * Sends the qualifier with the merge so the server finds the match itself, passing 1 as the
   * final argument. Field 1 is dropped first only when its value is null.
   */
  protected void importEntry( FormInformation targetForm, Entry entry, QualifierInfo qualInfo ) throws ARException {
    ARLogger logger = ThreadLocalStorage.getLogger();
    try {
      if (entry.containsKey(Integer.valueOf(1)) && entry.get(Integer.valueOf(1)).getValue() == null) {
        entry.remove(1);
      }

      lastId = context.mergeEntry(targetForm.getName(), entry, mergeOption, qualInfo, 1);
      if (getEntryFactory() != null) {
        getEntryFactory().setLastId(lastId);
      }

      if (logger.isTraceEnabled()) {
        logger.trace(MessageFormat.format(ImportErrors.ENTRY_CREATED.toDefMsg(), lastId));
      }
    } catch (ARException e) {
      StatusInfo[] arStatus = e.getLastStatus().toArray(new StatusInfo[0]);
      // Only the first status number is checked; any number other than 288 is rethrown unchanged.
      long thisMsgNum = arStatus[0].getMessageNum();
      if (288 != thisMsgNum) {
        throw e;
      }

      // The server does not support a merge with a qualifier, so that path is passed over for the regular merge.
      setCompatibleServer( false );
      // The flag is now false, so the two-argument importEntry takes the client-side search path
      // and cannot call back here. The flag stays false for every later entry.
      importEntry(targetForm, entry);
    }
  }
  
  /**
   * Adds option bits to the given base: 0x800 when pattern checks are disabled, 0x400 when
   * required checks are disabled, and 0x1000 and 0x2000 for suppressed filters and associations.
   * The last two apply only to an administrator. For example, base 2 with both checks disabled
   * gives 0xC02.
   */
  private int calculateMergeOption( int initialValue) {
    ARLogger logger = ThreadLocalStorage.getLogger();
    int mergeOption = initialValue;

    if (options.getDataOptions().isDisablePattern()) {
      mergeOption |= 0x800;
    }

    if (options.getDataOptions().isDisableRequired()) {
      mergeOption |= 0x400;
    }
    
    if( options.getDataOptions().isSuppressFilters() ) {
      try {
        // The suppression bits need the server to confirm the user is an administrator. If that
        // check throws, the error is logged and the bit stays off instead of failing the import.
        if( getOptions().getContext() != null &&
            getOptions().getContext().isAdministrator() ) {
          mergeOption |= 0x1000;
        }
      }
      catch( ARException e ) {
        logger.error( ImportErrors.USER_NOT_DETERMINED.toDefMsg(), e );
      }
    }
    
    if( options.getDataOptions().isSuppressAssociations() ) {
      try {
        if( getOptions().getContext() != null &&
            getOptions().getContext().isAdministrator() ) {
          mergeOption |= 0x2000;
        }
      }
      catch( ARException e ) {
        logger.error( ImportErrors.USER_NOT_DETERMINED.toDefMsg(), e );
      }
      
    }
    return mergeOption;
  }

  /**
   * Builds a qualifier that ANDs an equality check for each duplicate field present in the entry.
   */
  private QualifierInfo buildDuplicateQualifier( Entry entry, List<Integer> duplicateFields ) {
    QualifierInfo result = null;
    
    // Duplicate field ids with no value in the entry are left out of the qualifier.
    if (duplicateFields != null && duplicateFields.size() > 0) {
      
      List<QualifierInfo> qualList = new ArrayList<QualifierInfo>(duplicateFields.size());
      
      for (Integer integer : duplicateFields) {
        Value value = entry.get(integer);
        
        if (value != null) {
          RelationalOperationInfo relOp = new RelationalOperationInfo();
          relOp.setOperation(1);
          relOp.setLeftOperand(new ArithmeticOrRelationalOperand(integer.intValue()));
          relOp.setRightOperand(new ArithmeticOrRelationalOperand(value)); 
          QualifierInfo qualInfo = new QualifierInfo(relOp);
          qualList.add(qualInfo);
        }
      }
      
      if (!qualList.isEmpty()) {
        
        int size = qualList.size();

        // A single condition is returned as it is, without a combining node.
        if (size == 1) {
          return qualList.get(0);
        }

        // Builds a left-nested chain with operation 1 at each node. For conditions q0, q1 and q2,
        // the loop sets q1 as the right side, wraps the result in a new node, then sets q2, giving
        // ((q0, q1), q2).
        result = new QualifierInfo(1, qualList.get(0), null);
        if (size == 2) {
          result.setRightOperand(qualList.get(1));
        } else {
          for (int qualLoop = 1; qualLoop < size; qualLoop++) {
            if ((qualLoop + 1) < size) {
              result.setRightOperand(qualList.get(qualLoop));
              result = new QualifierInfo(1,  result, null);
            } else {
              result.setRightOperand(qualList.get(qualLoop));
            }
          }
        }

      }
    }
    
    return result;
  }
  
  /**
   * Hook for checking core fields; does nothing here.
   */
  protected void verifyCoreFields(FormInformation targetForm, Entry entry) {
    
  }

  public EntryFactory getEntryFactory() {
    return entryFactory;
  }

  public void setEntryFactory( EntryFactory entryFactory ) {
    this.entryFactory = entryFactory;
  }

  /**
   * Builds one entry from the parsed tokens and buffers it with its tokens and line. Any Throwable
   * raised while building goes to handleException with no backup entry, so fallback retries never
   * run for build failures.
   */
  protected void createEntry( List<String> tokens, String line ) throws ARImportException, ARException, NullPointerException {
    
    if (getEntryFactory() == null) {
      // Created once from the parser and from the forms current at the first data line; later form
      // changes reach the factory only through setEntryFactory.
      setEntryFactory(new EntryFactory( getParser(), options, getSourceForm(), getTargetForm() ));
    }
    Entry entry = null;
    try {
      entry = getEntryFactory().createEntry(tokens, line);
      if(entry != null){
        // Keyed by the target form's current record count. The token and line lists are appended
        // in the same step, so all three stay aligned by position.
        entryList.put(options.getResults().getRecordCount(getTargetForm().getName()), entry);
        tokenList.add(tokens);
        lineList.add(line);
      }
    }catch (Throwable e) {
      handleException(e, tokens, line, null);
    }
  }
  
  /**
   * Retries a failed record after filling the failing fields from their fallback mappings, then
   * records the outcome. On a new failure it recurses while the first failing field still has an
   * unused fallback.
   */
  protected void doFallback( List<String> tokens, ArrayList<Integer> fieldids, Entry backupEntry, ArrayList<Integer> fallbackIDs, String line ) throws ARException, ARImportException, NullPointerException{
    ARLogger logger = ThreadLocalStorage.getLogger();
    // Mappings are looked up by source and target form names, then by the data-holder name and
    // target. A missing mapping ends with NullPointerException.
    MappingOptions maps = options.getMappingOptions( sourceForm.getName(), targetForm.getName() );
    if( maps == null ) {
      maps = options.getMappingOptions( DATA_FILE_FORM, targetForm.getName() );
    }
    if( maps == null ) {
      throw new NullPointerException(ImportErrors.MAP_INFO_NULL.toDefMsg());
    }
    for (int i = 0; i < fieldids.size(); i++) {
      if( isFallback( fieldids.get( i ), fallbackIDs ) ) {
        // The argument is an Integer, so the id is removed by value, not by position. Each
        // fallback is therefore applied at most once, which bounds the recursion by the number of
        // fallback mappings.
        fallbackIDs.remove( fieldids.get( i ) );
        getEntryFactory().applyFallbackMappings(maps, sourceForm, targetForm, tokens, fieldids.get( i ) );
        Mapping mapping = maps.getFallbacks().get( fieldids.get( i ) );
        if( mapping == null ) {
          throw new NullPointerException(ImportErrors.NO_MAPPING_FOUND.toDefMsg() + fieldids.get( i ) );
        }
        FieldInformation targetFieldInfo = targetForm.getFields().get(fieldids.get( i ) );
        if( targetFieldInfo == null ) {
          throw new NullPointerException("Field id " + fieldids.get( i ) + "does not exist on schema: " + targetForm.getName() );
        }
        Converter converter = new Converter( options );
        if (targetFieldInfo.getDataType() != null) {
          // The value depends on the mapping type: the constant as given, the compound value
          // converted to the field's type, the converter's keyword value, or otherwise the token
          // at the mapping's index.
          if (mapping.getType() == Mapping.Type.CONSTANT) {
            
            if (logger.isTraceEnabled()) {
              logger.trace( MessageFormat.format( ImportErrors.SET_VALUE_FOR_CONSTANT.toDefMsg(), targetFieldInfo.getFieldId(), mapping ) );
            }
            backupEntry.put(Integer.valueOf(targetFieldInfo.getFieldId()), new Value(mapping.getConstant()));
          }  else if (mapping.getType() == Mapping.Type.COMPOUND) {
        	  Value value = converter.convertToARValue(targetFieldInfo, mapping.getCompoundValue());
        	  if (logger.isTraceEnabled()) {
                 logger.trace( MessageFormat.format( ImportErrors.APPLY_FALLBACK.toDefMsg(), targetFieldInfo.getFieldId(), value, mapping ) );
              }
              backupEntry.put(Integer.valueOf(targetFieldInfo.getFieldId()), value);
          }else if( mapping.getType() == Mapping.Type.KEYWORD ) {
            Value value = converter.getKeywordValue(targetFieldInfo, mapping);
            backupEntry.put(Integer.valueOf(targetFieldInfo.getFieldId()), value);
            if (logger.isTraceEnabled()) {
              logger.trace( MessageFormat.format( ImportErrors.APPLY_FALLBACK.toDefMsg(), targetFieldInfo.getFieldId(), value, mapping ) );
            }
          } else {
            int index = mapping.getTokenIndex();
            // An index outside the token list leaves the field as it was, so index 5 with 4 tokens
            // writes nothing.
            if (index > -1 && index  <= tokens.size() - 1) {
              String token = tokens.get(index);
              Value value = converter.convertToARValue(targetFieldInfo, token);
              backupEntry.put(Integer.valueOf(targetFieldInfo.getFieldId()), value);
              if (logger.isTraceEnabled()) {
                logger.trace( MessageFormat.format( ImportErrors.APPLY_FALLBACK.toDefMsg(), targetFieldInfo.getFieldId(), value, mapping ) );
              }
            }
          }
        }
      }
    }
    try {
      importEntry(targetForm, backupEntry);
      List<StatusInfo> lastStatus = getOptions().getContext().getLastStatus();
      if (lastStatus != null && lastStatus.size() > 0) {
        // A first status of message type 1 adds a warning record, but the record still counts as
        // one success.
        if (lastStatus.get(0).getMessageType() == 1) {
          if( getSourceForm() == null || getTargetForm() == null ) {
            throw new ARImportException(ImportErrors.FORMS_NOT_FOUND.toDefMsg());
          }
          getOptions().getResults().addWarning( getTargetForm().getName(),
            new RecordResult( getSourceForm().getName(), getTargetForm().getName(),
                              RecordResult.Status.WARN,
                              getOptions().getResults().getCurrentRecordNumber( getTargetForm().getName() ),
                              getOptions().getContext().getLastStatus().get(0).toString(),
                              null ) );
          logger.warn( MessageFormat.format( ImportErrors.IMPORT_WITH_WARNING.toDefMsg(), getOptions().getResults().getCurrentRecordNumber( getTargetForm().getName() ), getOptions().getContext().getLastStatus().get(0).toString() ) );
          getOptions().getResults().incrementSuccessCount(getTargetForm().getName());
        }
        else {
          getOptions().getResults().incrementSuccessCount(getTargetForm().getName());
        }
       
      }
      else {
        getOptions().getResults().incrementSuccessCount(getTargetForm().getName());
       
      }
    }
    catch( ARException are ) {
      // The old ids are replaced by the ones named in the new error, so the next fallback round
      // works on the fields that failed this time.
      fieldids.clear();
      StatusInfo[] arStatus = are.getLastStatus().toArray(new StatusInfo[0]);
      for (int j = 0; j < arStatus.length; j++) {
        long thisMsgNum = arStatus[j].getMessageNum();
        String str = arStatus[j].getAppendedText();
        // Each space-separated piece of the appended text that parses as an integer becomes a
        // field id, so "x 12 34" yields 12 and 34.
        if (str != null) {
          String[] parts = str.split(" ");
          for (int k = 0; k < parts.length; k++) {
            try {
              fieldids.add(Integer.parseInt(parts[k]));
            } catch (Exception e) {}
          }
        }
        // Status 380 on any item logs the record and stops, with no error record and no further
        // fallback.
        if (380 == thisMsgNum) {
          logger.info(MessageFormat.format(ImportErrors.AR_ERROR_FILTER_REF_NO_MATCH_ERROR.toDefMsg(),
            getOptions().getResults().getCurrentRecordNumber( getTargetForm().getName() ), are.getMessage(), System.getProperty("line.separator"), line));
          return;
        }
      }
      // Only the first failing field decides whether another fallback round runs; otherwise, or
      // when the error names no field, an error record with the line is added.
      if( !fieldids.isEmpty() && isFallback( fieldids.get( 0 ), fallbackIDs ) ) {
        doFallback( tokens, fieldids, backupEntry, fallbackIDs, line );
      }
      else {
        getOptions().getResults().addError( getTargetForm().getName(),
          new RecordResult( getSourceForm().getName(), getTargetForm().getName(),
            RecordResult.Status.ERROR,
            getOptions().getResults().getCurrentRecordNumber( getTargetForm().getName() ),
            are.getMessage(),
            line ) );
      }
    }
  }

  protected String getCurrentSource() {
    return currentSource;
  }

  protected void setCurrentSource( String currentSource ) {
    this.currentSource = currentSource;
  }
  
  /**
   * Defaults to the options' first file form when no source has been set.
   */
  protected FormInformation getSourceForm() {
    if (sourceForm == null) {
      sourceForm = options.getFirstFileForm();
    }
    return sourceForm;
  }
  
  protected void setSourceForm( FormInformation sourceForm ) {
    this.sourceForm = sourceForm;
  }
  
  protected FormInformation getTargetForm() throws ARException {
    return targetForm;
  }
  
  protected void setTargetForm( FormInformation targetForm ) {
    this.targetForm = targetForm;
  }

  /**
   * Creates the parser on first use and attaches a fresh listener to it.
   */
  public IParser getParser() throws ARImportException {
    if (parser == null) {
      parser = createParser();
      createListener();
    }
    return parser;
  }

  protected boolean isProcessDataSet() {
    return processDataSet;
  }

  protected void setProcessDataSet( boolean processDataSet ) {
    this.processDataSet = processDataSet;
  }
  
  /**
   * Compares with equals, so Integer ids match by value rather than by identity.
   */
  protected boolean isFallback( Integer efieldID, ArrayList<Integer> fallbackIDs ) {
    for( int i = 0; i < fallbackIDs.size(); i++ ) {
      if( fallbackIDs.get(i).equals( efieldID ) ) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Classifies a failure, records it, then applies the bad-record mode: fallback, stop, skip or
   * ask the user. backupEntry is the buffered entry when called from importEntries and null when
   * called from createEntry.
   */
  protected void handleException( Throwable e, List<String> tokens, String line, Entry backupEntry ) throws ARException, ARImportException {
    ARLogger logger = ThreadLocalStorage.getLogger();
    boolean isError338 = false;
    ArrayList<Integer> fieldids = new ArrayList<Integer>();
    
    boolean isSkipError = false;
    if (e instanceof ARException) {
      // isError338 is set only when duplicates are errors, skipping duplicates is enabled and some
      // status carries 338. It selects the skip-mode log text below.
      if (getOptions().getDataOptions().getDuplicateIdHandling() == DataOptions.DuplicateHandling.DUP_ERROR) {
        if(getOptions().getDataOptions().isSkipDuplicate())
        {
          ARException exc = (ARException) e;
          for (StatusInfo status : exc.getLastStatus()) {
            if(status.getMessageNum() == 338)
            {
              isError338 = true;
              break;
            }
          }
        }
      }
      ARException eAR = (ARException) e;
      StatusInfo[] arStatus = eAR.getLastStatus().toArray(new StatusInfo[0]);
      for (int j = 0; j < arStatus.length; j++) {
        long thisMsgNum = arStatus[j].getMessageNum();
        String str = arStatus[j].getAppendedText();
        // Field ids are collected from the appended text of every status, as in doFallback, and
        // become the failing fields for a fallback round.
        if( str != null ) {
          String[] parts = str.split(" ");
          for( int k = 0; k < parts.length; k++ ) {
            try {
              fieldids.add(Integer.parseInt(parts[k]));
            }
            catch( NumberFormatException e1 ) {
              // do nothing
            }
          }
        }
        // Status 380 logs the record and returns at once, so no error record is added and the
        // bad-record mode is not applied.
        if (380 == thisMsgNum) {
          logger.error(MessageFormat.format(ImportErrors.AR_ERROR_FILTER_REF_NO_MATCH_ERROR.toDefMsg(),
            getOptions().getResults().getCurrentRecordNumber( getTargetForm().getName() ), e.getMessage(), System.getProperty("line.separator"), line));
          return;
        }
        // Each status carrying 338 counts one skip and marks the record as skipped rather than
        // failed.
        if( 338 == thisMsgNum ) {
          isSkipError = true;
          getOptions().getResults().incrementSkipCount(getTargetForm().getName(), true);
        }
      }
      // An error record is added for server failures unless the record was skipped or fallback
      // mode will retry it.
      if( !isSkipError && (options.getDataOptions().getBadRecordHandling() != DataOptions.BadRecords.FALLBACK || backupEntry == null)) {
        getOptions().getResults().addError( getTargetForm().getName(),
          new RecordResult(
            getSourceForm().getName(),
            getTargetForm().getName(),
            RecordResult.Status.ERROR,
            getOptions().getResults().getCurrentRecordNumber( getTargetForm().getName() ),
            e.getMessage(),
            line ) );
      }
    }
    else {
      // Failures other than ARException are always recorded and logged with their stack trace, and
      // they still pass through the bad-record mode below.
      getOptions().getResults().addError( getTargetForm().getName(),
        new RecordResult(
          getSourceForm().getName(),
          getTargetForm().getName(),
          RecordResult.Status.ERROR,
          getOptions().getResults().getCurrentRecordNumber( getTargetForm().getName() ),
          e.getMessage(),
          line ) );
      logger.error(ImportErrors.EXCEPTION_ENCOUNTERED.toDefMsg(), e);
    }
    // Fallback needs the buffered entry, so it runs only for failures raised while writing, not
    // while building entries.
    if (options.getDataOptions().getBadRecordHandling() == DataOptions.BadRecords.FALLBACK && backupEntry != null) {
      try {
        // Get the fallback Ids from the mapping option for the fall back
        MappingOptions maps = options.getMappingOptions( sourceForm.getName(), targetForm.getName() );
        if (maps == null) {
          maps = options.getMappingOptions( DATA_FILE_FORM, targetForm.getName() );
        }
        if( maps == null ) {
          throw new NullPointerException(ImportErrors.MAP_INFO_NULL.toDefMsg());
        }
        // Every mapped fallback field id is a candidate, and doFallback removes each one as it is
        // used.
        Object[] fallbackIDObjects = maps.getFallbacks().keySet().toArray();
        ArrayList<Integer> fallbackIDs = new ArrayList<Integer>();
        for (int i = 0; i < fallbackIDObjects.length; i++) {
          fallbackIDs.add((Integer) fallbackIDObjects[i]);
        }
        doFallback( tokens, fieldids, backupEntry, fallbackIDs, line );
      } catch (Exception e1) {
        // Any failure in the fallback round is printed and recorded as the record's error, and the
        // import continues with the next record.
        e1.printStackTrace();
        getOptions().getResults().addError( getTargetForm().getName(),
          new RecordResult(
            getSourceForm().getName(),
            getTargetForm().getName(),
            RecordResult.Status.ERROR,
            getOptions().getResults().getCurrentRecordNumber( getTargetForm().getName() ),
            e1.getMessage(),
            line ) );
      }
    }
    else if (options.getDataOptions().getBadRecordHandling() == DataOptions.BadRecords.STOP) {
      
      
      // Stop mode logs at info level for a skip and at error level otherwise, then throws. The
      // exception ends the flush and reaches the handler in call.
      if( isSkipError ) {
        logger.info( MessageFormat.format(ImportErrors.IMPORT_ERROR.toDefMsg(), 
                                          getOptions().getResults().getCurrentRecordNumber( getTargetForm().getName()),
                                          e.getMessage(),
                                          System.getProperty("line.separator"),
                                          line));
        logger.info( ImportErrors.STOP_ON_FIRST_FAILURE.toDefMsg() );
      }
      else {
        logger.error( MessageFormat.format(ImportErrors.IMPORT_ERROR.toDefMsg(), 
                                          getOptions().getResults().getCurrentRecordNumber( getTargetForm().getName()),
                                          e.getMessage(),
                                          System.getProperty("line.separator"),
                                          line));
        logger.error( ImportErrors.STOP_ON_FIRST_FAILURE.toDefMsg() );
      }
      throw new ARImportException(e);
    }
    else if (options.getDataOptions().getBadRecordHandling() == DataOptions.BadRecords.SKIP) {
      // Skip mode only logs. The three branches differ in their messages, and the duplicate-skip
      // branch leaves out the line text.
      if( isError338 ) {
        logger.info( MessageFormat.format(ImportErrors.SKIP_ERROR.toDefMsg(), 
                                            getOptions().getResults().getCurrentRecordNumber( getTargetForm().getName() ) ,getTargetForm().getName()) );
      }
      else if( isSkipError ) {
        logger.info( ImportErrors.SKIP_RECORD.toDefMsg() );
        logger.info(MessageFormat.format(ImportErrors.IMPORT_ERROR.toDefMsg(), 
                                        getOptions().getResults().getCurrentRecordNumber( getTargetForm().getName() ),
                                        e.getMessage(),
                                        System.getProperty("line.separator"),
                                        line));
        
      }
      else{
        if(getOptions().getDataOptions().getDuplicateIdHandling() == DataOptions.DuplicateHandling.DUP_ERROR && getOptions().getDataOptions().isSkipDuplicate()){
          logger.info( ImportErrors.SKIP_RECORD.toDefMsg() );
          logger.info(MessageFormat.format(ImportErrors.IMPORT_ERROR.toDefMsg(), 
                                          getOptions().getResults().getCurrentRecordNumber( getTargetForm().getName() ),
                                          e.getMessage(),
                                          System.getProperty("line.separator"),
                                          ""));
        }
        else{        
          logger.info( ImportErrors.SKIP_RECORD.toDefMsg() );
          logger.info(MessageFormat.format(ImportErrors.IMPORT_ERROR.toDefMsg(), 
                                          getOptions().getResults().getCurrentRecordNumber( getTargetForm().getName() ),
                                          e.getMessage(),
                                          System.getProperty("line.separator"),
                                          line));
        }
      }
    }
    else if (options.getDataOptions().getBadRecordHandling() == DataOptions.BadRecords.ALERTUSER) {
      // With no alert listener configured, no action is taken beyond the recording above.
      if (options.getUserAlertListener() != null) {
        // The listener's answer picks the action: 0 stops, 2 stops and copies later lines to the
        // log, and any other value skips this record.
        int userChoice = options.getUserAlertListener().handleUserAlert(getOptions().getResults().getCurrentRecordNumber( getTargetForm().getName() ), line, e.getMessage());
        
        String message = null;
        switch (userChoice) {
          case 0: // stop
            if( isSkipError ) {
              logger.info( MessageFormat.format(ImportErrors.IMPORT_ERROR.toDefMsg(), 
                                                getOptions().getResults().getCurrentRecordNumber( getTargetForm().getName() ),
                                                e.getMessage(),
                                                System.getProperty("line.separator"),
                                                line));
              logger.info( ImportErrors.STOP_ON_FIRST_FAILURE_BY_USER.toDefMsg() );
            }
            else {
              logger.error( MessageFormat.format(ImportErrors.IMPORT_ERROR.toDefMsg(), 
                                              getOptions().getResults().getCurrentRecordNumber( getTargetForm().getName() ),
                                              e.getMessage(),
                                              System.getProperty("line.separator"),
                                              line));
              logger.error( ImportErrors.STOP_ON_FIRST_FAILURE_BY_USER.toDefMsg() );
            }
            // Setting the parser's abort flag makes later data lines and unwritten buffered lines
            // bypass import, and the open bulk transaction is ended with action 2.
            getParser().setAbort( true );
            handleEndTransaction( 2 );
            break;
          // The default label sits before case 2, but it only catches values other than 0 and 2,
          // since a switch matches case labels first.
          default: // skip the record and continue
            message = MessageFormat.format(ImportErrors.IMPORT_ERROR.toDefMsg(), 
                                            getOptions().getResults().getCurrentRecordNumber( getTargetForm().getName() ),
                                            e.getMessage(),
                                            System.getProperty("line.separator"),
                                            line);
            if( isSkipError ) {
              logger.info( ImportErrors.SKIP_RECORD_INSTRUCTED_BY_USER.toDefMsg() );
              logger.info( message );
            }
            else {
              logger.error( ImportErrors.SKIP_RECORD_INSTRUCTED_BY_USER.toDefMsg() );
              logger.error( message );
            }
            break;

          case 2: // copy the rest to the log file and stop
            if( isSkipError ) {
              logger.info( MessageFormat.format(ImportErrors.IMPORT_ERROR.toDefMsg(), 
                                                getOptions().getResults().getCurrentRecordNumber( getTargetForm().getName() ),
                                                e.getMessage(),
                                                System.getProperty("line.separator"),
                                                line));
              logger.info( ImportErrors.STOP_ON_FIRST_FAILURE_BY_USER_COPY_REST.toDefMsg() );
            }
            else {
              logger.error( MessageFormat.format(ImportErrors.IMPORT_ERROR.toDefMsg(), 
                                              getOptions().getResults().getCurrentRecordNumber( getTargetForm().getName() ),
                                              e.getMessage(),
                                              System.getProperty("line.separator"),
                                              line));
              logger.error( ImportErrors.STOP_ON_FIRST_FAILURE_BY_USER_COPY_REST.toDefMsg() );
            }
            getParser().setAbort( true );
            // With copy-to-log on, handleDataEvent and importEntries write each remaining line to
            // the log through Util.logEntry.
            getParser().setCopyToLog( true );
            handleEndTransaction( 2 );
            break;
        }
      }
    }
  }
  
  /**
   * Writes the buffered entries one at a time, taking them from the front of the lists. Callers
   * here pass the tokenList and lineList fields, so this also empties those buffers.
   */
  protected void importEntries(LinkedList<List<String>> tokenList, LinkedList<String> lineList) throws ARException, ARImportException {
    ARLogger logger = ThreadLocalStorage.getLogger();
    // The count is taken before the loop because entries are removed from the map as they are
    // handled.
    int size = entryList.size();
    Entry entry = null;
    List<String> tokens = null;
    String line = null;
    Iterator<Integer> rowItr= entryList.keySet().iterator();
    int recordNumber = -1;
    for (int i = 0; i < size; i++) {
      try {
        // The line is taken before the abort check, so lines after an abort are still consumed and
        // can be copied to the log.
        line = lineList.removeFirst();
        if( getParser().isAbort() ) {
          if( getParser().isCopyToLog() ) {
            Util.logEntry(line);
          }
          // The line's entry and tokens are dropped with it, so no later flush finds them.
          rowItr.next();
          rowItr.remove();
          tokenList.removeFirst();
          continue;
        }
        
        
        recordNumber = rowItr.next();
        entry = entryList.get(recordNumber);
        tokens = tokenList.removeFirst();
        
        // remove already processed entries from entrylist
        rowItr.remove();

        // The current record number is set to the buffered key, so warnings and errors for key 42
        // report record 42.
        if (getTargetForm() != null ) {
          getOptions().getResults().incrementRecordCount(getTargetForm().getName());
          getOptions().getResults().setCurrentRecordNumber(getTargetForm().getName(), recordNumber);
        }
        
        importEntry(getTargetForm(), entry);
        
        transactionCount++;
        List<StatusInfo> lastStatus = getOptions().getContext().getLastStatus();
        if (lastStatus != null && lastStatus.size() > 0) {
          if (lastStatus.get(0).getMessageType() == 1) {
            
            if( getSourceForm() == null || getTargetForm() == null ) {
              throw new ARImportException(ImportErrors.FORMS_NOT_FOUND.toDefMsg());
            }
            getOptions().getResults().addWarning( getTargetForm().getName(),
              new RecordResult( getSourceForm().getName(), getTargetForm().getName(),
                                RecordResult.Status.WARN,
                                getOptions().getResults().getCurrentRecordNumber( getTargetForm().getName() ),
                                getOptions().getContext().getLastStatus().get(0).toString(),
                                null ) );
            logger.warn( MessageFormat.format( ImportErrors.IMPORT_WITH_WARNING.toDefMsg(), getOptions().getResults().getCurrentRecordNumber( getTargetForm().getName() ), getOptions().getContext().getLastStatus().get(0).toString() ) );
            getOptions().getResults().incrementSuccessCount(getTargetForm().getName());
          }
          else {
            getOptions().getResults().incrementSuccessCount(getTargetForm().getName());
           
          }
         
        }
        else {
          getOptions().getResults().incrementSuccessCount(getTargetForm().getName());
         
        }
      } catch (Exception e) {
        
        // A failure after the entry and tokens are known goes through handleException with the
        // entry as the fallback source. A failure before that point is wrapped and thrown.
        if (tokens != null && entry != null) {
          handleException(e, tokens, line, entry);
        } else {
          throw new ARImportException(e);
        }
      } finally {
        // The current record number goes back to -1 after each record, whether it succeeded or
        // not.
        if (getTargetForm() != null ) {
          getOptions().getResults().setCurrentRecordNumber(getTargetForm().getName(), -1);
        }
      }
    }
  }
  
/**
 * Writes the buffered entries inside one bulk transaction and counts the server's per-entry
 * results. On a bulk failure it replays the part the server reported, then writes the rest one by
 * one.
 */
protected void bulkImportEntry( LinkedList<List<String>> tokenList, LinkedList<String> lineList ) throws ARException, ARImportException{
    
    ARLogger logger = ThreadLocalStorage.getLogger();

    List<BulkEntryReturn> statusInfo = null;
    int size = entryList.size();
    int recordNumber = -1;

    Entry entry = null;

    try {
      // Opens the transaction that handleEndEvent commits below. A failure to open it arrives as
      // ARImportException and is handled at the bottom.
      handleStartTransaction();
      Iterator<Integer> rowItr= entryList.keySet().iterator();
      
      while(rowItr.hasNext()) {
        recordNumber = rowItr.next();
        entry = entryList.get(recordNumber);
        
        if (getTargetForm() != null ) {
          getOptions().getResults().setCurrentRecordNumber(getTargetForm().getName(), recordNumber);
        }
        
        // This loop does not remove entries from the three lists, so the retry below still finds
        // all of them.
        importEntry(getTargetForm(), entry);
        transactionCount++;        
      }
      
      // The server reports per-entry failures when the transaction ends, as ARBulkException.
      statusInfo = handleEndEvent();
      checkLogStatus(statusInfo, size);
      
    } catch (ARBulkException arb){
      
      List<BulkEntryReturn> bulkEntryReturns = arb.getBulkEntryReturn();      
      // Index of the last returned status: 4 returns give 3, and the replay then covers the first
      // 3 buffered entries.
      int lastWorkingIndex = bulkEntryReturns.size() - 1;
      if(lastWorkingIndex >= 0){        
        BulkEntryReturn bulkStatus = bulkEntryReturns.get(lastWorkingIndex);
        logger.warn(MessageFormat.format(ImportErrors.ERROR_IN_BULK_TRANSACTION.toDefMsg(), bulkStatus.getStatusList()));
      }
      else{                
        logger.warn(MessageFormat.format(ImportErrors.ERROR_IN_BULK_TRANSACTION.toDefMsg(), arb));
      }

      try {
        /*
         * Handling the backing out the values manually, The last successful is not getting removed from the entryList.
         * Use the Index of the Bulk entry status to remove the values from entryList, tokenList and line list
         */
        if(lastWorkingIndex > 0) { 
          //this case see bulk success return and process it    
          handleStartTransaction();
          
          //Need to remove all the processed records from entryList, tokenList, lineList         
          Iterator<Integer> rowItr= entryList.keySet().iterator();
          // Each replayed entry is dropped from all three lists, so importEntries afterward starts
          // at the first entry not replayed. With 10 buffered and 3 replayed, it writes the
          // remaining 7.
          for (int i = 0; i < lastWorkingIndex; i++) {
            entry = entryList.get(rowItr.next());
            
            // remove already processed entries from entrylist, token list and line list
            rowItr.remove();      
            tokenList.remove();
            lineList.remove();

            importEntry(getTargetForm(), entry);
            transactionCount++;          
          }                    
          statusInfo = handleEndEvent();
          checkLogStatus(statusInfo, lastWorkingIndex);                    
        }
        // Runs even when nothing was replayed, so a failure with one or zero returns writes the
        // whole buffer one by one.
        importEntries(tokenList, lineList);  
      }
      catch (ARBulkException e) {        
        // Gathers every status of the second failure into one message before giving up.
        StringBuilder failureMessage = new StringBuilder();  
        List<BulkEntryReturn> bulkFailures = e.getBulkEntryReturn();
        StatusInfo status = null;
        for(BulkEntryReturn failure : bulkFailures) {
          List<StatusInfo> statusList = failure.getStatusList();
          for(Iterator<StatusInfo> iterator = statusList.iterator(); iterator.hasNext();) {           
            status = iterator.next();
            failureMessage.append("ERROR ("+status.getMessageNum()+") : "+status.getMessageText()+", "+status.getAppendedText()+".;");
          }
        }
        logger.error( MessageFormat.format(ImportErrors.SECOND_ATTEMPT_BULK_TRANSACTION_FAILED.toDefMsg() + "[" + failureMessage.toString() + "]", e), e );
        // Thrown from inside a catch block, so the ARImportException handler below does not catch
        // it, and it leaves the method after the finally block.
        throw new ARImportException(ImportErrors.ERROR_IN_END_BULK_TRANSACTION_EXCEPTION.toDefMsg());
      }                          
    } catch (ARImportException e ){
      // A failed transaction start leaves inTransaction false, so the buffer is written entry by
      // entry instead.
      if( !inTransaction ){
        // do normaImport as BulkEntryTransaction is not the reason for the failure
        importEntries(tokenList, lineList);
      } 
    } finally {
      
      // All three buffers are emptied whatever happened above, so a batch never carries into the
      // next flush.
      entryList.clear();
      tokenList.clear();
      lineList.clear();
      
      if (getTargetForm() != null ) {
        getOptions().getResults().setCurrentRecordNumber(getTargetForm().getName(), -1);
      }
    }
  }


  /**
   * Turns the per-entry results of a committed transaction into counts: one record count and one
   * success per returned status. It also adds a warning record for each status whose first item
   * has message type 1.
   */
  protected void checkLogStatus( List<BulkEntryReturn> statusInfo, int size ) {
    ARLogger logger = ThreadLocalStorage.getLogger();
    if(statusInfo != null && (statusInfo.size() != size)){
      logger.warn("Server has not returned expected number of entry status. [StatusInformation returned is : "+statusInfo.size()+"]");
      // A count mismatch is logged and the returned count is used instead, so 8 expected with 6
      // returned walks 6 statuses.
      size = statusInfo.size();
    }
    if(statusInfo != null && !statusInfo.isEmpty()) {
    for (int i = 0; i < size; i++) {
      
      if (targetForm != null ) {
        getOptions().getResults().incrementRecordCount(targetForm.getName());
      }
      
      List<StatusInfo> lastStatus =  statusInfo.get( i ).getStatusList();
      if (lastStatus != null && lastStatus.size() > 0) {
        
        StringBuffer warnRes =null;
        Iterator<StatusInfo> itr = lastStatus.iterator();
        while( itr.hasNext() ) {
          StatusInfo statInfo = itr.next();
          // The type of the first item decides, so when it is type 1 every item of that status is
          // added to the warning text.
          if (lastStatus.get(0).getMessageType() == 1) {
            // check status info only for warnings 
            if( warnRes == null ) {
              warnRes = new StringBuffer();
            }
            warnRes.append(statInfo.toString()).append(" ; ");
          }
        }
        
        // if warnings
        if( warnRes != null && sourceForm !=null && targetForm !=null  ) {
          // Reached only when both forms are known and some item of this status was taken as a
          // warning.
          getOptions().getResults().addWarning( targetForm.getName(),
            new RecordResult( sourceForm.getName(), targetForm.getName(),
                              RecordResult.Status.WARN,
                              getOptions().getResults().getCurrentRecordNumber( targetForm.getName() ),
                              warnRes.toString(),
                              null ) );
          logger.warn( MessageFormat.format( ImportErrors.IMPORT_WITH_WARNING.toDefMsg(), getOptions().getResults().getCurrentRecordNumber( targetForm.getName() ), warnRes.toString() ) );
        }
        
        getOptions().getResults().incrementSuccessCount(targetForm.getName());
      }
      else{
        getOptions().getResults().incrementSuccessCount(targetForm.getName());
      }
    }
    }
    else {
      // A null or empty result list counts as a single success, whatever the batch size.
      getOptions().getResults().incrementSuccessCount(targetForm.getName());
    }
  }

  /**
   * Accepts major 8 and up, and major 7 with minor 6 or higher. For minor 6 it rejects a patch
   * below 4 and patch 4 with build 1.
   */
  private boolean isMergeWithQualAvailable() {
    if (getServerMajorVersion() > 7) {
      return true;
    }

    if (getServerMajorVersion() == 7 && getServerMinorVersion() >= 6) {
      if (getServerMinorVersion() == 6) {
        String[] buildString = null;
        int patchVersion = -1;
        try {
          // The lowercased patch text is split on "build", so "4 Build 2" gives "4 " and " 2",
          // meaning patch 4 and build 2, which passes. Unparsable text leaves -1 and fails.
          buildString = getServerPatchString().toLowerCase().split("build");
          patchVersion = Integer.parseInt(buildString[0].trim());
        } catch (Exception e) {
        }
        if (patchVersion < 4) {
          return false;
        } else if (patchVersion == 4) {
          int patchBuildVersion = -1;
          try {
            String[] build = buildString[1].trim().split(" ");
            patchBuildVersion = Integer.parseInt(build[0].trim());
          } catch (Exception e) {
          }
          if (patchBuildVersion == 1) {
            return false;
          }
        }
      }
      return true;
    }

    return false;

  }
  
  /**
   * Bulk is used only when all of these hold: isBulkCompatible is true, the transaction size
   * exceeds 1, either no duplicate-field list is set or bulk is forced, a merge with a qualifier
   * is available, and multi-match is not update-all. An empty duplicate-field list is not null, so
   * it also blocks bulk unless bulk is forced.
   */
  private boolean makeBulkDecision() {
    if (isBulkCompatible() && options.getDataOptions().getTransactionSize() > 1
        && (null == options.getDataOptions().getDuplicateFields() || options.getDataOptions().isForceBulk())
        && isCompatibleServer()
        && (!options.getDataOptions().getMultiMatch().equals(DataOptions.MultiMatch.UPDATEALL))) {
      return true;
    }
    return false;
  }
}
