package com.drarono.marvelclient.actions;

import com.drarono.marvelclient.Activator;
import com.drarono.marvelclient.logging.TraceLogger;
import com.drarono.rpc.mqrequest.ActionHandler;
import com.drarono.rpc.mqrequest.ActionRequest;
import com.drarono.rpc.mqrequest.XmlResponse;

public class VersionAction extends ActionHandler {


	@Override
	public final XmlResponse execute(ActionRequest request) {
		XmlResponse session = new XmlResponse(request, this);

		try {
			String version = Activator.getInstance().getBundle().getHeaders()
					.get("Bundle-Version").toString();
			session.appendElement("versionNumber", version);
		} catch (Exception e) {
			session.setError(4096, "MCP032E0031: Error getting plugin" +
					" version number: " + e.getMessage());
		}

		session.appendElement("pluginID", "com.drarono.marvelclient");
		session.appendElement("logFile", TraceLogger.getInstance().getLogFile());
		
		return session;
	}

}
