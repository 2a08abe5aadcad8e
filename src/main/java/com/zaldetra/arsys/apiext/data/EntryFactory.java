/*
 * Builds the entry of one parsed line from the mappings of its source form to its target form,
 * converting each value with the Converter.
 */
package com.zaldetra.arsys.apiext.data;

import com.zaldetra.arsys.api.ARException;
import com.zaldetra.arsys.api.Entry;
import com.zaldetra.arsys.api.Value;

import java.util.List;
import java.util.Map;

public class EntryFactory {

  private final IParser parser;
  private final ImportOptions options;
  private final FormInformation sourceForm;
  private final FormInformation targetForm;
  private final Converter converter;
  private String lastId;

  public EntryFactory( IParser parser, ImportOptions options, FormInformation sourceForm, FormInformation targetForm ) {
    this.parser = parser;
    this.options = options;
    this.sourceForm = sourceForm;
    this.targetForm = targetForm;
    this.converter = new Converter(options);
  }

  /** The id of the entry written last, given by a LAST_ID keyword mapping. */
  public void setLastId( String lastId ) {
    this.lastId = lastId;
  }

  /**
   * Returns the entry of the line, or null once the parser has aborted. Missing mappings or a
   * mapped field the target form lacks raise ARImportException; a value the Converter refuses
   * raises its error.
   */
  public Entry createEntry( List<String> tokens, String line ) throws ARImportException, ARException {
    if (parser.isAbort()) {
      return null;
    }
    MappingOptions maps = options.getMappingOptions(sourceForm == null ? null : sourceForm.getName(), targetForm.getName());
    if (maps == null) {
      maps = options.getMappingOptions(BaseImporter.DATA_FILE_FORM, targetForm.getName());
    }
    if (maps == null) {
      throw new ARImportException(ImportErrors.MAP_INFO_NULL.toDefMsg());
    }
    Entry entry = new Entry();
    for (Map.Entry<Integer, Mapping> mapped : maps.getMappings().entrySet()) {
      FieldInformation field = targetForm.getFields().get(mapped.getKey());
      if (field == null) {
        throw new ARImportException("Field id " + mapped.getKey() + " does not exist on schema: " + targetForm.getName());
      }
      Mapping mapping = mapped.getValue();
      switch (mapping.getType()) {
        case TOKEN:
          if (mapping.getTokenIndex() >= 0 && mapping.getTokenIndex() < tokens.size()) {
            entry.put(mapped.getKey(), converter.convertToARValue(field, tokens.get(mapping.getTokenIndex())));
          }
          break;
        case CONSTANT:
          entry.put(mapped.getKey(), converter.convertToARValue(field, mapping.getConstant()));
          break;
        case COMPOUND:
          mapping.applyTokens(tokens);
          entry.put(mapped.getKey(), converter.convertToARValue(field, mapping.getCompoundValue()));
          break;
        case KEYWORD:
          entry.put(mapped.getKey(), Mapping.LAST_ID.equals(mapping.getKeyword()) ? new Value(lastId)
              : converter.getKeywordValue(field, mapping));
          break;
      }
    }
    return entry;
  }

  /** Fills the compound pattern of the field's fallback mapping with the line's tokens. */
  public void applyFallbackMappings( MappingOptions maps, FormInformation sourceForm, FormInformation targetForm,
      List<String> tokens, Integer fieldId ) {
    Mapping fallback = maps.getFallbacks().get(fieldId);
    if (fallback != null && fallback.getType() == Mapping.Type.COMPOUND) {
      fallback.applyTokens(tokens);
    }
  }
}
