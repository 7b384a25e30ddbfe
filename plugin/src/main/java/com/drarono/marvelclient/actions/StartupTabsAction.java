package com.drarono.marvelclient.actions;

import com.ibm.rcp.platform.personality.widgets.TabbedPerspectiveSwitcher;
import com.ibm.workplace.noteswc.NoteswcPlugin;
import com.drarono.marvelclient.Activator;
import com.drarono.marvelclient.parsers.RequestValueReader;
import com.drarono.marvelclient.workbench.MenuItems;
import com.drarono.marvelclient.workbench.WorkbenchSidebar;
import com.drarono.rpc.logging.MqLogger;
import com.drarono.rpc.mqrequest.ActionHandler;
import com.drarono.rpc.mqrequest.ActionRequest;
import com.drarono.rpc.mqrequest.XmlResponse;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbenchPage;
import org.osgi.util.tracker.ServiceTracker;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Handles the requests "setStartupTabs" (closes the requested tabs
 * of the client) and "getOpenTabs" (reports the currently open tabs).
 */
public class StartupTabsAction extends ActionHandler {

	// perspective ids and English fallback labels of the known tabs
	private String homePerspectiveId = "";
	/**
	 * Empty until loadKnownTabValues runs, so describePerspective matches no id before that. Both
	 * callers load the values first.
	 */
	private String discoverPerspectiveId = "";
	/**
	 * English labels checked alongside the localized ones, so a tab is recognized even if its
	 * label was not localized.
	 */
	private String workspaceLabel = "Workspace";
	private String replicationLabel = "Replication and Sync";

	/** localized label of the workspace tab (resource str.viewmenuitem.openworkspace.shortcutbtn, without '&') */
	private String workspaceResourceLabel = "";

	/** localized label of the replication tab (resource preference.sync) */
	private String syncPreferenceLabel = "";

	@Override
	public final XmlResponse execute(ActionRequest actionRequest) {
		// setStartupTabs reads the child nodes openTab, closeTab and closeTabRegex.
		// getOpenTabs (no parameters) returns the open tabs as "tab" elements.
		// Both are run synchronously on the UI thread.

		XmlResponse actionResponse = new XmlResponse(actionRequest, this);
		// Action types match case-insensitively. Any other type returns null rather than a
		// response.
		if (actionRequest.getActionType().equalsIgnoreCase("setStartupTabs")) {
			// syncExec blocks until the task has filled actionResponse, so it is complete when
			// returned here.
			Display.getDefault().syncExec(new SetTabsTask(this, actionRequest, actionResponse));
			return actionResponse;
		}

		if (actionRequest.getActionType().equalsIgnoreCase("getOpenTabs")) {
			Display.getDefault().syncExec(new GetTabsTask(this, actionRequest, actionResponse));
			return actionResponse;
		}
		return null;
	}	
		
