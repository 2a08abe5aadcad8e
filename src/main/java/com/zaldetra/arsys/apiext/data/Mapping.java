/*
 * How one target field gets its value: from a token of the line, a constant, a keyword, or a
 * compound pattern whose {n} parts are replaced by the line's tokens.
 */
package com.zaldetra.arsys.apiext.data;

import java.text.MessageFormat;
import java.util.List;

public class Mapping {

  public enum Type {
    TOKEN, CONSTANT, COMPOUND, KEYWORD
  }

  /** The keyword that gives the id of the entry written last. */
  public static final String LAST_ID = "LASTID";

  private final Type type;
  private final Object source;
  private String compoundValue;

  public Mapping( Type type, Object source ) {
    this.type = type;
    this.source = source;
  }

  public Type getType() {
    return type;
  }

  public int getTokenIndex() {
    return (Integer) source;
  }

  public String getConstant() {
    return (String) source;
  }

  /** An Integer keyword code, a server Keyword, or LAST_ID. */
  public Object getKeyword() {
    return source;
  }

  /** The compound pattern filled with the tokens given to the last applyTokens call. */
  public String getCompoundValue() {
    return compoundValue;
  }

  void applyTokens( List<String> tokens ) {
    compoundValue = MessageFormat.format((String) source, tokens.toArray());
  }

  @Override
  public String toString() {
    return type + " " + source;
  }
}
