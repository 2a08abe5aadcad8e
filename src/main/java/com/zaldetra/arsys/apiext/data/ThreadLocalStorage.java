/*
 * Holds the logger of the import running on the current thread; with none set, the package
 * logger is used.
 */
package com.zaldetra.arsys.apiext.data;

import com.zaldetra.arsys.logger.ARLogger;

public class ThreadLocalStorage {

  private static final ThreadLocal<ARLogger> logger = new ThreadLocal<ARLogger>();

  public static void setLogger( ARLogger value ) {
    logger.set(value);
  }

  public static ARLogger getLogger() {
    if (logger.get() == null) {
      logger.set(ARLogger.getLogger("com.zaldetra.arsys.apiext.data"));
    }
    return logger.get();
  }
}
