/*
 * RequestDispatcher returns this handler when the request has a last error, which it checks before
 * any handler lookup.
 */
package com.drarono.rpc.mqrequest.actions;

import com.drarono.rpc.mqrequest.ActionHandler;
import com.drarono.rpc.mqrequest.ActionRequest;
import com.drarono.rpc.mqrequest.XmlResponse;

/**
 * Built-in action for reporting request parse errors
 */
public final class ParseErrorAction extends ActionHandler {

	public final XmlResponse execute(ActionRequest req) {
		XmlResponse response = new XmlResponse(req, this);
		
		// Uses error code 3; setError escapes the message as it logs it into the body.
		response.setError(3, "Error parsing request XML: " + req.getLastError().getMessage());

		return response;
	}

}
