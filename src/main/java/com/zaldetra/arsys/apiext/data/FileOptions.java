/*
 * The data file of an import: its name, its type ("CSV", "XML" ...) and the folder that
 * attachment paths in it are relative to.
 */
package com.zaldetra.arsys.apiext.data;

public class FileOptions {

  private final String dataFile;
  private final String type;
  private final String path;

  public FileOptions( String dataFile, String type, String path ) {
    this.dataFile = dataFile;
    this.type = type;
    this.path = path;
  }

  public String getDataFile() {
    return dataFile;
  }

  public String getType() {
    return type;
  }

  public String getPath() {
    return path;
  }
}
