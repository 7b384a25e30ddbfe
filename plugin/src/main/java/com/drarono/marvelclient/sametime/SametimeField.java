package com.drarono.marvelclient.sametime;

import java.util.logging.Level;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.drarono.marvelclient.parsers.RequestValueReader;
import com.drarono.rpc.logging.MqLogger;

/**
 * An individual Sametime field.
 * 
 * Format is:
 * 
 * 		<property><n>guid</n><v>12345</v><c>always</c></property>
 * 
 * Properties are:
 * 		<n>name</n>
 * 		<v>value</v>
 * 		<c>always</c> | <c>onlynew</c>
 * 		<r>true</r>   | <r>false</r>
 */
public final class SametimeField {
	
	/** Property name/value/condition */
	private String name = "";
	private String value = "";
	private String condition = "always";
	private boolean reset = false;
	
	/**
	 * Constructor
	 */
	public SametimeField() {
	}

	/**
	 * Parse the XML to define the field
	 */
	public final boolean parse(Element node) {
		
		// -- check
		if (node==null)
			return false;

		try {
			
			// -- flag
			boolean parsed = false;
			
			// -- loop through child nodes
			NodeList children = node.getChildNodes();
			for (int i=0; i<children.getLength(); ++i) {

				// -- get the field element
				if (children.item(i) instanceof Element) {
					Element field = (Element)children.item(i);
					
					// -- name
					if (field.getNodeName().toLowerCase().equals("n")) {
						this.name = getNodeText(field);
						// parse returns true only when the last <n> holds non-empty text, so an
						// empty later <n> undoes an earlier one. An <n> whose first child is an
						// element yields null text and throws here.
						parsed = (this.name.length() > 0);
					}
					// -- value
					if (field.getNodeName().toLowerCase().equals("v")) {
						this.value = getNodeText(field);
						this.value.length();
					}
					// -- condition
					if (field.getNodeName().toLowerCase().equals("c")) {
						// Stored as given, with its case. An empty <c> reads back as "always"
						// through getCondition.
						this.condition = getNodeText(field);
					}
					// -- reset flag
					if (field.getNodeName().toLowerCase().equals("r")) {
						this.reset  = RequestValueReader.parseBoolean(getNodeText(field), false);
					}
				}
			}
			
			// -- return whether it was parsed
			return parsed;
		}
		catch (Exception e) {
			// [MCP126E0060] Error parsing Sametime field node
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP126E0060: Error parsing Sametime field node", e); // [MCP126E0060]
			// Rethrown after logging. SametimeSettings.parse catches it, records parseError and
			// returns false.
			throw e;
		}
	}
	
	/**
	 * Get the text value of this element node. 
	 */
	private static String getNodeText(Element node) {
		
		// -- check input
		if (node==null)
			return "";
		
		// -- return the first child's value
		if (node.getFirstChild()==null)
			return "";
		// Only the first child node is read, so text split by a comment yields just the first
		// part. An element as first child gives null, per DOM.
		return node.getFirstChild().getNodeValue();
	}
	
	/** Get the condition ("onlynew" is only for new objects, anything else is always) */
	public final String getCondition() { if (this.condition==null || this.condition.length()==0) return "always"; return this.condition; }
	/** Get the field name */
	public final String getName() { return this.name; }
	/** Get the field value */
	public final String getValue() { return this.value; }
}
