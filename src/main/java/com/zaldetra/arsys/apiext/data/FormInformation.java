/*
 * A form: its name and its fields by id.
 */
package com.zaldetra.arsys.apiext.data;

import java.util.LinkedHashMap;
import java.util.Map;

public class FormInformation {

  private final String name;
  /**
   * A LinkedHashMap keeps fields in constructor order; a repeated id replaces the earlier field
   * but keeps the first one's position.
   */
  private final Map<Integer, FieldInformation> fields = new LinkedHashMap<Integer, FieldInformation>();

  public FormInformation( String name, FieldInformation... fields ) {
    this.name = name;
    for (FieldInformation field : fields) {
      this.fields.put(field.getFieldId(), field);
    }
  }

  public String getName() {
    return name;
  }

  public Map<Integer, FieldInformation> getFields() {
    // Returns the live map, so puts or removals through it change this form.
    return fields;
  }
}
