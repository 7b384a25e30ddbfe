/*
 * RequestDispatcher returns this handler when the matching handler's getVersion is below the
 * request's action version.
 */
package com.drarono.rpc.mqrequest.actions;

import com.drarono.rpc.mqrequest.ActionHandler;
import com.drarono.rpc.mqrequest.ActionRequest;
import com.drarono.rpc.mqrequest.XmlResponse;

/**
 * Built-in action for reporting an unsupported action version
 */
public final class UnsupportedVersionAction extends ActionHandler {

	public final XmlResponse execute(ActionRequest req) {
		XmlResponse response = new XmlResponse(req, this);
		
		// Uses error code 4098; for example, a version 2 request against a handler with the
		// default version of 1 ends up here.
		response.setError(4098, "Action version " + req.getActionVersion() + " for action type '" + req.getActionType() + "' is not supported");
		
		return response;
	}

}
