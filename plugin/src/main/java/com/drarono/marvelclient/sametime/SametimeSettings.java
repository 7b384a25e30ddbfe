package com.drarono.marvelclient.sametime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.drarono.marvelclient.parsers.RequestValueReader;
import com.drarono.rpc.logging.MqLogger;

/**
 * Sametime configuration settings, which are set from XML.
 */
public final class SametimeSettings {
	
	/** Action to perform for this Sametime action */
	private String action;
	
	/** Whether to "Set All Server Connections to Managed" */
	private boolean setManaged = true;
	
	/** collections of patterns (match, exclude,		 -- ArrayList<NameMatcher> objects) */
	private HashMap patterns;
	private boolean excludeManaged = false;
	
	/** Available fields (key is lowercase field name, value is SametimeField object) */
	private HashMap fields;

	/** If caught an exception parsing this configuration */
	private Exception parseError;
	
	/** Option to fix (delete) empty communities */
	private boolean fixEmptyCommunities = true;
	
	/** Option to allow new buddy list communities */
	private boolean allowNewBuddyListCommunities = true;
	
	/** Whether or not to monitor for buddy list changes */
	private boolean addDeleteListener = true;
	
	/**
	 * Constructor
	 */
	public SametimeSettings() {
		
		this.fields = new HashMap();
		this.patterns = new HashMap();
	}
	
	/**
	 * Parse the Sametime props XML
	 * 
	 *		<marvelsametime>
	 *			<action>new</action>
	 *				... fields
	 *		</marvelsametime>
	 */
	public final boolean parse(Element marvelElement) {
		
		// -- check
		if (marvelElement==null)
			return false;
		
		try {
			
			// -- loop through child nodes
			NodeList nodes = marvelElement.getChildNodes();
			// Element names are compared in lower case, so <Match> and <match> are treated alike.
			// A later element with the same name overwrites earlier single-valued settings such as
			// action.
			for (int i=0; i<nodes.getLength(); ++i) {
				
				// -- get the element
				if (nodes.item(i) instanceof Element) {
					Element node = (Element)nodes.item(i);
					
					// -- action
					if (node.getNodeName().toLowerCase().equals("action")) {
						this.action = RequestValueReader.getText(node);
						if (this.action.length()>0) {

						}
					}
					
					// -- whether to set accounts to Managed, or not
					if (node.getNodeName().toLowerCase().equals("set_managed")) {
						String flag = RequestValueReader.getText(node);
						// false is passed as the second argument here, although the field starts
						// as true.
						this.setManaged = RequestValueReader.parseBoolean(flag, false);
					}
					
					// -- get all patterns to match
					if (node.getNodeName().toLowerCase().equals("match")) {
						
						// -- loop through sub nodes
						NodeList pat = node.getChildNodes();
						for (int j=0; j<pat.getLength(); ++j) {
							
							// -- get the element
							if (pat.item(j) instanceof Element) {
								// The collection key is the parent name joined to the child name
								// and lower-cased by addPattern. For example, <match><servername>
								// gives "matchservername", which getServerNamePatterns reads.
								// Other child names create collections that no getter reads.
								Element pattern = (Element)pat.item(j);
								
								// -- add it
								addPattern(node.getNodeName()+pattern.getNodeName(), RequestValueReader.getText(pattern));
							}
						}
					}
					
					// -- get all patterns to exclude
					if (node.getNodeName().toLowerCase().equals("exclude")) {
						
						// -- loop through sub nodes
						NodeList pat = node.getChildNodes();
						for (int j=0; j<pat.getLength(); ++j) {
							
							// -- get the element
							if (pat.item(j) instanceof Element) {
								// <managed> under <exclude> sets a flag and never becomes a
								// pattern entry.
								Element pattern = (Element)pat.item(j);
								
								// -- check managed
								if (pattern.getNodeName().toLowerCase().equals("managed")) {
									this.excludeManaged = RequestValueReader.parseBoolean(RequestValueReader.getText(pattern), true);
								}
								else {
									// -- add the pattern
									addPattern(node.getNodeName()+pattern.getNodeName(), RequestValueReader.getText(pattern));
								}
							}
						}
					}
					
					// -- get fields
					if (node.getNodeName().toLowerCase().equals("fields")) {
						
						// -- loop through sub nodes
						NodeList props = node.getChildNodes();
						for (int j=0; j<props.getLength(); ++j) {
							
							// -- get the element
							if (props.item(j) instanceof Element) {
								Element field = (Element)props.item(j);

								// -- parse/add a field
								{
									// Fields without non-empty <n> text are dropped. A later field
									// with the same name, ignoring case, replaces the earlier one.
									// An exception rethrown by SametimeField.parse aborts the
									// whole parse.
									SametimeField sametimeField = new SametimeField();
									if (sametimeField.parse(field)) {
										// -- add the field
										this.fields.put(sametimeField.getName().toLowerCase(), sametimeField);
									}
								}
							}
						}
					}

					
					// -- get options
					if (node.getNodeName().toLowerCase().equals("options")) {
						
						// -- loop through sub nodes
						NodeList options = node.getChildNodes();
						for (int j=0; j<options.getLength(); ++j) {
							
							// -- get the element
							if (options.item(j) instanceof Element) {
								Element option = (Element)options.item(j);
								
								if (option.getNodeName().equalsIgnoreCase("fixEmptyCommunities")) {
									String flag = RequestValueReader.getText(option);
									this.fixEmptyCommunities = RequestValueReader.parseBoolean(flag, true);
								}
								
								if (option.getNodeName().equalsIgnoreCase("allowNewBuddyListCommunities")) {
									String flag = RequestValueReader.getText(option);
									this.allowNewBuddyListCommunities = RequestValueReader.parseBoolean(flag, true);
								}
								
								if (option.getNodeName().equalsIgnoreCase("addDeleteListener")) {
									String flag = RequestValueReader.getText(option);
									this.addDeleteListener = RequestValueReader.parseBoolean(flag, true);
								}
							}
						}
					}
				}
			}
			
			// -- successfully parsed
			return true;
		}
		catch (Exception e) {					
			// [MCP125E0106] Error parsing Sametime message body
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP125E0106: Error parsing Sametime message body", e);
			// Settings parsed before the failure are kept. Only parseError and the false result
			// mark the partial state.
			this.parseError = e;
		}
		return false;
	}
	
