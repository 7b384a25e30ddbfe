package com.drarono.marvelclient.actions;

import com.ibm.rcp.managedsettings.ManagedSettingsScope;
import com.drarono.marvelclient.parsers.RequestValueReader;
import com.drarono.rpc.logging.MqLogger;
import com.drarono.rpc.mqrequest.ActionRequest;
import com.drarono.rpc.mqrequest.ActionHandler;
import com.drarono.rpc.mqrequest.XmlResponse;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IPreferencesService;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.osgi.service.prefs.Preferences;

public class PreferencesAction extends ActionHandler {

	/**
	 * This action is used to change, set and retrieve preference
	 * values and to query the settings that are configured as
	 * IBM Client Configuration settings.
	 */
	
	@Override
	public final XmlResponse execute(ActionRequest req) {

		// assume success; if not, response will be overriden
		XmlResponse resp = new XmlResponse(req, this);

		// check what type of request we have been asked to fulfill
		
		if (req.getActionType().equalsIgnoreCase("getAllPreferences")) {
			
			String fileName = req.getPayloadValue("fileName");  // file to write the preferences to
			resp.appendElement("fileName", fileName);
			if (fileName.length() == 0) {
				// something went awry
				resp.setError(4099, "MCP037E0090: Action parameter 'fileName' is required");
				return resp;
			}

			// dump all the preferences to the file
			try {
				BufferedWriter out = new BufferedWriter(new FileWriter(fileName));
				try {
					IPreferencesService prefsps = Platform.getPreferencesService();
					IEclipsePreferences root = prefsps.getRootNode();

					out.write(dumpPreferences(root));
				} finally {
					out.close();
				}
			} catch (Exception e) {
				// something went awry
				resp.setError(4104, "MCP037E0104: Error writing to file " + fileName + ": " + e.getMessage());
				MqLogger.getInternalLogger().log(Level.WARNING, "MCP037E0104: Error writing to file " + fileName, e);
			}
			
		}
		else if (req.getActionType().equalsIgnoreCase("getManagedSettings")) {

			writeManagedSettings(resp);
			
		}
		else if (req.getActionType().equalsIgnoreCase("flushPreferences")) {

			flushRequested(req, resp);
			
		} else {

			// it must be a getPreference or setPreference requestType.
			// begin by figuring out which preference node we are to manipulate.
			// there may be several w/in the action.
			
			List prefs = RequestValueReader.getElements(req, "pref");
			
			if (prefs != null) {
				HashMap ht;
				Iterator i = prefs.iterator();
				while (i.hasNext()) {
					XmlResponse pref;
					ht = (HashMap) i.next();
					
					pref = new XmlResponse();
					try {
						pref = processPreference(req, ht);
					} catch (Exception e) {
						resp.setError(4096, "MCP037E0177: Error processing preference node: " + e.getMessage());
						MqLogger.getInternalLogger().log(Level.WARNING, "MCP037E0177: Error processing preference node", e);
					}
					
					// add the results to the master response record.
					resp.appendText("<pref order=\"" + ht.get("order") + "\">" + pref.getXmlBody() + "</pref>");
					
					// if there was an error for one of the nodes, 
					// it becomes the overall "status" for the
					// request.
					if (pref.getErrorCode() != 0) {
						resp.setErrorCode(pref.getErrorCode());
						resp.setErrorMessage(pref.getErrorMessage());
					}

				}
			}
			else {
				resp.setError(4097, "MCP037E0204: No 'pref' nodes found to process");
			}
			
		}
		return resp;
	}
	
	
	/**
	 * Gets all managed settings.
	 * @param resp
	 * @return boolean: true = success; false otherwise
	 */
	private static boolean writeManagedSettings(XmlResponse resp) {
		boolean rc = false;
		
		StringBuffer body = new StringBuffer();

		body.append("<managedSettings>");
		
		try {
			// make sure the ManagedSettings node exists
			IPreferencesService prefsps = Platform.getPreferencesService();
			if (!prefsps.getRootNode().nodeExists("ManagedSettings")) {
				resp.setError(4404, "MCP037E0221: Managed Settings preference node does not exist");
				return false;
			}
			
			Preferences saved = prefsps.getRootNode().node("ManagedSettings");

			// Get all nodes under the Managed Settings node
			String[] keys = saved.childrenNames();
			
			// Get the ManagedSettings
			ManagedSettingsScope scope = new ManagedSettingsScope();

			// iterate thru the child nodes to retrieve the keys & values
			for (int x=0; x<keys.length; x++) {
				
				// check if there is a Managed Setting for this plugin
				boolean nodeExists = prefsps.getRootNode().nodeExists(scope.getName() + "/" + keys[x]);
					
				// if the node exists, get the ManagedSettings for this plugin
				if (nodeExists) {
					IEclipsePreferences node = scope.getNode(keys[x]);
					String[] prefs;
					
					// try to get the keys (non-existent nodes & default nodes will blow up)
					{
						prefs = null;

						try {
							prefs = node.keys();
						}
						catch (Exception e) {
						}
					}

					// obtain values for keys
					if (prefs != null) {
						for (int y=0; y<prefs.length; y++)
						{
							boolean isReadOnly = false;
							
							isReadOnly = scope.isReadOnly(keys[x], prefs[y]);
									
							if (isReadOnly) {
								
								String rawValue = node.get(prefs[y], null);

								body.append("<setting>");
								body.append(resp.buildElement("node", null, keys[x]));
								body.append(resp.buildElement("key", null, prefs[y]));
								body.append(resp.buildElement("value", null, rawValue));
								body.append("</setting>");
								
							}  // isReadOnly
						}  // for keys
					}  // prefs != null
					
				}  // nodeExists
				
			}  // for keys
			
			rc = true;

		} catch (Exception e) {
			resp.setError(4403, "MCP037E0258: Error getting Managed Settings: " + e.getMessage());
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP037E0258: Error processing preference node", e);
		}

		body.append("</managedSettings>");
		
		// save the ManagedSettings as the response
		resp.appendText(body.toString());

		return rc;
	}
	
	
	private XmlResponse processPreference(ActionRequest req, HashMap ht) {

		XmlResponse resp = new XmlResponse(req, this);
		
		// if this is a getPreference request, check to see what additional
		// parameters may have been provided.
		if (req.getActionType().equalsIgnoreCase("getPreference")) {
			String convert = ActionRequest.lookup(ht, "convert");
			if (convert.length() > 0) 
				resp.appendElement("convert", ActionRequest.lookup(ht, "convert"));

			String defaultNodeValue = ActionRequest.lookup(ht, "defaultNodeValue");
			if (defaultNodeValue.length() > 0) 
				resp.appendElement("defaultNodeValue", ActionRequest.lookup(ht, "defaultNodeValue"));
		}

		// prefNode must be specified as /plugin/key
		String prefNode = ActionRequest.lookup(ht, "prefNode");
		if (prefNode.length() == 0) {
			resp.setError(4099, "MCP037E0277: Action parameter 'prefNode' is required");
			return resp;
		}

		// look for the key, specified following the last "/" preceding it as 
		// prefNode="/activeplugin/prefnodepath/prefnodekey"
		int p = prefNode.lastIndexOf("/");
		if (p <= 0 || p == prefNode.length() - 1) {
			// didn't find a "/" - something went awry
			resp.appendElement("prefNode", prefNode);
			resp.setError(4099, "MCP037E0322: Action parameter 'prefNode' must be of the format '/type/plugin.name/key'");
			return resp;
		}
		
		// the "key" is the last value in the prefNode field
		String key = prefNode.substring(p+1).trim();
	
		// the node gets everything from the start of prefNode to the last "/".  (The
		// prefNode must always be specified, for getPreference and setPreference, as 
		// prefNode = "/activeplugin/prefnodepath/prefnodekey" and the "key" is refered
		// to as "prefnodekey")

		String node = prefNode.substring(0, p).trim();

		// Looks for the node under all scopes
		IPreferencesService prefsps = Platform.getPreferencesService();

		// check for an "active" node
		if (req.getActionType().equalsIgnoreCase("getPreference") && node.toLowerCase().startsWith("/active")) {
			p = node.lastIndexOf("/");
			String id = node.substring(p+1).trim();  // pluginname

			String rawValue = prefsps.getString(id, key, null, null);
			if (rawValue == null) {
				resp.appendElement("prefNode", "");
				resp.appendElement("nodeValueIsNull", "");
			}
			else {
				String newPrefNode = null;
				if (isManagedSetting(id, key)) 
					newPrefNode = "/ManagedSettings/" + id + "/" + key;
				else if (getNodeValue("instance", id, key) != null) 
					newPrefNode = "/instance/" + id + "/" + key;
				else if (getNodeValue("configuration", id, key) != null)
					newPrefNode = "/configuration/" + id + "/" + key;
				else if (getNodeValue("default", id, key) != null)
					newPrefNode = "/default/" + id + "/" + key;
				else 
					newPrefNode = null;
					
				resp.appendElement("prefNode", newPrefNode);
				resp.appendElement("currentNodeValue", rawValue);
			}

			return resp;
		}

		// it wasn't an "active" node, so the value returned should be prefixed by the prefNode 
		resp.appendElement("prefNode", prefNode);
		
		// if a matchType was specified, check that it's valid
		int matchType = 0;
		String matchTypeS = ActionRequest.lookup(ht, "matchType");
		if (matchTypeS.length() != 0) {
			if (isInteger(matchTypeS)) {
				resp.appendElement("matchType", matchTypeS);
				matchType = Integer.parseInt(matchTypeS);
				boolean isOK = (matchType == 0 ||
								matchType == 2 ||
								matchType == 1 ||
								matchType == 3);
				if (!isOK) {
					resp.setError(4101, "MCP037E0290: Action parameter 'matchType' is an invalid Integer value (" + matchType + ")");
					return resp;
				}
			}
			else {
				resp.appendElement("matchType", matchTypeS);
				resp.setError(4099, "MCP037E0295: Action parameter 'matchType' must be an Integer value");
				return resp;
			}
		}

		// if a regex was specified, check that it's valid
		String regex = ActionRequest.lookup(ht, "regex"); // optional
		if (matchType == 3) {
			resp.appendElement("regex", regex);
			if (regex.length() == 0) {
				resp.setError(4099, "MCP037E0304: Action parameter 'regex' is required when matchType = 3");
				return resp;
			}
			
			try {
				Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
			}
			catch (Exception e) {
				resp.setError(4099, "MCP037E0311: Error compiling regex '" + regex + "' : " + e.getLocalizedMessage());
				MqLogger.getInternalLogger().log(Level.WARNING, "MCP037E0311: Error compiling regex: " + regex, e);
				return resp;
			}
		}

		// make sure prefNode exists
		boolean nodeExists = false;
		try {
			nodeExists = prefsps.getRootNode().nodeExists(node);
		}
		catch (Exception e) {
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP037M0351: Error finding node: " + node, e);
		}

		// if prefnode wasn't found, take the appropriate action
		if (!nodeExists) {
			if (matchType == 1) {
				// didn't find a preference node.  we were trying to make
				// sure it was there.
				resp.setError(4401, "MCP037E0357: Node '" + node + "' not found");
				return resp;
			} else {
				if (req.getActionType().equalsIgnoreCase("getPreference")) {
					// we didn't find the prefNode, and it wasn't the kind of request we were
					// trying to make sure it was there, so return a null NodeValue.
					resp.appendElement("nodeValueIsNull", "");
					return resp;
				}
			}
		}

		// now that we've walked through all of the response and error scenarios for the
		// "not found" condition for the prefNode, let's see what we have..

		// by this time, we know that:
		//   matchType = 0, if not specified
		//   matchType = a valid Integer

		// look up the existing preference node value
		boolean valueFound = true;
		Preferences preferences = prefsps.getRootNode().node(node);
		String rawValue = preferences.get(key, null);
		if (rawValue == null) {
			// we want to distinguish between a nonexistent value
			// ("null"), and an empty value ("").
			valueFound = false;
			if (req.getActionType().equalsIgnoreCase("getPreference")) {
				resp.appendElement("nodeValueIsNull", "");
			} else {
				resp.appendElement("currentNodeValue", "null");
			}

			rawValue = "";
		} else {
			resp.appendElement("currentNodeValue", rawValue.toString());
		}

		// if it's a getPreference, you're all done.  take your output
		// and go home.
		if (req.getActionType().equalsIgnoreCase("getPreference")) {
			return resp;
		}
	
		// check whether the current value satisfies the requested matchType

		String valToCompare = rawValue.toString();
		boolean isMatch = true;

		// match requested?
		if (matchType != 0) {
			isMatch = false;
			if (matchType == 2 && valToCompare.equals(""))
				isMatch = true;
			else if (matchType == 1 && !valToCompare.equals(""))
				isMatch = true;
			else if (matchType == 3) {
				// match requested
				Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
				Matcher m = pattern.matcher(valToCompare.toString());
				if (m.matches())
					isMatch = true;
			}
		}

		// if we didn't have a match, return the original value
		if (!isMatch) {
			resp.appendElement("newNodeValue", rawValue.toString());
			return resp;
		}

		// only a "setPreference" changes anything from here on
		if (!req.getActionType().equalsIgnoreCase("setPreference")) {
			return resp;
		}

		// OK, it was a "setPreference".  
		//  did they provide a value to set the given preference to?
		String newVal = ActionRequest.lookup(ht, "value").trim();
		
		// before setting the new value, let's check for merges and removes,
		// then keep that in mind when actually storing the value
		String action = ActionRequest.lookup(ht, "action");
		if (action.length() == 0)
			action = "set";  // "set" [default]
		resp.appendElement("action", action);

		boolean validAction = 
				action != null && (
								   action.equalsIgnoreCase("set") || 
								   action.equalsIgnoreCase("delete") ||
								   action.equalsIgnoreCase("merge") || 
								   action.equalsIgnoreCase("unmerge"));
		
		if (!validAction) {
			resp.setError(4099, "MCP037E0402: Invalid update action: " + action);
			return resp;
		}
		
		if (action.equalsIgnoreCase("merge") || action.equalsIgnoreCase("unmerge")) {
			// get the separator(s), if specified, otherwise use "," 
			String separators = ActionRequest.lookup(ht, "separators");

			if (separators.length() == 0)
				separators = ",";
			
			resp.appendElement("separators", separators);
			newVal = mergeValues(rawValue.toString(), newVal, separators, action);
		}

		// For user interface settings (under the "com.ibm.rcp.ui" preference node), a new
		// value is set using the IPreferenceStore.setValue method.  Since this "set" value
		// is propagated to ManagedForm controls that modify UI artifacts directly, we have 
		// to run the value set code from the UI thread.
		try {
			boolean isManaged = isManagedSetting(preferences.name(), key);

			if (isManaged) {
				// read-only Managed Settings are neither changed nor deleted
			} else if (action.equalsIgnoreCase("delete")) {
				if (valueFound == true) {
	    			MqLogger.getInternalLogger().finest("MCP037M0412: deleting preference " + preferences + "/" + key);
	    			try {
						preferences.remove(key);  // remove the preference node
	    				preferences.flush();
	    			} catch (Exception e) {
	    				MqLogger.getInternalLogger().log(Level.FINE, "MCP037M0415: error deleting " + preferences + "/" + key, e);
	    			}
				} else {
	    			MqLogger.getInternalLogger().finest("MCP037M0418: no delete needed for " + preferences + "/" + key);
				}
			} else {
			    // do not reset the same value, but report it
			    if (newVal.equals(rawValue.toString())) {
		    			MqLogger.getInternalLogger().finest("MCP037M0420: no change needed for " + preferences + "/" + key);
				} else {
			    			MqLogger.getInternalLogger().finest("MCP037M0423: setting preference. Node = " + preferences + "; key = " + key + "; value = " + newVal);

				    // handle the UI preferences from within the UI thread
				    if (node.endsWith("com.ibm.rcp.ui")) {
						Display display = Display.getDefault();
						display.syncExec(new UiPreferenceSetter(this, newVal, key));
						
					// Handle the changing of the the "Toggle editing toolbars" preference specially because we want it to show immediately
					// Since the actual item is a "check box", we have to execute the menu item source to get the inverted state to match the preference
					} else if (node.endsWith("com.ibm.notes.client.toolbars") && key.equals("TOGGLE_EDITING_TOOLBAR_ENABLEMENT")){
						Display display = Display.getDefault();
						display.syncExec(new ToolbarCommandRunner(this, preferences, key, newVal));
					
					// otherwise just set as normal
				    } else {
				    	preferences.put(key, newVal);
				    }

					try {
						preferences.flush();
					} catch (Exception e) {
						// do nothing.  we will attempt to flush on "save exit"
					}
		
					try {
						// refresh the screen
						PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().layout(true);
					} catch (Exception e) {
						// do nothing
					}
				}
			}
			
			resp.appendElement("isManagedSetting", Boolean.toString(isManaged));

			if (isManaged) {
				resp.setError(4402, "MCP037E0476: " + prefNode + " is a read-only Managed Setting and cannot be changed");
			}

			resp.appendElement("newNodeValue", prefsps.getRootNode().node(node).get(key, "null"));
		} catch (Exception e) {
			resp.setError(4096, "MCP037E0484: Error setting value: " + e.getMessage());
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP037E0484: Error setting value: " + newVal, e);
		}

		return resp;
	}
	
