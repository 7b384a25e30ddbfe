package com.drarono.rpc.mqrequest;

import java.util.logging.Level;

import org.apache.commons.lang.StringEscapeUtils;

import com.drarono.rpc.logging.MqLogger;

/**
 * Response to an action request: collects the XML body to return and an optional error.
 * The response is passed to the result formatter so that it can be written back.
 *
 */
public final class XmlResponse {
	private ActionRequest request = null;
	
	private String xmlBody = "";
	private String extra = "";
	private String actionName = "";

	private int errorCode = 0;
	private String errorMessage = null;

	public XmlResponse() {}

	public XmlResponse(ActionRequest request, ActionHandler act) {
		this.request = request;
		// Keeps only the simple class name, so act must not be null.
		this.actionName = act.getClass().getSimpleName();
	}

	public final ActionRequest getRequest() {
		return request;
	}

	public final void setRequest(ActionRequest request) {
		this.request = request;
	}

	public final String getXmlBody() {
		return xmlBody;
	}
	
	public final String getExtra() {
		return extra;
	}

	public final int getErrorCode() {
		return errorCode;
	}

	public final void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public final String getErrorMessage() {
		return errorMessage;
	}

	public final void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public final void setError(int errorCode, String errorMessage) {
		// The message is also written into the body as a log element, so it appears in the body as
		// well as in the error fields.
		addLog(errorMessage, "error=\"true\"");
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public final void addLog(String message, String attributes) {
		appendXml("log", attributes, message);
	}

	public final void appendElement(String name, String body) {
		// The name is inserted unescaped; only the body text is escaped.
		xmlBody += buildElement(name, null, body);
	}
	
	private void appendXml(String name, String attributes, String body) {
		xmlBody += buildElement(name, attributes, body);
	}

	public final void appendText(String text) {
		// Appended verbatim with no escaping, so the caller must supply well-formed XML.
		xmlBody += text;
	}

	private static String escapeXml(String text) {
		try {
			return StringEscapeUtils.escapeXml(text);
		} catch (Exception ex) {
			// On failure, the text is logged and returned unescaped rather than being dropped.
			MqLogger.getInternalLogger().log(Level.WARNING, "Error in xmlStringify for: " + text, ex);
		}
		
		return text;
	}

	public final String buildElement(String name, String attributes, String body) {
		String attributeText = "";
		
		// Null or empty attributes add nothing. Otherwise they are inserted verbatim after one
		// space. Example: ("log", "error=\"true\"", "a<b") gives <log error="true">a&lt;b</log>.
		if (attributes != null && attributes.length() > 0) {
			attributeText = " " + attributes;
		}

		return "<" + name + attributeText + ">" + escapeXml(body) + "</" + name + ">";
	}

}
