/*
 * RequestDispatcher returns this handler when no handler is registered for the request's action
 * type, which is matched case-insensitively.
 */
package com.drarono.rpc.mqrequest.actions;

import com.drarono.rpc.mqrequest.ActionHandler;
import com.drarono.rpc.mqrequest.ActionRequest;
import com.drarono.rpc.mqrequest.XmlResponse;

/**
 * Built-in action for reporting an unknown action type
 */
public final class NoActionsAction extends ActionHandler {

	public final XmlResponse execute(ActionRequest req) {
		XmlResponse response = new XmlResponse(req, this);
		
		// Uses error code 4; setError also appends the message to the body as an error log
		// element.
		response.setError(4, "No actions defined for action type '" + req.getActionType() + "'");

		return response;
	}

}
