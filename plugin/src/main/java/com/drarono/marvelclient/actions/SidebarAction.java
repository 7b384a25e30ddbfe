package com.drarono.marvelclient.actions;

import com.ibm.rcp.ui.shelf.ShelfPage;

import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import org.eclipse.swt.widgets.Display;

import com.drarono.marvelclient.parsers.RequestValueReader;
import com.drarono.marvelclient.workbench.SidebarManager;
import com.drarono.marvelclient.workbench.SidebarPluginInfo;
import com.drarono.marvelclient.workbench.WorkbenchSidebar;
import com.drarono.rpc.logging.MqLogger;
import com.drarono.rpc.mqrequest.ActionHandler;
import com.drarono.rpc.mqrequest.ActionRequest;
import com.drarono.rpc.mqrequest.XmlResponse;

/**
 * Handles the sidebar requests "setSidebarState" (sets the mode of the right-hand sidebar),
 * "getAllSidebarApps" (lists the sidebar apps) and "setSidebarAppVisibility" (shows or hides one
 * app in the sidebar).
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
	 * Reads the values 'id' (a sidebar app id as listed by getAllSidebarApps) and 'visible'
	 * (default true), and switches that app on or off in the sidebar.
	 */
	static void setSidebarAppVisibility(ActionRequest request, XmlResponse response) {
		String id = RequestValueReader.getString(request, "id", "");
		boolean visible = RequestValueReader.getBoolean(request, "visible", true);
		if (!SidebarManager.setVisibilityInShelf(SidebarManager.getSidebarItems(), id, visible)) {
			response.setError(4099, "MCP039E0076: Sidebar app not found: " + id);
			MqLogger.getInternalLogger().log(Level.WARNING, response.getErrorMessage());
			return;
		}
		response.appendElement("sidebarApp", id);
		response.appendElement("visible", Boolean.toString(visible));
	}

	/**
	 * Reads the value 'state' (1 collapsed, 2 icons only, 3 expanded), sets the sidebar to it and
	 * answers the sidebar's resulting state. The task has already checked that the page exists.
	 */
	final void setSidebarState(ActionRequest request, XmlResponse response, ShelfPage page) {
		int state = RequestValueReader.getInt(request, "state", 0);
		if (state < 1 || state > 3) {
			response.setError(4099,
					"MCP039E0102: Action parameter 'state' must be 1 (collapsed), 2 (icons only) or 3 (expanded)");
			MqLogger.getInternalLogger().log(Level.WARNING, response.getErrorMessage());
		} else if (page.getMode() != state) {
			MqLogger.getInternalLogger().log(Level.FINE, "MCP039M0110: Setting sidebar state to " + state);
			page.setMode(state);
			// redraws the sidebar later on the UI thread
			WorkbenchSidebar.updateSidebar();
		}
		response.appendElement("sidebarState", WorkbenchSidebar.getSidebarState());
	}
}
