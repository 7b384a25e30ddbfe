/*
 * Reads a request element into this action request. The head is deep-copied and its children
 * become header fields, which are checked; the body is then deep-copied into the payload. parse
 * stores a status code on each failure path: 2 for a null root, 3 when head or body cannot be
 * read, 7 for a missing type or ID, and 6 for a protocol version other than 1. It returns 0 once
 * the body is parsed.
 */
package com.drarono.marvelclient.parsers;

import java.util.logging.Level;

import org.w3c.dom.Element;

import com.drarono.rpc.logging.MqLogger;
import com.drarono.rpc.mqrequest.ActionRequest;

public final class ActionRequestParser extends ActionRequest {

	public ActionRequestParser() {
		// Default reply queue; parse overwrites it from the mq header and falls back to this same
		// name when that header is empty.
		returnQueue="MC_ECLIPSE_PLUGIN_TO_DLL";		
	}

	/**
	 * Parses the header and body of the given root node and validates the header values.
	 * 
	 * @param rootNode root element of the request
	 * @return status code, 0 on success
	 */
	@Override
	public final int parse(final Element rootNode) {
		if (rootNode==null) {
			status = 2;
			return status;
		}
		
		try {
			// If there is no head element, item(0) returns null and the cast call throws; the
			// catch turns that into status 3.
			headElement = (Element) rootNode.getElementsByTagName("head").item(0).cloneNode(true);
			headers = ActionRequest.parseChildren(headElement);
		} catch (Exception e) {
			lastError = e;
			MqLogger.getInternalLogger().log(Level.WARNING,"MCP121E0063: Error parsing header node",e);
			status = 3;
			return status;
		}
		
		actionType = getHeaderValue("type");
		actionVersion = parseIntOrZero(getHeaderValue("type_version"));
		sequence = parseIntOrZero(getHeaderValue("sequence"));
		actionId = getHeaderValue("ID");
		returnQueue = getHeaderValue("mq");		
		debug = parseBooleanOrFalse(getHeaderValue("debug"));
		blocking = parseBooleanOrFalse(getHeaderValue("blocking"));
		// The protocol_version header is stored in protocolVersion and must equal 1, as checked further
		// down.
		protocolVersion = parseIntOrZero(getHeaderValue("protocol_version"));
		
		if (actionType==null||actionType.length()==0) {
			lastError = new Exception("No action type found");
			lastError.fillInStackTrace();
			status = 7;
			MqLogger.getInternalLogger().log(Level.WARNING,"MCP121E0084: "+lastError.getMessage(),lastError);
			return status;
		}
				
		if (actionId==null||actionId.length()==0) {
			lastError = new Exception("No ID found");
			lastError.fillInStackTrace();
			status = 7;
			MqLogger.getInternalLogger().log(Level.WARNING,"MCP121E0094: "+lastError.getMessage(),lastError);
			return status;
		}
		
		// A missing mq header is not an error, unlike a missing type or ID, which stop parsing
		// with status 7.
		if (returnQueue==null||returnQueue.length()==0) {
			returnQueue = "MC_ECLIPSE_PLUGIN_TO_DLL";
		}
		
		// Maps the event header case-insensitively: startup gives 1, shutdown 2, workspaceReady
		// 10, and anything else or no header gives 0.
		eventType = 0;
		String strEvent = getHeaderValue("event");
		if (strEvent!=null) {
			if (strEvent.equalsIgnoreCase("startup")) {
				eventType = 1;
			} else if (strEvent.equalsIgnoreCase("shutdown")) {
				eventType = 2;
			} else if (strEvent.equalsIgnoreCase("workspaceReady")) {
				eventType = 10;
			}
		}
		
		// This check runs after the headers and event are stored, so a rejected request still
		// carries them but has no body parsed.
		if (protocolVersion!=1) {
			lastError = new Exception("Invalid protocol_version: "+protocolVersion);
			lastError.fillInStackTrace();
			status = 6;
			MqLogger.getInternalLogger().log(Level.WARNING,"MCP121E0120: "+lastError.getMessage(),lastError);
			return status;
		}
		
		try {
			// Same pattern as the head: a missing body element fails the cast call and yields
			// status 3.
			actionElement = (Element) rootNode.getElementsByTagName("body").item(0).cloneNode(true);
			payload = ActionRequest.parseChildren(actionElement);
		} catch (Exception e) {
			lastError = e;
			MqLogger.getInternalLogger().log(Level.WARNING,"MCP121E0142: Error parsing body node",e);
			status = 3;
			return status;
		}
		
		return 0;
	}
	
	/**
	 * "12" gives 12, while "" or "x1" gives 0.
	 */
	private static int parseIntOrZero ( String value ) {
		if ( value.length() == 0 )
			return 0;
		try {
			return Integer.parseInt( value );
		} catch ( Exception e ) {
			return 0;
		}
	}
	
	/**
	 * Boolean.parseBoolean is true only for "true" in any case, so "yes" or "1" give false here.
	 */
	private static boolean parseBooleanOrFalse ( String value ) {
		if ( value.length() == 0 )
			return false;
		try {
			return Boolean.parseBoolean( value );
		} catch ( Exception e ) {
			return false;
		}
	}
	
	/**
	 * Set by RequestValueReader.scheduleRetry just before it schedules a RerunActionJob for this
	 * request.
	 */
	private boolean rerun;
	
	public final boolean getRerun () {
		return rerun;
	}
	
	public final void setRerun ( final boolean rerun ) {
		this.rerun = rerun;
	}

}
