/*
 * Holds the properties of one action request: its type, version, return queue, flags and ids, a
 * body, the last error, and header and payload maps of names to text. RequestDispatcher reads the
 * action type, version and last error to choose a handler, and that handler's execute receives
 * this object. Header and payload values are read through lookup, which gives an empty string
 * instead of null. parseChildren turns an element's child elements into a name-to-text map of that
 * kind.
 */
package com.drarono.rpc.mqrequest;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A single action request parsed from a request XML document
 */
public class ActionRequest {
	protected Element headElement;
	protected Element actionElement;

	public int parse(Element requestData) {
		return 4;
	}

	// -- Properties of a request
	protected String actionType = "";
	/**
	 * RequestDispatcher compares this with the handler's getVersion, and a request version above
	 * the handler's leads to UnsupportedVersionAction.
	 */
	protected int actionVersion;
	protected String returnQueue = "";
	protected boolean blocking = false;
	protected int eventType = 0;
	protected String actionId = "";
	protected boolean debug = false;
	protected int sequence;
	protected int protocolVersion;

	protected HashMap headers = new HashMap();
	protected HashMap payload = new HashMap();
	private String body = "";

	/**
	 * A non-null value makes RequestDispatcher pick ParseErrorAction before it looks up any
	 * handler.
	 */
	protected Throwable lastError;
	protected int status;

	/**
	 * Lists the scalar fields first, then puts each header and payload entry on its own line.
	 * Entry order follows HashMap iteration, so it is not fixed.
	 */
	public String toString() {
		String out = "action type = " + actionType + "; \n" + "action version = " + actionVersion + "; \n"
				+ "return queue = " + returnQueue + "; \n" + "blocking = " + blocking + "; \n" + "event type = "
				+ eventType + "; \n" + "id = " + actionId + "; \n" + "debug = " + debug + "; \n" + "last error = "
				+ lastError;

		if (headers != null && headers.size() > 0) {
			out = out + " \n" + "Header values:";
			Set k = headers.keySet();
			Iterator it = k.iterator();
			String key;
			while (it.hasNext()) {
				key = (String) it.next();
				out = out + " \n" + key + " = " + (String) headers.get(key);
			}
		}

		if (payload != null && payload.size() > 0) {
			out = out + " \n" + "Payload values:";
			Set k = payload.keySet();
			Iterator it = k.iterator();
			String key;
			while (it.hasNext()) {
				key = (String) it.next();
				out = out + " \n" + key + " = " + (String) payload.get(key);
			}
		}

		return out;
	}

	public final String getPayloadValue(String key) {
		return lookup(payload, key);
	}

	public final String getHeaderValue(String key) {
		return lookup(headers, key);
	}

	/**
	 * Returns an empty string for a null or empty map, a missing key or a null value, and
	 * otherwise the value's toString. For example, a payload of {count=5} with key count gives
	 * "5".
	 */
	public static String lookup(HashMap map, String key) {
		if (map == null || map.size() == 0) {
			return "";
		}

		Object value;
		if ((value = map.get(key)) == null) {
			return "";
		}

		return value.toString();
	}

	/**
	 * Keeps only element children and skips every other node type. Each child maps its node name
	 * to the value of its first child, or to empty text when it has no child. A later duplicate
	 * name overwrites an earlier one, so <p><a>1</a><a>2</a><b/></p> gives {a=2, b=}.
	 */
	public static HashMap parseChildren(Element element) {
		HashMap values = new HashMap();

		if (element == null) {
			return values;
		}

		String itemValue;
		Node valueNode;

		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (!(children.item(i) instanceof Element)) {
				continue;
			}

			Element child = (Element) children.item(i);
			itemValue = "";

			if ((valueNode = child.getFirstChild()) != null) {
				itemValue = valueNode.getNodeValue();
			}

			values.put(child.getNodeName(), itemValue);
		}

		return values;
	}

	public final Element getActionElement() {
		return actionElement;
	}

	public final void setActionElement(Element actionElement) {
		this.actionElement = actionElement;
	}

	public final Element getHeadElement() {
		return headElement;
	}

	public final void setHeadElement(Element headElement) {
		this.headElement = headElement;
	}

	public final String getActionType() {
		return actionType;
	}

	public final void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public final int getActionVersion() {
		return actionVersion;
	}

	public final void setActionVersion(int actionVersion) {
		this.actionVersion = actionVersion;
	}

	public final int getEventType() {
		return eventType;
	}

	public final void setEventType(int eventType) {
		this.eventType = eventType;
	}

	public final boolean isBlocking() {
		return blocking;
	}

	public final void setBlocking(boolean blocking) {
		this.blocking = blocking;
	}

	public final boolean isDebug() {
		return debug;
	}

	public final void setDebug(boolean debug) {
		this.debug = debug;
	}

	public final int getSequence() {
		return sequence;
	}

	public final void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public final String getActionId() {
		return actionId;
	}

	public final void setActionId(String actionId) {
		this.actionId = actionId;
	}

	public final Throwable getLastError() {
		return lastError;
	}

	public final void setLastError(Throwable lastError) {
		this.lastError = lastError;
	}

	/**
	 * Returns the map itself, so a caller's changes show in this request.
	 */
	public final HashMap getPayload() {
		return payload;
	}

	/**
	 * Stores the given map as it is; lookup and toString treat a null map as empty.
	 */
	public final void setHeaders(HashMap headers) {
		this.headers = headers;
	}

	public final HashMap getHeaders() {
		return headers;
	}

	public final void setPayload(HashMap payload) {
		this.payload = payload;
	}

	public final String getBody() {
		return body;
	}

	public final void setBody(String body) {
		this.body = body;
	}

	public final String getReturnQueueValue() {
		return returnQueue;
	}

	public final void setReturnQueue(String returnQueue) {
		this.returnQueue = returnQueue;
	}

	public final int getProtocolVersion() {
		return protocolVersion;
	}

	public final void setProtocolVersion(int protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	public final int getStatus() {
		return status;
	}

}
