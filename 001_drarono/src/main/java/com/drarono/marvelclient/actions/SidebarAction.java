package com.drarono.marvelclient.actions;

import com.ibm.rcp.ui.shelf.ShelfPage;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import org.eclipse.swt.widgets.Display;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.drarono.marvelclient.parsers.RequestValueReader;
import com.drarono.marvelclient.workbench.SidebarManager;
import com.drarono.marvelclient.workbench.SidebarPluginInfo;
import com.drarono.marvelclient.workbench.WorkbenchSidebar;
import com.drarono.rpc.logging.MqLogger;
import com.drarono.rpc.mqrequest.ActionHandler;
import com.drarono.rpc.mqrequest.ActionRequest;
import com.drarono.rpc.mqrequest.XmlResponse;

/**
 * Handles the sidebar requests "getAllSidebarApps" (lists the sidebar apps),
 * "setSidebarAppVisibility" (shows or hides one app in the sidebar now) and "setSidebarState"
 * (shows or hides apps through their HIDE_PANEL_ preference and reports the sidebar state).
 */
public class SidebarAction extends ActionHandler {

	@Override
	public final XmlResponse execute(ActionRequest request) {
		XmlResponse response = new XmlResponse(request, this);
		AtomicReference resultRef = new AtomicReference(response);
		// syncExec blocks until the task has filled the response on the UI thread.
		Display.getDefault().syncExec(new SidebarActionTask(this, resultRef, request));
		return (XmlResponse) resultRef.get();
	}

	/**
	 * Appends one sidebarPluginInfo element per action of the sidebar.
	 */
	static void getAllSidebarApps(XmlResponse response) {
		SidebarPluginInfo[] items = SidebarManager.getSidebarItems();
		for (SidebarPluginInfo item : items) {
			response.appendText(item.toXml());
		}
		MqLogger.getInternalLogger().log(Level.FINE,
				"MCP039M0048: Sidebar apps found: " + items.length);
	}

	/**
	 * Reads the values 'id' (a sidebar app id as listed by getAllSidebarApps) and 'visible', and
	 * switches that app on or off in the sidebar.
	 */
	static void setSidebarAppVisibility(ActionRequest request, XmlResponse response) {
		String id = RequestValueReader.getString(request, "id", "");
		String visibleText = RequestValueReader.getString(request, "visible", "");
		if (id.length() == 0) {
			response.setError(4099, "MCP039E0061: Action parameter 'id' is required");
			MqLogger.getInternalLogger().log(Level.WARNING, response.getErrorMessage());
			return;
		}
		// A value parseBoolean does not know gives each default back, so the two results differ.
		boolean visible = RequestValueReader.parseBoolean(visibleText, true);
		if (visible != RequestValueReader.parseBoolean(visibleText, false)) {
			response.setError(4099,
					"MCP039E0069: Action parameter 'visible' is missing or invalid: '" + visibleText + "'");
			MqLogger.getInternalLogger().log(Level.WARNING, response.getErrorMessage());
			return;
		}

		if (!SidebarManager.setVisibilityInShelf(SidebarManager.getSidebarItems(), id, visible)) {
			response.setError(4099, "MCP039E0076: Sidebar app not found or not switched: " + id);
			MqLogger.getInternalLogger().log(Level.WARNING, response.getErrorMessage());
			return;
		}
		response.appendElement("sidebarApp", id);
		response.appendElement("visible", Boolean.toString(visible));
	}

	/**
	 * Reads the child nodes showApp and hideApp (one sidebar app id each, any number of them),
	 * sets each app's panel preference, and reports the apps changed and the sidebar state. The
	 * task has already checked that the page exists.
	 */
	final void setSidebarState(ActionRequest request, XmlResponse response, ShelfPage page) {
		ArrayList<String> showList = new ArrayList<String>();
		ArrayList<String> hideList = new ArrayList<String>();
		try {
			NodeList nodes = request.getActionElement().getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				if (nodes.item(i) instanceof Element) {
					Element node = (Element) nodes.item(i);
					String name = node.getNodeName().toLowerCase();
					if (name.equals("showapp") || name.equals("hideapp")) {
						String id = RequestValueReader.getText(node).trim();
						if (id.length() > 0 && name.equals("showapp")) {
							showList.add(id);
						} else if (id.length() > 0) {
							hideList.add(id);
						}
					}
				}
			}
		} catch (Exception e) {
			response.setError(4099,
					"MCP039E0102: Error parsing message for sidebar app nodes: " + e.getLocalizedMessage());
			MqLogger.getInternalLogger().log(Level.WARNING, response.getErrorMessage(), e);
			return;
		}

		if (showList.size() == 0 && hideList.size() == 0) {
			response.setError(4099,
					"MCP039E0110: Action parameters 'showApp' and 'hideApp' were both empty");
			MqLogger.getInternalLogger().log(Level.WARNING, response.getErrorMessage());
		} else {
			// Show runs before hide, so an id in both lists ends up hidden.
			String shown = setPanels(showList, true);
			String hidden = setPanels(hideList, false);
			if (showList.size() > 0) {
				response.appendElement("appsShown", shown);
			}
			if (hideList.size() > 0) {
				response.appendElement("appsHidden", hidden);
			}
			if (shown.length() > 0 || hidden.length() > 0) {
				// redraws the sidebar later on the UI thread, with the new panel settings
				WorkbenchSidebar.updateSidebar();
			} else {
				MqLogger.getInternalLogger().log(Level.FINE, "MCP039M0127: no sidebar apps changed");
			}
		}

		response.appendElement("sidebarState", WorkbenchSidebar.getSidebarState());
	}

	/**
	 * Returns the ids whose panel preference changed, separated by "; ".
	 */
	private static String setPanels(ArrayList<String> ids, boolean visible) {
		String changed = "";
		String separator = "";
		for (String id : ids) {
			if (SidebarManager.setPanelVisible(id, visible)) {
				changed += separator + id;
				separator = "; ";
			}
		}
		return changed;
	}
}
