/*
 * Dispatches logging control actions. startLogging begins in-memory trace capture, stopLogging
 * ends it and returns the captured text in the response, setLogFile redirects the trace log, and
 * setLogLevel applies one level to both the internal and the MQ logger. The checks are separate
 * ifs, but the action type can match only one of them.
 */
package com.drarono.marvelclient.actions;

import java.util.logging.Level;

import com.drarono.marvelclient.logging.TraceLogger;
import com.drarono.rpc.logging.MqLogger;
import com.drarono.rpc.mqrequest.ActionHandler;
import com.drarono.rpc.mqrequest.ActionRequest;
import com.drarono.rpc.mqrequest.XmlResponse;

public class LoggingAction extends ActionHandler {

	@Override
	public final XmlResponse execute(ActionRequest request) {
		String level;

		XmlResponse response = new XmlResponse(request, this);

		if (request.getActionType().equalsIgnoreCase("startLogging")) {
			TraceLogger.getInstance().startMemoryCapture();
		}

		if (request.getActionType().equalsIgnoreCase("stopLogging")) {
			response.appendText(TraceLogger.getInstance().stopMemoryCapture());
		}

		if (request.getActionType().equalsIgnoreCase("setLogFile")) {
			String logfile = request.getPayloadValue("fileName");
			// The requested name is echoed before validation, so even a rejected empty name
			// appears in the response.
			response.appendElement("fileName", logfile);

			if (logfile.length() == 0) {
				response.setError(4099,
					      "MCP034E0042: Action parameter 'fileName' is required");
				return response;
			}

			try {
                TraceLogger.getInstance().setLogFile(logfile);
            } catch (Exception e) {
                response.setError(4096,
                        "MCP034E0050: Error setting logfile " + logfile
                                + ": " + e.getMessage());
                MqLogger.getInternalLogger().log(Level.WARNING,
                        "MCP034E0050: Error setting logfile " + logfile, e);
            }
		}

		if (request.getActionType().equalsIgnoreCase("setLogLevel")) {
			level = request.getPayloadValue("level");
			// As with fileName, the level is echoed before it is checked.
			response.appendElement("level", level);

			if (level.length() == 0) {
				response.setError(4099,
					      "MCP034E0059: Action parameter 'level' is required");
				return response;
			}

			try {
                // INFO is passed as the fallback level for parseLevel.
                Level newLevel = TraceLogger.getInstance().parseLevel(
                        level, Level.INFO);

                MqLogger.getInternalLogger().setLevel(newLevel);
                MqLogger.getMqLogger().setLevel(newLevel);
            } catch (Exception e) {
                response.setError(4096,
                        "MCP034E0069: Error setting log level " + level
                                + ": " + e.getMessage());
                MqLogger.getInternalLogger().log(Level.WARNING,
                        "MCP034E0069: Error setting log level " + level, e);
            }
		}

		return response;
	}

}