	private static String mergeValues(String current, String val, String sep, String action) {
		// if we have a blank value, then there's nothing to merge. return the existing list
		if (val == null || val.length() == 0) {
			return current;
		}
		
		// if we have an empty current list, then there's nothing to merge with. return the new element
		if (current == null || current.length() == 0) {
			return val;
		}

		// we're looking to see if the value is in the existing list.
		
		if (sep == null  || sep.length() == 0) {
			sep = ",";  // default separator
		}

		String newval = "";
		StringTokenizer toks = new StringTokenizer(current, sep, true);
		while (toks.hasMoreTokens()) {
			String tok = toks.nextToken();
			if (tok.equalsIgnoreCase(val)) {
				// found a match
				if (action.equalsIgnoreCase("merge")) {
					// it's a merge and we found the new element in the existing value.  nothing else to do
					return current;
				} else {
					// it's un-merge and we found the new element to be removed.  
					// skip the element AND the next element (separator) afterwards
					if (toks.hasMoreTokens()) {
						toks.nextToken();  // presumably the separator, which we are also skipping
					} else {
						// it's the last element, and it matches the "remove" value.  
						// strip the last separator from the value built so far
						if (newval.length() > 0) {
							newval = newval.substring(0, newval.length()-1); 
						}
					}
				}
			} else {
				// tokens that don't match the new value get added to the return value
				newval += tok;
			}
		}
		
		if (action.equalsIgnoreCase("merge")) {
			// it's a merge and the new element didn't appear in the exiting value. append it
			if (newval.length() == 0) {
				// it's the only element in the list.  just use it as-is.
				newval = val;
			} else {
				// append the merging value to the existing value using the first character of the set of separators
				newval += sep.substring(0,1) + val;
			}
		} else {
			// it's un-merge and we didn't find the new element to be removed.  nothing to do. 
		}
		
		// return the merged value (or original value if no change)
		return newval;
	}