	/**
	 * It's okay to set this Sametime field if it is defined and its condition allows it
	 */
	public final boolean isFieldEnabled(String label, boolean isAccountNew) {
		
		// -- find the field
		SametimeField field; if ((field = findField(label)) == null)
			return false;
		
		// -- if the condition is to set it only when creating new; return false if not a new entry
		if (field.getCondition().equals("onlynew") && !isAccountNew)
			return false;
		
		// Enabled even when the value is empty. The condition check is case-sensitive: only
		// "onlynew" limits a field to new accounts, so "OnlyNew" behaves as always.
		return true;
	}
	
	/**
	 * Return whether the specified string property should be modified
	 */
	public final boolean isStringChanged(String label, boolean isAccountNew, String value) {
		
		// -- field is not defined
		if (!isFieldEnabled(label, isAccountNew))
			return false;
		
		// -- check if it's changed
		if (getFieldValueOrEmpty(label).equals(value))
			return false;
		// Changed means the configured value differs from the given one. The comparison is
		// case-sensitive, and a null value always counts as changed.
		return true;
	}

	/**
	 * Return whether the specified boolean property should be modified
	 */
	public final boolean isBooleanChanged(String label, boolean isAccountNew, boolean defaultValue) {
		
		// -- field is not defined
		if (!isFieldEnabled(label, isAccountNew))
			return false;
		
		// -- check if it's changed
		if (RequestValueReader.parseBoolean(getFieldValueOrEmpty(label), defaultValue) == defaultValue)
			return false;
		// True only when parsing the field text gives the opposite of defaultValue, which is also
		// passed to parseBoolean as its second argument.
		return true;
	}
	
	/**
	 * Return whether the specified int property should be modified
	 */
	public final boolean isIntChanged(String label, boolean isAccountNew, int value) {
		
		// -- field is not defined
		if (!isFieldEnabled(label, isAccountNew))
			return false;
		
		// -- check if it's changed
		if (RequestValueReader.parseIntOr(getFieldValueOrEmpty(label), value) == value)
			return false;
		// Unchanged when parseIntOr returns the current value, which is also its second argument.
		// For example, with current value 5, field "5" gives false and field "8" gives true.
		return true;
	}
	
	/**
	 * Find the field with the specified name
	 */
	private SametimeField findField(String label) {
		
		// Lookup ignores case because parse stores keys lower-cased. A null or empty label, or an
		// empty map, gives null.
		if (this.fields != null && this.fields.size() != 0 && label != null && label.length()!=0)
			return (SametimeField)this.fields.get(label.toLowerCase());
		return null;
	}
	
	/**
	 * Get the value of the specified field as a String (returns null if not found)
	 */
	public final String getFieldValue(String label) {
		
		SametimeField field;
		if ((field = findField(label)) == null)
			return null;
		return field.getValue();
	}
	
	/**
	 * Get the string value of the field, or empty if not found
	 */
	public final String getFieldValueOrEmpty(String label) {
		
		String value; if ((value = getFieldValue(label)) == null)
			return "";
		return value;
	}
	

	
	/**
	 * Return the text of any errors that happened compiling the expressions
	 */
	public static String errorMessages(ArrayList expressions) {
		
		// -- get the expressions
		String errors = "";
		String sep = "";
		for (Iterator patterns = expressions.iterator(); patterns.hasNext(); ) {
			NameMatcher pattern = (NameMatcher)patterns.next();
			
			// -- it has a compile error - append it
			if (pattern.hasCompileError()) {
				errors += sep + pattern.getCompileError().getLocalizedMessage();
				// The separator is set only after the first error, so there is no leading
				// separator. For example, two failing patterns give "m1; m2", and none gives "".
				sep = "; ";
			}
		}
		return errors;
	}

