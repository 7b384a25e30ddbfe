/*
 * RequestDispatcher returns this handler for a null request, and it answers with an empty response
 * that carries no error.
 */
package com.drarono.rpc.mqrequest.actions;

import com.drarono.rpc.mqrequest.ActionHandler;
import com.drarono.rpc.mqrequest.ActionRequest;
import com.drarono.rpc.mqrequest.XmlResponse;

/**
 * Built-in action returning an empty response
 */
public final class DefaultAction extends ActionHandler {

	public final XmlResponse execute(ActionRequest req) {
		return new XmlResponse(req, this);
	}

}
