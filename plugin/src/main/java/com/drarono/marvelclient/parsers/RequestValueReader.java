package com.drarono.marvelclient.parsers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.drarono.marvelclient.EclipseRuntime;
import com.drarono.rpc.logging.MqLogger;
import com.drarono.rpc.mqrequest.ActionRequest;
import com.drarono.rpc.mqrequest.XmlResponse;

/** 
 * Helper class to parse values retrieved from XML.
 */
public class RequestValueReader {
	private int    count     = 0;
	private String summary   = "";
	private String separator = "";

	/**
	 * Get a value from the request object and use the default if it's empty. 
	 * 
	 * @param request ActionRequest object
	 * @param name name of the value to read
	 * @param defaultValue default value if requested value is empty
	 * @return the trimmed value, or <tt>defaultValue</tt> if it is empty
	 */
	public static String getString(final ActionRequest request, final String name, final String defaultValue) {
		// Whitespace-only values count as empty and give the default.
		String result = request.getPayloadValue( name ).trim();
		if ( result.length() == 0 ) result = defaultValue;
		return result;
	}

	/**
	 * Convenience function to check values. 
	 * 
	 * @param value Value to be checked
	 * @param defaultValue value to return if value is null or empty
	 * @return <tt>value</tt> trimmed if not <tt>null</tt> and not an empty string, otherwise <tt>defaultValue</tt>
	 */
	public static String orDefault(final String value, final String defaultValue) {
		String result = defaultValue;
		String tmp;
		// The trimmed value is returned, so "  x " gives "x".
		if (value!=null && (tmp = value.trim()).length()>0) result = tmp;
		return result;
	}
	
	/**
	 * Get an integer value from the request object and use the default if it's empty or not a number. 
	 * 
	 * @param request ActionRequest object
	 * @param name name of the value to read
	 * @param defaultValue default value if requested value is empty or not a number
	 * @return the parsed value, or <tt>defaultValue</tt>
	 */
	public static int getInt(final ActionRequest request, final String name, final int defaultValue) {
		return parseIntOr(request.getPayloadValue( name ).trim(), defaultValue);
	}
	
	public static int parseIntOr(final String value, final int defaultValue) {
		// Null, empty and unparseable text such as "12a" all give the default.
		if (value!=null&&value.length()>0) {
			try {
				return Integer.parseInt(value);
			} catch (Exception ignore) {
			}
		}
		return defaultValue;
	}
	
	/**
	 * Get a boolean value from the request object and use the default if it's empty or not recognized. 
	 * 
	 * @param request ActionRequest object
	 * @param name name of the value to read
	 * @param defaultValue default value if requested value is empty or not recognized
	 * @return the parsed value, or <tt>defaultValue</tt>
	 */
	public static boolean getBoolean(final ActionRequest request, final String name, final boolean defaultValue) {
		// Lowercased here, and again inside parseBoolean.
		return parseBoolean(request.getPayloadValue( name ).trim().toLowerCase(), defaultValue);
	}
	
