/*
 * Stand-in for the AR server client API's logger: hands every call on to log4j 2.
 */
package com.zaldetra.arsys.logger;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ARLogger {

	private final Logger logger;

	private ARLogger(Logger logger) {
		this.logger = logger;
	}

	public static ARLogger getLogger(String name) {
		return new ARLogger(LogManager.getLogger(name));
	}

	public static ARLogger getLogger(Class<?> type) {
		return new ARLogger(LogManager.getLogger(type));
	}

	public boolean isEnabledFor(Level level) {
		return logger.isEnabled(level);
	}

	public boolean isTraceEnabled() {
		return logger.isTraceEnabled();
	}

	public void trace(Object message) {
		logger.trace(message);
	}

	public void info(Object message) {
		logger.info(message);
	}

	public void warn(Object message) {
		logger.warn(message);
	}

	public void warn(Object message, Throwable t) {
		logger.warn(message, t);
	}

	public void error(Object message) {
		logger.error(message);
	}

	public void error(Object message, Throwable t) {
		logger.error(message, t);
	}
}
