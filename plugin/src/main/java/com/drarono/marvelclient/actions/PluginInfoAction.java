/*
 * Answers a plugin-info request with a fixed plugin ID and the bundle's Bundle-Version manifest
 * header.
 */
package com.drarono.marvelclient.actions;

import com.drarono.marvelclient.Activator;
import com.drarono.rpc.mqrequest.ActionHandler;
import com.drarono.rpc.mqrequest.ActionRequest;
import com.drarono.rpc.mqrequest.XmlResponse;

public class PluginInfoAction extends ActionHandler {

	@Override
	public final XmlResponse execute(ActionRequest request) {
		XmlResponse result = new XmlResponse(request, this);

		result.appendElement("pluginID", "com.drarono.marvelclient");
		
		try
		{
			// A missing header makes toString throw; the response then carries error 4096 but
			// keeps the pluginID element.
			String version = Activator.getInstance().getBundle().getHeaders().get("Bundle-Version").toString();
			result.appendElement( "versionNumber", version);
		}
		catch(Exception e)
		{
			result.setError( 4096, "MCP042E0046: Error getting plugin version number: " + e.getMessage());
		}
		
		return result;
	}
}
