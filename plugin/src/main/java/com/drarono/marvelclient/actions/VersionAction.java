/*
 * Reports the plugin's Bundle-Version manifest header, its plugin ID and the current trace log
 * file. If reading the version fails, error 4096 is set, but the plugin ID and log file are still
 * appended.
 */
package com.drarono.marvelclient.actions;

import com.drarono.marvelclient.Activator;
import com.drarono.marvelclient.logging.TraceLogger;
import com.drarono.rpc.mqrequest.ActionHandler;
import com.drarono.rpc.mqrequest.ActionRequest;
import com.drarono.rpc.mqrequest.XmlResponse;

public class VersionAction extends ActionHandler {


	@Override
	public final XmlResponse execute(ActionRequest request) {
		XmlResponse response = new XmlResponse(request, this);

		try {
			String version = Activator.getInstance().getBundle().getHeaders()
					.get("Bundle-Version").toString();
			response.appendElement("versionNumber", version);
		} catch (Exception e) {
			response.setError(4096, "MCP032E0031: Error getting plugin" +
					" version number: " + e.getMessage());
		}

		response.appendElement("pluginID", "com.drarono.marvelclient");
		response.appendElement("logFile", TraceLogger.getInstance().getLogFile());
		
		return response;
	}

}