	private static boolean isInteger(String value) {
		try {
			@SuppressWarnings("unused")
			int m = Integer.parseInt(value);
			
		} catch (Exception e) {
			return false;
		}

		return true;
	}
	
	/**
	 * Dumps all preferences in the style of a "NOTES.ini" dump.
	 * @param root: key to the node
	 * @return dumped preferences
	 */
	private String dumpPreferences(Preferences root) {
		if (root == null)
			return "";

		String nodename = root.toString();

		String[] prefs;
		StringBuffer dump = new StringBuffer();

		try {
			// dump the local preferences
			prefs = root.keys();
			for (int x=0; x<prefs.length; x++) {
				dump.append(nodename + "/" + prefs[x] + " = " + root.get(prefs[x], null) + "\n");
			}
			
			// recursively handle all subnodes
			String[] pn = root.childrenNames();
			for (int y=0; y<pn.length; y++) {
				dump.append(dumpPreferences(root.node(pn[y])));
			}
			
		} catch (Exception e) {
			// do nothing; return whatever's in the array
		}
		
		return dump.toString();
	}

	/**
	 * Determines if the setting is a managed setting.
	 *
	 * @param id
	 *            plug-in name
	 * @param key
	 *            preference key
	 * @return true if the setting is a managed setting; false otherwise
	 */
	public static boolean isManagedSetting(String id, String key) {
		boolean isManagedSetting = false;
		String nodename = null;

		try {
			ManagedSettingsScope scope = new ManagedSettingsScope();

			// first, make sure the ManagedSettings node exists
			IPreferencesService prefsps = Platform.getPreferencesService();
			nodename = "ManagedSettings/" + id;
			boolean nodeExists = prefsps.getRootNode().nodeExists(nodename);
			
			if (!nodeExists)
				return false;
			
			isManagedSetting = scope.isReadOnly(id, key);

		} catch (Exception e) {
			isManagedSetting = false;
			// do nothing; return false
		}

		return isManagedSetting;
	}

	
	public static String getNodeValue(String scope, String id, String key) {
		String value = null;
		
		try {
			IPreferencesService prefsps = Platform.getPreferencesService();
			
			boolean nodeExists = prefsps.getRootNode().nodeExists(scope + "/" + id);
			if (!nodeExists)
				return null;
		
			Preferences p = prefsps.getRootNode().node(scope + "/" + id);
			value = p.get(key, null);

		} catch (Exception e) {
			// do nothing
		}
		
		return value;
	}

	
	/**
	 * Sets a preference setting.
	 * 
	 * @param scope
	 *            preference node scope
	 * @param id
	 *            plug-in name
	 * @param key
	 *            preference key
	 * @param value
	 *            preference value
	 * @return true on success; false otherwise
	 */
	public final boolean setPreference(String scope, String id, String key, String value) {
		boolean rc = true;

		try {
			// value cannot be set for managed settings
			boolean isManaged = isManagedSetting(id, key);
			if (isManaged) {
				rc = false;
				MqLogger.getInternalLogger().log(Level.WARNING, "MCP037E0797: Cannot set value for managed preference " + id);
			} else {
				IPreferencesService prefsps = Platform.getPreferencesService();
				Preferences p = prefsps.getRootNode().node(scope + "/" + id);
				p.put(key, value);
			}
		} catch (Exception e) {
			rc = false;
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP037E0803: Error setting preference for " + id, e);
		}
		
		return rc;
	}

