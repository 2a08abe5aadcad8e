/*
 * A field of a form: its id, data type, limit and, for a selection field, its selection names.
 */
package com.zaldetra.arsys.apiext.data;

import com.zaldetra.arsys.api.DataType;

import java.util.List;

public class FieldInformation {

  private final int fieldId;
  private final DataType dataType;
  private final Object limit;
  private final List<String> enumValues;

  public FieldInformation( int fieldId, DataType dataType, Object limit, List<String> enumValues ) {
    this.fieldId = fieldId;
    this.dataType = dataType;
    this.limit = limit;
    this.enumValues = enumValues;
  }

  public int getFieldId() {
    return fieldId;
  }

  public DataType getDataType() {
    return dataType;
  }

  public Object getLimit() {
    return limit;
  }

  /** The number of the named selection, ignoring case, or -1 when there is none. */
  public long getEnumValue( String name ) {
    if (enumValues != null) {
      for (int i = 0; i < enumValues.size(); i++) {
        if (enumValues.get(i).equalsIgnoreCase(name.trim())) {
          return i;
        }
      }
    }
    return -1;
  }

  @Override
  public String toString() {
    return "field " + fieldId;
  }
}
