package com.drarono.rpc.mqrequest;

/**
 * Class that should be extended by all MQRequest handlers
 * 
 */
public abstract class ActionHandler {

	/**
	 * Private with no setter, so every handler reports version 1 unless a subclass overrides
	 * getVersion.
	 */
	private int version = 1;
	
	/**
	 * Requests with a higher action version than this are rejected.
	 * 
	 * @return the version of this action
	 */
	public int getVersion() {
		return version;
	}
	
	/**
	 * Called for a request that has this action type
	 * 
	 * @param req The request
	 * @return the response for the request
	 */
	public abstract XmlResponse execute(ActionRequest req);

}