	/**
	 * Deletes a preference setting.
	 * 
	 * @param scope
	 *            preference node scope
	 * @param id
	 *            plug-in name
	 * @param key
	 *            preference key
	 * @return true on success; false otherwise
	 */
	public final boolean deletePreference(String scope, String id, String key) {
		boolean rc = true;

		try {
			// value cannot be deleted for managed settings
			boolean isManaged = isManagedSetting(id, key);
			if (isManaged) {
				rc = false;
				MqLogger.getInternalLogger().log(Level.WARNING, "MCP037E0807: Cannot delete managed preference " + id);
			} else {
				IPreferencesService prefsps = Platform.getPreferencesService();

				boolean nodeExists;
				nodeExists = prefsps.getRootNode().nodeExists(scope + "/" + id);
				if (nodeExists) {
					Preferences p = prefsps.getRootNode().node(scope + "/" + id);
					// remove the key
					p.remove(key);
				}
			}
		} catch (Exception e) {
			rc = false;
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP037E0813: Error deleting preference for " + id, e);
		}
		
		return rc;
	}
	
	public static Boolean parseBoolean(String s) {
		if (s == null)
			return null;

		Boolean b = null;

		if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false")) {
			try {
				b = Boolean.valueOf(s);
			} catch (Exception e) {
				b = null;
			}
		}