	/**
	 * Calculate common (and cached) values for later use.
	 * Method must be executed synchronously on the UI thread
	 * as it involves UI elements of the workspace.
	 * @return true, if values could be established
	 */
	private boolean loadKnownTabValues() {
		// The sync label doubles as the "already loaded" flag. An empty or failed lookup is
		// retried on the next request.
		if (syncPreferenceLabel != null && syncPreferenceLabel.length() > 0) {
			return true;
		}
		
		try {
			homePerspectiveId = "com.ibm.workplace.noteswc.homepage.perspective";
			discoverPerspectiveId = "com.ibm.rcp.gettingstarted.GettingstartPerspective";
			
			workspaceResourceLabel = NoteswcPlugin.getResourceString("str.viewmenuitem.openworkspace.shortcutbtn");
			// '&' marks a mnemonic in resource text. Removing it lets the string equal a
			// perspective label.
			workspaceResourceLabel = workspaceResourceLabel.replaceAll("&", "");

			syncPreferenceLabel = NoteswcPlugin.getResourceString("preference.sync");
			return true;
		}
		catch (Throwable t) {
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP050E0160: Error getting known tab values", t);
			return false;
		}
	}

	
	/**
	 * Reads the requested tabs from the action request and closes
	 * the tabs that were requested to be closed.
	 * @param actionRequest the action request
	 * @param actionResponse the action response
	 * @return whether the parameter nodes were present and non-blank and the tabs could be processed
	 */
	final boolean applyStartupTabs(ActionRequest actionRequest, XmlResponse actionResponse) {
		// Must be executed synchronously on the UI thread
		// because UI elements are examined.

		IWorkbenchPage page = WorkbenchSidebar.getActivePage();
		if (page == null) {
			actionResponse.setError(4593, "MCP050E0176: Workspace not ready.");
			return false;
		}
		
		// load the localized tab labels used for comparison
		if (!loadKnownTabValues()) {
			actionResponse.setError(4594, "MCP050E0179: Error getting known tab values.");
			return false;
		}
		
		// collect values of the request's child elements
		
		ArrayList<String> openTabs = new ArrayList<String>();
		ArrayList<String> closeTabs = new ArrayList<String>();

		// capture the regular expressions and keep them for later use.
		ArrayList<Pattern> closeRegexes = new ArrayList<Pattern>();

		try {
			NodeList nodes = actionRequest.getActionElement().getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				org.w3c.dom.Node node = nodes.item(i);
				if (node instanceof Element) {
					Element childElement = (Element) node;
					// Node names and values are lower-cased, so "openTab" and "OPENTAB" both match
					// and values compare to the lowercase types from describePerspective.
					if (childElement.getNodeName().toLowerCase().equals("opentab")) {
						String tabName = RequestValueReader.getText(childElement).trim().toLowerCase();
						if (tabName.length() > 0) {
							if (!isKnownTabType(tabName)) {
								// An unknown type sets an error but parsing goes on. Valid entries
								// are still applied and the method can return true with this error
								// set.
								actionResponse.setError(4099, "MCP050E0187: unknown tab type " + tabName);
								MqLogger.getInternalLogger().log(Level.WARNING, actionResponse.getErrorMessage());
							}
							else {
								openTabs.add(tabName);
							}
						}
					}
					if (childElement.getNodeName().toLowerCase().equals("closetab")) {
						String tabName = RequestValueReader.getText(childElement).trim().toLowerCase();
						if (tabName.length() > 0) {
							if (!isKnownTabType(tabName)) {
								actionResponse.setError(4099, "MCP050E0194: unknown tab type " + tabName);
								MqLogger.getInternalLogger().log(Level.WARNING, actionResponse.getErrorMessage());
							}
							else {
								closeTabs.add(tabName);
							}
						}
					}
					if (childElement.getNodeName().toLowerCase().equals("closetabregex")) {
						// Not lower-cased: case is ignored through CASE_INSENSITIVE. Lower-casing
						// would turn escapes like \S or \W into \s or \w.
						String tabRegex = RequestValueReader.getText(childElement).trim();
						if (tabRegex.length() > 0) {
							try {
								// compile the regex and save it for later;
								// it is matched against the label and the menu text of the open tabs
								Pattern pattern = Pattern.compile(tabRegex, Pattern.CASE_INSENSITIVE);
								closeRegexes.add(pattern);
							}
							catch (Exception e) {
								// A bad pattern is reported and skipped. The remaining nodes are
								// still read.
								actionResponse.setError(4099, "MCP050E0215: Error compiling regex '" + tabRegex + "' : " + e.getLocalizedMessage());
								MqLogger.getInternalLogger().log(Level.WARNING, actionResponse.getErrorMessage(), e);
							}
						}
					}
				}
			} // loop over all nodes
		}
		catch (Exception e) {
			actionResponse.setError(4099, "MCP050E0224: Error parsing message for setTab nodes: " + e.getLocalizedMessage());
			return false;
		}
		
		// Blank or rejected entries were never added, so a request holding only unknown types
		// stops here.
		if (openTabs.size() == 0 && closeTabs.size() == 0 && closeRegexes.size() == 0) {
			actionResponse.setError(4099, "MCP050E0231: Action parameters 'openTab' and 'closeTab' were both empty");
			return false;
		}
		
		// cleanup input:
		//   cannot open and close the same tab
		for (String tab : closeTabs) {
			// Closing wins over opening for the same type.
			if (openTabs.contains(tab)) {
				MqLogger.getInternalLogger().log(Level.WARNING, "MCP050E0239: Removing tab from open list, because it is also set to be closed: " + tab);
				openTabs.remove(tab);
			}
		}

		String closed = "";
		
		try {
			if (openTabs.size() > 0) {
				String opens = "";
				if (opens.length() > 0) {
					MqLogger.getInternalLogger().log(Level.FINE, "MCP050E0251: Tabs opened: " + opens);
				}
				actionResponse.appendElement("tabsOpened", opens);
			}
		}
		catch (Exception e) {
			actionResponse.setError(4096, "MCP050E0257: Error opening tabs: " + e.getLocalizedMessage());
			MqLogger.getInternalLogger().log(Level.WARNING, actionResponse.getErrorMessage(), e);
			return false;
		}
		
