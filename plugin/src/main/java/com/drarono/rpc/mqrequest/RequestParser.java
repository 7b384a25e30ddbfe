package com.drarono.rpc.mqrequest;

/**
 * Interface to be implemented by parsers of the request XML
 * 
 */
public interface RequestParser {

	/**
	 * A parse failure can be reported by setting lastError on the returned request, which the
	 * dispatcher then turns into a parse-error response.
	 */
	public ActionRequest[] parse(String message);
}
