/*
 * One event of a parser; the types are listed on IParser.
 */
package com.zaldetra.arsys.apiext.data;

public class ParseEvent {

  private final int type;
  private final Object data;
  private final String line;

  public ParseEvent( int type, Object data, String line ) {
    this.type = type;
    this.data = data;
    this.line = line;
  }

  public int getType() {
    return type;
  }

  public Object getData() {
    return data;
  }

  public String getLine() {
    return line;
  }
}
