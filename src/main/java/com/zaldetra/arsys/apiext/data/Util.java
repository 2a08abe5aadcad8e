/*
 * Helpers of the data import.
 */
package com.zaldetra.arsys.apiext.data;

public class Util {

  /** Copies a source line that is not imported to the import's log. */
  public static void logEntry( String line ) {
    ThreadLocalStorage.getLogger().info(line);
  }
}
