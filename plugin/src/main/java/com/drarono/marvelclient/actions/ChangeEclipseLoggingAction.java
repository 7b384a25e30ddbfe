/*
 * Handles a changeEclipseLogging request. Each 'logger' element gives a logger name and a level,
 * which are checked and then attached to the shared trace logger. The reply carries the trace log
 * file name. execute loops over the elements and gathers each logger's error from addTraceLogger
 * into one response; the last failure seen wins, while the remaining loggers are still processed.
 */
package com.drarono.marvelclient.actions;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import com.drarono.marvelclient.logging.TraceLogger;
import com.drarono.rpc.logging.MqLogger;
import com.drarono.rpc.mqrequest.ActionHandler;
import com.drarono.rpc.mqrequest.ActionRequest;
import com.drarono.rpc.mqrequest.XmlResponse;
import com.drarono.marvelclient.parsers.RequestValueReader;

/*************************************************************************************************
 * Support Eclipse trace logging by changing the level of named loggers.
 */
public class ChangeEclipseLoggingAction extends ActionHandler {
  /**
   * Process each 'logger' node of the request and return the trace log file name.
   */
  @Override
  public final XmlResponse execute(final ActionRequest request) {
    final XmlResponse response = new XmlResponse(request, this);
    // The action type is matched without regard to case; for any other type the response is
    // returned with no elements and no error set.
    if (request.getActionType().equalsIgnoreCase("changeEclipseLogging")) {
      List<HashMap> loggers = RequestValueReader.getElements(request, "logger");
      if (loggers != null) {
        for (HashMap logger : loggers) {
          // A fresh response is assigned first so the variable is defined for the error-code check
          // below even when addTraceLogger throws.
          XmlResponse loggerResponse = new XmlResponse();
          try {
            loggerResponse = addTraceLogger(request, logger);
          }
          catch (Exception e) {
            // Exceptions are caught per logger so one bad node does not stop the loop; a later
            // logger's error can still overwrite this one.
            response.setError(
              4096,
              "MCP044E0177: Error processing logger node: " + e.getMessage());
            MqLogger.getInternalLogger().log(Level.WARNING, "MCP044E0071: Error processing logger node", e);
          }
          if (loggerResponse.getErrorCode() != 0) {
            /*
             * Return the last error encountered, but continue processing the
             * other requests.
             */
            response.setErrorCode(loggerResponse.getErrorCode());
            response.setErrorMessage(loggerResponse.getErrorMessage());
          }
        }
        // The file name is appended even when some loggers failed, so the caller gets it together
        // with the last error.
        response.appendElement("fileName", TraceLogger.getInstance().getTraceLogFile());
      }
      else {
        // Reached only when the reader returns null; an empty list would skip the loop and still
        // return the file name.
        response.setError(4097,
          "MCP044E0083: No 'logger' nodes found to process");
      }
    }
    return response;
  }

  /**
   * Add a new handler to the trace logger to add the contents of this log to the
   * trace file.
   */
  public final XmlResponse addTraceLogger(final ActionRequest request, final HashMap logger) {
    final XmlResponse response = new XmlResponse(request, this);
    /*
     * Accept the name either with or without the trailing ".level"
     */
    String loggerName = ActionRequest.lookup(logger, "name");
    if (loggerName.endsWith(".level")) {
      // Six is the length of ".level", so "com.drarono.level" becomes "com.drarono".
      loggerName = loggerName.substring(0, loggerName.length() - 6);
    }
    // Checked after stripping, so a name of just ".level" is also rejected.
    if (loggerName.length() == 0) {
      response.setError(4099,
        "MCP044E00103: Logging parameter 'name' is required");
      return response;
    }
    String levelValue = ActionRequest.lookup(logger, "level");
    if (levelValue.length() == 0) {
      response.setError(4099,
        "MCP044E0111: Logging parameter 'level' is required for " + loggerName);
      return response;
    }
    // A null fallback is passed, so a null result marks a value parseLevel could not recognize.
    Level level = TraceLogger.getInstance().parseLevel(levelValue, null);
    if (level == null) {
      response.setError(4099,
        "MCP044E0118: Invalid log level value for " + loggerName + ": " + levelValue);
      return response;
    }

    MqLogger.getInternalLogger().log(Level.FINE,
      "MCP044E0123: Adding trace logging for " + loggerName + "; level = "
              + level.getLocalizedName());

    try {
      // A failure here is reported in the response with code 4096 rather than thrown back to
      // execute.
      TraceLogger.getInstance().attachTraceHandler(loggerName, level);
    }
    catch (Exception e) {
      response.setError(4096,
        "MCP044E0129: Error adding logger to trace log: " + e.getLocalizedMessage());
    }
    return response;
  }
}
