/*
 * Writes each message to a local java.util.logging output, filtered by a process-wide threshold,
 * and through log also to LogTool's stored messages. The per-level methods all funnel into log,
 * which writes locally first, then passes the message, node, level, timestamp and any stack trace
 * to LogTool; logLow writes locally only.
 */
package nl.solsatia.apmagent.shared;

import java.util.Date;

import nl.solsatia.apmagent.json.JSONException;
import nl.solsatia.apmagent.logtool.LogTool;

public class Logger {
	private String node;
    private boolean firstError = true;
	/**
	 * Shared by all Loggers; a message prints locally only if its level is at or above this one,
	 * e.g. with ERROR, WARNING is skipped and CRITICAL is printed.
	 */
	private static volatile Level sysoutLevel = Level.ERROR;
	private final java.util.logging.Logger javaUtilLogger;



	public static void setSysoutLevel(Level level) {
		sysoutLevel = level;
	}

	public Logger(String node) {
		this.node = "APMAgent." + node;
		this.javaUtilLogger = java.util.logging.Logger.getLogger(node);
	}

	public void critical(String message) {
		critical(message, null);
	}

	public void critical(String message, Throwable e) {
		log(Level.CRITICAL, message, e);
	}

	public void error(String message) {
		error(message, null);
	}

	public void error(String message, Throwable e) {
		log(Level.ERROR, message, e);
	}

	public void error(Throwable e) {
		log(Level.ERROR, e == null ? null : e.getMessage(), e);
	}

	public void warn(Throwable e) {
		log(Level.WARNING, e == null ? null : e.getMessage(), e);
	}

	public void warn(String message) {
		warn(message, null);
	}

	public void warn(String message, Throwable e) {
		log(Level.WARNING, message, e);
	}

	public void info(String message) {
		info(message, null);
	}

	public void info(String message, Throwable e) {
		log(Level.INFO, message, e);
	}

	public void debug(String message) {
		debug(message, null);
	}

	public void debug(String message, Throwable e) {
		log(Level.DEBUG, message, e);
	}

	public void trace(String message) {
		trace(message, null);
	}

	public void trace(String message, Throwable e) {
		log(Level.TRACE, message, e);
	}

	public synchronized void log(Level level, String message, Throwable e) {
		Date now = new Date();
        try {
		    logLow(level, message, e);
		    LogTool.insertLogMessage(message, node, level, now.getTime(),
		    		e != null ? SharedFunctions.getStackTrace(e) : null);
        } catch (JSONException e1) {
            // firstError is per instance, so each Logger reports only its first JSONException from
            // LogTool, via logLow; later ones are dropped.
            if (firstError) {
                logLow(Level.ERROR, e1.getMessage(), e1);
                this.firstError = false;
            }
        }
	}

	public synchronized void logLow(Level level, String message, Throwable e) {
		// The local record is always logged at INFO; the agent's level travels as a caption prefix
		// in the text.
		if (sysoutLevel.compareTo(level) <= 0) {
			// use java.util.logging.Logger to format source class and method
			javaUtilLogger.log(java.util.logging.Level.INFO, (level == null ? "" : level.getCaption() + "\t")
					+ (node == null ? "" : node + "\t") + message, e);
		}
	}
}
