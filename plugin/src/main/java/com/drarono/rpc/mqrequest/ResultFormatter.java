package com.drarono.rpc.mqrequest;

/**
 * Interface to be implemented by classes formatting the response XML.
 *
 */
public interface ResultFormatter {

	/**
	 * Called through RequestDispatcher.formatResponse to turn a collected response into the
	 * outgoing text.
	 */
	public String format(XmlResponse resp);
}