		return b;
	}
	
	public static Integer parseInteger(String s) {
		if (s == null)
			return null;

		Integer i = null;

		try {
			i = Integer.valueOf(s);
			
		} catch (Exception e) {
			i = null;
		}
		
		return i;
	}
	
	private boolean flushRequested(ActionRequest req, XmlResponse resp) {
		boolean returnValue = true;

		// checks for "prefNode" parameters.  If none found, the request may
		// be to flush all preference stores.

		List prefs = RequestValueReader.getElements(req, "pref");
		
		if (prefs != null) {
			HashMap ht;
			Iterator i = prefs.iterator();
			while (i.hasNext()) {
				ht = (HashMap) i.next();
				try {
					// retrieve the prefnode specified for this flush request
					String prefNode = ActionRequest.lookup(ht, "prefNode");
					MqLogger.getInternalLogger().log(Level.FINE, "MCP037M0902: Flushing preference node" + prefNode);
				
					// after a leading "/", the flush value must split into exactly two parts: type and plug-in name
					String[] flushParts = prefNode.replaceFirst("^/", "").split("/");
					if (flushParts.length != 2) {
						resp.setError(4099, "MCP037E0906: Action parameter 'prefNode' must be of the format '/type/plugin.name'");
						MqLogger.getInternalLogger().log(Level.WARNING, "MCP037E0906: Action parameter 'prefNode' must be of the format '/type/plugin.name'");
						returnValue = false;
					} else {
						if (!flushNode(flushParts[0], flushParts[1])) {
							returnValue = false;
						}
					}
					
				} catch (Exception e) {
					resp.setError(4096, "MCP037E0914: Error processing preference node: " + e.getMessage());
					MqLogger.getInternalLogger().log(Level.WARNING, "MCP037E0914: Error processing preference node", e);
					returnValue = false;
				}
			}
		} else {
			// Didn't find any specification for node.
			// The request should be to flush all the preferences.
			MqLogger.getInternalLogger().log(Level.FINE, "MCP037M0924: Flushing all preferences");
			returnValue = flushAll();
		}

		resp.appendElement("success", Boolean.toString(returnValue));

		return returnValue;
	}
	
	/**
	 * Flush all preferences.
	 * @return true if all the flushes succeed
	 */
	public final boolean flushAll() {
		boolean returnValue = true;

		IPreferencesService prefsps = Platform.getPreferencesService();
		IEclipsePreferences root = prefsps.getRootNode();
		
		if (!flushPreferences(root)) {
			returnValue = false;
		}

		return returnValue;
	}

	/**
	 * Flushes a preference node/plugin.
	 * @param node: node name
	 * @param plugin: plug-in name
	 * @return true on success; false otherwise (including a missing node)
	 */
	private boolean flushNode(String node, String plugin) {
		boolean returnValue = false;
		
		try {
			IPreferencesService prefsps = Platform.getPreferencesService();

			// check if the node exists
			boolean nodeExists = prefsps.getRootNode().nodeExists(node + "/" + plugin);

			if (nodeExists) {
				Preferences p = prefsps.getRootNode().node(node + "/" + plugin);
				returnValue = flushPreferences(p);
			}
			
		} catch (Exception e) {
			returnValue = false;
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP037E0955: Error flushing preference for " + plugin, e);
		}

		return returnValue;
	}
	
	/**
	 * Flushes all preferences.
	 * @param pref: preferences node
	 * @return true on success; false otherwise
	 */
	private static boolean flushPreferences(Preferences pref) {
		boolean returnValue = true;

		try {
			if (pref != null) {
				pref.flush();
			} else {
				// allow to return false
				returnValue = false;
			}
			
		} catch (Exception e) {
			returnValue = false;
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP037E0975: Error flushing preferences", e);
		}
		
		return returnValue;
	}

}