	/**
	 * Return the list of patterns as text
	 */
	public static String patternsText(ArrayList expressions) {
		
		// -- get the expressions
		String txt = "";
		String sep = "";
		for (Iterator patterns = expressions.iterator(); patterns.hasNext(); ) {
			NameMatcher pattern = (NameMatcher)patterns.next();
			
			// -- get the expression
			txt += sep + pattern.getExpression();
			// For example, patterns a and b give "a | b", and an empty list gives "".
			sep = " | ";
		}
		return txt;
	}

	/**
	 * Match the string against any of the patterns.  If there are no patterns, use defaultResult.
	 */
	public static boolean matchesAny(String value, ArrayList nameMatchers, boolean defaultResult) {
		
		// -- no expressions
		if (nameMatchers==null || nameMatchers.size()==0)
			return defaultResult;
		
		// -- insure it exists
		if (value==null)
			value = "";
		
		// -- check each pattern
		boolean matched = false;
		// Every matcher runs; the loop does not stop at the first hit. A matcher with a compile
		// error never matches. A null value was turned into "", so ".*" still matches it.
		for (Iterator m = nameMatchers.iterator(); m.hasNext(); ) {
			NameMatcher match = (NameMatcher)m.next();
			if (match.matches(value))
				matched = true;
		}
		return matched;
	}
	
	/** Get the action */
	public final String getAction() { return this.action; }
	
	/** Add a name pattern (case-insensitive regular expression string to match) to the named collection */
	public final void addPattern(String label, String pattern) {
		
		// -- insure it exists
		label = label.toLowerCase();
		// The collection is created even for a blank pattern, so the label exists with an empty
		// list. matchesAny treats that the same as no patterns. label must not be null.
		if (!this.patterns.containsKey(label))
			this.patterns.put(label, new ArrayList());
		
		// -- add it
		if (pattern != null && pattern.trim().length()>0)
			((ArrayList)this.patterns.get(label)).add(new NameMatcher(pattern));
	}
	
	/** Get the patterns, if any are defined (not null) */
	private ArrayList getPatterns(String label) {
		
		label = label.toLowerCase();
		if (this.patterns.containsKey(label))
			return (ArrayList)this.patterns.get(label);
		// The fresh list is not stored, so adding to it changes nothing.
		return new ArrayList();
	}
	
	/** Get the server name patterns, if any are defined (not null) */
	public final ArrayList getServerNamePatterns() { return getPatterns("matchservername"); }
	/** Add a server name pattern (regex string) to the list */
	public final void addServerNamePattern(String pattern) { addPattern("matchservername", pattern); }
	/** Get included user name patterns, if any are defined (not null) */
	public final ArrayList getUserNamePatterns() { return getPatterns("matchusername"); }
	/** Get the included server reverse proxy patterns, if any are defined (not null) */
	public final ArrayList getReverseProxyPatterns() { return getPatterns("matchreverseproxy"); }
	
	/** Get excluded server name patterns, if any are defined (not null) */
	public final ArrayList getExcludeServerNamePatterns() { return getPatterns("excludeservername"); }
	/** Get excluded user name patterns, if any are defined (not null) */
	public final ArrayList getExcludeUserNamePatterns() { return getPatterns("excludeusername"); }
	/** Get the excluded reverse proxy patterns, if any are defined (not null) */
	public final ArrayList getExcludeReverseProxyPatterns() { return getPatterns("excludereverseproxy"); }

	/** If there was a problem parsing this configuration an exception is returned here */
	public final Exception getParseError() { return this.parseError; }
	
	/** Clear all server filter patterns */
	public final void clearServerNamePatterns() { this.patterns.remove("matchservername"); this.patterns.remove("excludeservername");}
	/** Clear all server reverse proxy patterns */
	public final void clearReverseProxyPatterns() { this.patterns.remove("matchreverseproxy"); this.patterns.remove("excludereverseproxy"); }

	/** Get the "Set all modified accounts to Managed" flag */
	public final boolean isSetManaged() { return this.setManaged; }
	
	/** Return true if managed server connections should be excluded */
	public final boolean isManagedExcluded() { return this.excludeManaged; }
	public final void markManagedExcluded(boolean excluded) {
		this.excludeManaged = excluded;
	}
	
	/** Return true if we should add a buddylist delete listener, false otherwise */
	public final boolean isAddDeleteListener() { return this.addDeleteListener; }
	
	/** Return true if empty Sametime communities should get fixed (deleted), false otherwise */
	public final boolean isFixEmptyCommunities() { return this.fixEmptyCommunities; }
	/** Return true if new buddy list communities are allowed, false otherwise */
	public final boolean isAllowNewBuddyListCommunities() { return this.allowNewBuddyListCommunities; }
}
