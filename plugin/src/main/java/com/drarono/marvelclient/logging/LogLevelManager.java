/*
 * Applies the log levels named in a request's actionlogger nodes through
 * ChangeEclipseLoggingAction, and remembers each logger's earlier level so that restoreLogLevels
 * can put it back. The map is filled only by applyActionLoggerLevels, so a restore affects only
 * loggers changed by an earlier apply on the same instance.
 */
package com.drarono.marvelclient.logging;

import com.drarono.marvelclient.actions.ChangeEclipseLoggingAction;
import com.drarono.marvelclient.parsers.RequestValueReader;
import com.drarono.rpc.logging.MqLogger;
import com.drarono.rpc.mqrequest.ActionRequest;
import com.drarono.rpc.mqrequest.XmlResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used to set and restore log levels.
 */
public class LogLevelManager {

	/**
	 * Maps each logger name to the level it had before this instance first changed it; a null
	 * value means the logger inherited its level, and restoring null makes it inherit again.
	 */
	private HashMap levelsByLogger = new HashMap();

	/**
	 * Apply log levels set up in the action logger nodes.
	 *
	 * @param request
	 *            The request data
	 * @return The number of log levels changed
	 */
	public final int applyActionLoggerLevels(ActionRequest request) {
		int changedCount = 0;
		try {
			List loggerNodes = RequestValueReader.getElements(request, "actionlogger");
			if (loggerNodes != null) {
				for (HashMap loggerData : (List<HashMap>) loggerNodes) {
					String loggerName = "";
					// A failure on one node is logged, and the loop moves on to the next node.
					try {
						// fetch the logger name
						loggerName = ActionRequest.lookup(loggerData, "name");
						// A name written as a property key is trimmed by the six characters of
						// ".level", e.g. com.example.level becomes com.example.
						if (loggerName.endsWith(".level")) {
							loggerName = loggerName.substring(0, loggerName.length() - 6);
						}
						if (loggerName.length() > 0) {
							Level previousLevel = Logger.getLogger(loggerName).getLevel();
							// For a logger already changed, the level saved the first time is
							// kept, so repeated changes still restore the original level.
							if (levelsByLogger.containsKey(loggerName)) {
								previousLevel = (Level) levelsByLogger.get(loggerName);
							}
							ChangeEclipseLoggingAction action = new ChangeEclipseLoggingAction();
							XmlResponse result = action.addTraceLogger(request, loggerData);
							// The previous level is stored only after a successful change, so
							// loggers whose change failed are left alone on restore.
							if (result.getErrorCode() == 0) {
								levelsByLogger.put(loggerName, previousLevel);
								changedCount++;
							} else {
								MqLogger.getInternalLogger().log(Level.WARNING,
										"MCP104E0070: Error setting log level for " + loggerName + ": " + result.getErrorMessage());
							}
						}
					} catch (Exception e) {
						MqLogger.getInternalLogger().log(Level.WARNING,
								"MCP104E0075: Error processing action logger nodes for " + loggerName, e);
					}
				}
			}
		} catch (Throwable th) {
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP104E0082: Error getting action logger nodes for this request", th);
		}
		return changedCount;
	}

	/**
	 * Restore log level settings.
	 */
	public final void restoreLogLevels() {
		// Entries stay in the map after restoring, so calling this again sets the same levels
		// again.
		for (String loggerName : (Set<String>) levelsByLogger.keySet()) {
			try {
				Level previousLevel = (Level) levelsByLogger.get(loggerName);
				MqLogger.getInternalLogger().log(Level.FINEST, "MCP104E0098: resetting logger " + loggerName + " to level " + previousLevel);
				Logger.getLogger(loggerName).setLevel(previousLevel);
			} catch (Exception e) {
				MqLogger.getInternalLogger().log(Level.WARNING, "MCP104E0102: Error resetting log levels for " + loggerName, e);
			}

		}
	}

}