	public static boolean parseBoolean(final String value, final boolean defaultValue) {
		boolean result = defaultValue;
		if (value!=null&&value.length()>0) {
			String tmp = value.toLowerCase();
			// Recognised words are matched after lowercasing. Any other text, such as "maybe",
			// leaves the default unchanged; "ok" counts as true.
			if ( tmp.equals( "true" ) || tmp.equals ( "yes" ) || tmp.equals( "1" ) || tmp.equals ( "on" ) || tmp.equals( "ok" ) ) {
				result = true;
			}
			if ( tmp.equals( "false" ) || tmp.equals ( "no" ) || tmp.equals( "0" ) || tmp.equals ( "off" ) ) {
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * Copy this action request object. 
	 * 
	 * @param request ActionRequest object to be copied
	 * @return A copy of given <tt>request</tt> object, if successful, <tt>null</tt> otherwise.
	 */
	public static ActionRequest copyRequest(final ActionRequest request) {
		ActionRequest result = new ActionRequest();
		try {
			// Valued attributes
			result.setActionType( request.getActionType() );
			result.setActionVersion( request.getActionVersion() );
			result.setBlocking( request.isBlocking() );
			result.setDebug( request.isDebug() );
			result.setEventType( request.getEventType() );
			result.setProtocolVersion( request.getProtocolVersion() );
			result.setActionId( request.getActionId() );
			result.setReturnQueue ( request.getReturnQueueValue() );
			result.setSequence( request.getSequence() );
			result.setBody( request.getBody() );
			// Object references
			result.setActionElement( (Element) request.getActionElement().cloneNode( true ) );
			result.setHeadElement( (Element) request.getHeadElement().cloneNode( true ) );
			result.setHeaders( new HashMap( request.getHeaders() ) );
			result.setPayload( new HashMap( request.getPayload() ) );
		} catch (Exception e) {
			result = null;
			MqLogger.getInternalLogger().log(Level.WARNING,"MCP124E0124: RequestObject cannot be copied",e);
		}
		return result;
	}
	
	/**
	 * Retrieve value of an XML text node. 
	 * 
	 * @param currentNode XML node which contains the desired text value
	 * @return Value of text node, if found, an empty string otherwise
	 */
	public static String getText(final Element currentNode) {
		if (currentNode==null) return "";
		if (currentNode.getFirstChild()==null) return "";
		// Only the first child's value is returned, so text split around a comment or child
		// element yields just its first part. An element child yields null.
		return currentNode.getFirstChild().getNodeValue();
	}
	
	/**
	 * Retrieve all xml elements with given name. 
	 * 
	 * @param request Action request
	 * @param name Node name of the (child or child-children) nodes to search; no xpath usable
	 * @return List of maps with the child values of the found elements, sorted by their <tt>order</tt> attribute, <tt>null</tt> if none found
	 */
	public static List getElements(final ActionRequest request, final String name) {
		// Returns null rather than an empty list when nothing matches.
		if (request==null||name.length()==0) return null;
		Element actionElement = request.getActionElement();
		
		// getElementsByTagName searches descendants only, never the action element itself; the
		// else branch covers that case.
		NodeList options = actionElement.getElementsByTagName(name);
		List result = null;
		
		if (options!=null&&options.getLength()>0) {
			// Matching descendant elements
			result = new ArrayList();
			for (int i = 0; i < options.getLength(); i++) {
				Element optionElement = (Element)options.item(i);
				HashMap values = ActionRequest.parseChildren(optionElement);				
				String order = "0";
				if (optionElement.hasAttribute("order")) {
					order = optionElement.getAttribute("order");
				}				
				// A child named "order" in the parsed values is overwritten by the attribute,
				// which defaults to "0".
				values.put("order", order);
				CaseInsensitiveElementMap valueMap = new CaseInsensitiveElementMap(values);
				valueMap.setElement(optionElement);
				result.add(valueMap);
			}
			OrderComparator comp = new OrderComparator();
			try {
				// A sorting failure is only logged, and the list keeps document order.
				Collections.sort(result,comp);
			} catch (Exception e) {
				MqLogger.getInternalLogger().log(Level.WARNING,"MCP124M0242: Error sorting node list",e);
			}
		} else {
			if ( actionElement.getNodeName().equals( name ) ) {
				// The action element itself matches
				result = new ArrayList();
				
				HashMap values = ActionRequest.parseChildren(actionElement);
				values.put("order", "0");
				CaseInsensitiveElementMap valueMap = new CaseInsensitiveElementMap(values);
				valueMap.setElement(actionElement);
				result.add(valueMap);
			}
		}
		
		return result;
	}
	
	/**
	 * Retrieve values of all given children of the given parent node.
	 * 
	 * @param request Action request
	 * @param parent Name of the parent nodes to search for, no xpath usable
	 * @param name Name of the direct child nodes whose text should be used
	 * @return List of found values as strings, <tt>null</tt> if none found
	 */
	public static List getTexts(final ActionRequest request, final String parent, final String name) {
		if (request==null) return null;
		Element currentNode = request.getActionElement();
		return getChildTexts(currentNode,parent,name);
	}

	/**
	 * Retrieve the texts of all children with a given name of the given parent nodes.
	 * 
	 * @param currentNode XML node to search
	 * @param parent Name of parent node(s) to search for, no xpath usable; if null or 0-length, any name is accepted
	 * @param name Name of the direct children to read; if null or 0-length, <tt>null</tt> is returned
	 * @return List of texts of the found child nodes
	 */
	public static List getChildTexts(final Element currentNode, final String parent, final String name) {
		if (currentNode==null) return null;
		if (name==null||name.length()==0) return null;		
		String parentToCheck = parent;
		// "*" matches every descendant element, so each of them is checked as a parent.
		if (parentToCheck==null||parentToCheck.length()==0) parentToCheck = "*";
		NodeList values = currentNode.getElementsByTagName(parentToCheck);
		List result = null;
		// The result is null when no parent matched, but an empty list when parents exist without
		// a matching child.
		if (values!=null&&values.getLength()>0) {
			result = new ArrayList();
			for (int i=0;i<values.getLength();i++) {
				Element parentElement = (Element) values.item(i);
				NodeList children = parentElement.getChildNodes();
				
				// Iterate through children to find desired node
				for (int j=0;j<children.getLength();j++) {
					// Only direct element children are checked, not deeper descendants.
					if ((children.item(j) instanceof Element)) {
						Element ele = (Element) children.item(j);
						if (ele.getNodeName().equals(name)) {
							result.add( getText ( ele ) );
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Logs the failure and schedules a rerun of the request after <tt>delay</tt> milliseconds,
	 * unless the retry limit is reached.
	 */
	public static void scheduleRetry(final ActionRequest request, final XmlResponse response, final long delay, final int attempts, final String message) {
		if (request==null) return;
		
		final double inSeconds = delay / 1000.0;
		int runCount;		
		runCount = EclipseRuntime.getInstance().nextRequestCount(request);
		
		// Once runCount exceeds 5 no job is scheduled, but the failure is still logged and
		// added to the response.
		final boolean disable = runCount>5;
		String logMessage = "MCP124M0270: "+message;

		if (disable) {
			logMessage += " Maximum retry count reached. This action will not be re-run again until the next client restart.";
		} else {
			logMessage += " Action will be re-run in "+inSeconds+" seconds.";
		}

		MqLogger.getInternalLogger().log(Level.WARNING,logMessage);
		
		if (response!=null) {
			response.addLog(logMessage, null);
		}
		
		if (disable) return;
		
		// The request is flagged before the job is scheduled.
		if (request instanceof ActionRequestParser) {
			((ActionRequestParser)request).setRerun(true);
		}
		
		RerunActionJob rerun = new RerunActionJob(request);		
		// A system job, run after delay milliseconds; 2500 is logged as "2.5 seconds".
		rerun.setSystem(true);
		rerun.schedule(delay);
		
	}

	/**
	 * Returns the first localized message found in the cause chain, or the class name if there is none.
	 */
	public static String describeError ( final Throwable t ) {
		if ( t == null )
			return null;
		String message = t.getLocalizedMessage();
		Throwable cause = t.getCause();
		// Walks the cause chain until a message is found. For example, a message-less exception
		// wrapping one with "timeout" gives "timeout". With no message anywhere, the outer class
		// name is used.
		while ( message == null )
			if ( cause != null ) {
				message = cause.getLocalizedMessage();
				cause = cause.getCause();
			} else {
				message = t.getClass().toString();
			}
		return message;
	}	
	
	public int    getCount   () { return count; }
	public String getSummary () { return summary; }

	// Counts and lists the names of values that differ from their defaults
	private void appendEntry ( final String name, final boolean isDef ) {
		if ( !isDef ) {
			++count;
			// Non-default names "a" then "b" give count 2 and summary "a; b".
			summary += separator + name;
			separator = "; ";
		}
	}
	
	public boolean trackBoolean ( final ActionRequest request, final String name, final boolean defaultValue ) {
		boolean value = getBoolean( request, name, defaultValue );
		appendEntry ( name, value==defaultValue );
		return value;
	}
	
	public String trackString ( final ActionRequest request, final String name, final String defaultValue ) {
		String value = getString( request, name, defaultValue );
		// getString returns null only when the value is empty and the default is null, which
		// counts as default.
		if (value==null) {
			if (defaultValue==null) {
				appendEntry ( name, true );
			} else {
				appendEntry ( name, false );
			}
		} else {
			appendEntry ( name, value.equals( defaultValue ) );
		}
		return value;
	}
	
	public int trackInt ( final ActionRequest request, final String name, final int defaultValue ) {
		int value = getInt( request, name, defaultValue );
		appendEntry ( name, value==defaultValue );
		return value;
	}
	
	public boolean trackFlag ( final String name, final boolean value, final boolean defaultValue ) {
		appendEntry ( name, value==defaultValue );
		return value;
	}
}
