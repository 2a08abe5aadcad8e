/*
 * The mappings from a source form to a target form, by target field id, and the fallback
 * mappings tried for a field whose value the server refused.
 */
package com.zaldetra.arsys.apiext.data;

import java.util.LinkedHashMap;
import java.util.Map;

public class MappingOptions {

  private final Map<Integer, Mapping> mappings = new LinkedHashMap<Integer, Mapping>();
  private final Map<Integer, Mapping> fallbacks = new LinkedHashMap<Integer, Mapping>();

  public Map<Integer, Mapping> getMappings() {
    return mappings;
  }

  public Map<Integer, Mapping> getFallbacks() {
    return fallbacks;
  }
}
