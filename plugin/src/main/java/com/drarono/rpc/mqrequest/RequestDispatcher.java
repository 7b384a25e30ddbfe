package com.drarono.rpc.mqrequest;

import java.util.HashMap;

import com.drarono.rpc.mqrequest.actions.DefaultAction;
import com.drarono.rpc.mqrequest.actions.NoActionsAction;
import com.drarono.rpc.mqrequest.actions.ParseErrorAction;
import com.drarono.rpc.mqrequest.actions.UnsupportedVersionAction;

/**
 * Controller class to keep track of action instances
 *
 */
public final class RequestDispatcher {
	
	private HashMap actionsByType = new HashMap();
	private RequestParser parser;
	private ResultFormatter formatter;
	
	public final ActionRequest[] parseRequests(String message) {
		// Throws NullPointerException if setParser has not been called first.
		return parser.parse(message);
	}
	
	/**
	 * Registers an action handler for a given action type. A later registration replaces an earlier one for the same type.
	 * 
	 * @param actionType the action type
	 * @param act the action handler to invoke
	 */
	public final void registerAction(String actionType, ActionHandler act) {
		// A null type is ignored. A null handler is stored, but later resolves as if nothing were
		// registered.
		if (actionType != null) {
			// action types are case-insensitive
			actionsByType.put(actionType.toLowerCase(), act);
		}
	}

	/**
	 * Looks up the matching action handler for a request
	 * 
	 * @param request The request to look for
	 * @return A matching action handler or a dummy handler that will return an appropriate error
	 */
	public final ActionHandler resolveAction(ActionRequest request) {
		if (request == null) {
			return new DefaultAction();
		}

		// Checked before the type lookup, so a request with an error never reaches a registered
		// handler.
		if (request.getLastError() != null) {
			return new ParseErrorAction();
		}

		ActionHandler handler;
		// Throws NullPointerException if the action type was set to null. The field defaults to
		// "".
		if ((handler = (ActionHandler)actionsByType.get(request.getActionType().toLowerCase())) != null) {
			// Rejected only when the request asks for a newer version. For example, a handler at 1
			// gets a request at 2 rejected, while a request at 1 or 0 passes.
			if (handler.getVersion() < request.getActionVersion()) {
				return new UnsupportedVersionAction();
			}
			
			return handler;
		}

		
		return new NoActionsAction();
	}

	public final String formatResponse(XmlResponse resp) {
		return formatter.format(resp);
	}

	public final void setFormatter(ResultFormatter formatter) {
		this.formatter = formatter;
	}

	public final void setParser(RequestParser parser) {
		this.parser = parser;
	}
}