		try {
			if (closeTabs.size() > 0 || closeRegexes.size() > 0) {
				closed = closeTabs(page, closeTabs, closeRegexes);
				// Must stay identical to the sentinel string returned by closeTabs.
				if (closed.equals("Error: all tabs would close")) {
					actionResponse.setError(4099, "MCP050E0270: No tabs closed because all tabs would close"); 
				}
				else if (closed.length() > 0) {
					MqLogger.getInternalLogger().log(Level.FINE, "MCP050E0268: Tabs closed: " + closed);
				}
				// Appended even when closing was refused, so tabsClosed then carries the sentinel
				// text.
				actionResponse.appendElement("tabsClosed", closed);
			}
			// The error code may already be set by a rejected entry, so the response must be
			// checked as well as this result.
			return true;
		}
		catch (Exception e) {
			actionResponse.setError(4096, "MCP050E0274: Error closing tabs: " + e.getLocalizedMessage());
			MqLogger.getInternalLogger().log(Level.WARNING, actionResponse.getErrorMessage(), e);
			return false;
		}
	}
		
	/**
	 * Closes the open tabs whose type is listed in tabsToClose or whose
	 * label or menu text matches one of the regular expressions.
	 * No tab is closed if all open tabs would be closed.
	 * 
	 * @param page the active workbench page
	 * @param tabsToClose tab types to close
	 * @param regexes regular expressions for tabs to close
	 * @return the closed tabs separated by "; ", or "Error: all tabs would close"
	 */
	private String closeTabs(IWorkbenchPage page, ArrayList<String> tabsToClose, ArrayList<Pattern> regexes) {
		String closed = "";
		String separator = "";

		try {
			// perspectives to close
			ArrayList<IPerspectiveDescriptor> perspectivesToClose = new ArrayList<IPerspectiveDescriptor>();
			
			// find any matching tab(s)
			IPerspectiveDescriptor[] descriptors = page.getOpenPerspectives();
			String tabs = "";
			// Walks the open perspectives from last to first, so names in the result appear in
			// that order.
			for (int i = descriptors.length; i > 0; i--) {
				IPerspectiveDescriptor descriptor = descriptors[i-1];

				String tabType = describePerspective(descriptor);
				String label = descriptor.getLabel();
				String desc = getTabDesc(descriptor);

				tabs += label + " :: " + desc + " [" + tabType + "]\n";
				
				// now see if this perspective is in the list of tabs to close
				if (tabsToClose.contains(tabType)) {
					perspectivesToClose.add(descriptor);
					closed += separator + tabType;
					separator = "; ";
				}
				else {
					boolean collect = false;
					// see if the regular expression matches the tab label or the menu text
					for (Pattern regex : regexes) {
						try {
							Matcher matcher = regex.matcher(label);
							// matches() needs the whole text to match. For example, "mail" matches
							// "Mail" but not "Mail - Inbox", which needs "mail.*".
							if (!matcher.matches()) {
								matcher = regex.matcher(desc);
							}
							if (matcher.matches()) {
								// capture the tab name for the response
								collect = true;
								break;
							}
						}
						catch (Exception e) {
							// ignore if bad regex match
							MqLogger.getInternalLogger().log(Level.FINE, "MCP050E0328: Error using regex match on " + label, e);
						}
					}
					if (collect) {
						// add the perspective descriptor to the list of perspectives to close
						perspectivesToClose.add(descriptor);
						// write out the tab name
						closed += separator + label;
						separator = "; ";
					}
				}
			}
			
			MqLogger.getInternalLogger().log(Level.FINEST, "MCP050E0334: Tabs found: " + tabs);
			
			// Refuse to close every open tab
			if (perspectivesToClose.size() >= descriptors.length) {
				MqLogger.getInternalLogger().log(Level.FINE, "MCP050E0336: Closing requested tabs would result in ALL tabs being closed. Cannot continue.");
				return "Error: all tabs would close";
			}
			if (perspectivesToClose.size() == 0) {
				MqLogger.getInternalLogger().log(Level.FINEST, "MCP050E0339: No tabs found to close");
				return closed;
			}
			
			for (IPerspectiveDescriptor descriptor : perspectivesToClose) {
				// A tracker is opened and closed again for each perspective being closed.
				ServiceTracker tracker = openTabServiceTracker();
				try {
					TabbedPerspectiveSwitcher switcher = (TabbedPerspectiveSwitcher) tracker.getService();
					// The switcher service is tried first. Any Throwable, including a missing
					// tracker or service, falls back to the page.
					switcher.closePerspective(page, descriptor.getId());
				}
				catch (Throwable t) {
					MqLogger.getInternalLogger().log(Level.WARNING, "MCP050E0530: tab manager not found, using workspace page", t);
					try {
						// Per the workbench API, this saves dirty parts and may close the page
						// along with its last perspective.
						page.closePerspective(descriptor, true, true);
					}
					catch (Exception e) {
						MqLogger.getInternalLogger().log(Level.FINEST, "MCP050E0535: error closing tab " + descriptor.getLabel(), e);
					}
				}
				if (tracker != null) {
					tracker.close();
				}
			}
		}
		catch (Exception e) {
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP050E0345: Error closing requested tabs", e);
		}
		return closed;
	}
	
	/**
	 * Reports on the open tabs in the client, each as label
	 * followed by the tab type in brackets.
	 * 
	 * @param actionResponse returns the opened tabs as elements.
	 * @return whether the open tabs could be reported
	 */
	final boolean reportOpenTabs(XmlResponse actionResponse) {
		IWorkbenchPage page = WorkbenchSidebar.getActivePage();
		if (page == null) {
			actionResponse.setError(4593, "MCP050E0374: Workspace not ready.");
			return false;
		}
		
		if (!loadKnownTabValues()) {
			actionResponse.setError(4594, "MCP050E0378: Error getting known tab values.");
			return false;
		}
		
		try {
			IPerspectiveDescriptor[] perspectives = page.getOpenPerspectives();

			String report = "";
			for (IPerspectiveDescriptor perspective : perspectives) {
				String label = perspective.getLabel();
				String tabType = describePerspective(perspective);
				
				// For example "Home [home]", or "Mail [unknown]" for a tab of no known type.
				String tab = label + " [" + tabType + "]";
				actionResponse.appendElement("tab", tab);
				report += tab + "; ";
			}
			MqLogger.getInternalLogger().log(Level.FINEST, "MCP050E0385: open tabs = " + report);
			return true;
		}
		catch (Exception e) {
			actionResponse.setError(4096, "MCP050E0388: Error getting tabs: " + e.getLocalizedMessage());
			MqLogger.getInternalLogger().log(Level.WARNING, actionResponse.getErrorMessage(), e);
			return false;
		}
	}

	/**
	 * Retrieves the description of the tab from its entry in the Window menu.
	 * @param perspective the perspective for which to identify the tab, displayed in the Window/ menu
	 * @return the description of the tab, if possible, otherwise blank/empty string
	 */
	private static String getTabDesc(IPerspectiveDescriptor perspective) {
		String desc = "";
		
		if (perspective == null) {
			return desc;
		}

		IContributionItem item = MenuItems.findMenuItem("window/" + perspective.getId());
		if (item != null) {
			if (item instanceof ActionContributionItem) {
				ActionContributionItem actionItem = (ActionContributionItem) item;
				desc = actionItem.getAction().getText();
				if (desc != null && desc.length() > 0) {
					// window entries appear to get prefaced by a number
					int space = desc.indexOf(" ");
					if (space > 0) {
						desc = desc.substring(space).trim();
					}
				}
			}
		}
		else {
			MqLogger.getInternalLogger().log(Level.FINEST, "MCP050E0480: window item not found for " + perspective.getLabel());
		}
		
		// The action text may be null.
		if (desc == null) {
			desc = "";
		}
		return desc;
	}
	
	/**
	 * Determines the tab type of a perspective by its id or its label.
	 * @return discover, home, workspace, replication or unknown
	 */
	private String describePerspective(IPerspectiveDescriptor perspective) {
		if (perspective == null) {
			return "unknown";
		}
		
		String id = perspective.getId();
		// label varies by language
		String label = perspective.getLabel();
		if (label == null) {
			label = "";
		}

		// Ids are compared first, so home and discover are found in any language. Workspace and
		// replication depend on the localized or English label.
		if (id.equals(discoverPerspectiveId)) {
			return "discover";
		}
		if (id.equals(homePerspectiveId)) {
			return "home";
		}
		if (label.equals(workspaceResourceLabel) || label.equals(workspaceLabel)) {
			return "workspace";
		}
		if (label.equals(syncPreferenceLabel) || label.equals(replicationLabel)) {
			return "replication";
		}
		
		return "unknown";
	}	

	/**
	 * Checks a requested tab type against the known tab types.
	 * @param tabType a perspective type (not name), such as workspace (for "Workspace") or home (for "Home")
	 * @return true, if the tab type is one that can be identified
	 */
	private static boolean isKnownTabType(String tabType) {
		// Expects a lower-cased type, so "Home" is rejected while "home" is accepted.
		if (tabType == null) {
			return false;
		}
		if (tabType.equals("discover") || tabType.equals("home") || tabType.equals("replication") || tabType.equals("workspace")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Gets service tracker for the open tab manager
	 * @return ServiceTracker or <code>null</code>
	 */
	private static ServiceTracker openTabServiceTracker() {
		try {
			// The caller must close the returned tracker. Null is returned if the bundle context
			// or tracker cannot be set up.
			ServiceTracker tracker = new ServiceTracker(Activator.getBundleContext(), "com.ibm.rcp.ui.launcher.SwitcherService", null);
			tracker.open();
			return tracker;
		} catch (Exception e) {
			MqLogger.getInternalLogger().log(Level.FINEST, "MCP050E0580: error getting tab service", e);
			return null;
		}
	}
}
