/*
 * Runs one sidebar request against a response object shared through an AtomicReference: it first
 * checks that the sidebar page is reachable, then dispatches on action type. Errors are written
 * into that response rather than thrown.
 */
package com.drarono.marvelclient.actions;

import com.ibm.rcp.ui.shelf.ShelfPage;

import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import com.drarono.marvelclient.workbench.WorkbenchSidebar;
import com.drarono.rpc.logging.MqLogger;
import com.drarono.rpc.mqrequest.ActionRequest;
import com.drarono.rpc.mqrequest.XmlResponse;

final class SidebarActionTask implements Runnable {

	private AtomicReference resultRef = null;
	private ActionRequest request = null;
	private SidebarAction handler = null;

	SidebarActionTask(SidebarAction handler, AtomicReference resultRef, ActionRequest request) {
		this.handler = handler;
		this.resultRef = resultRef;
		this.request = request;
	}

	public final void run() {
		// The response is read from the reference and changed in place; the reference itself is
		// never replaced here.
		XmlResponse result = (XmlResponse) resultRef.get();
		ShelfPage page = null;
		try {
			page = WorkbenchSidebar.getSidebarPage();

			if (page == null) {
				result.setError(4385, "MCP039E0054: Sidebar is null");
				MqLogger.getInternalLogger().log(Level.WARNING, result.getErrorMessage());
				return;
			}
		} catch (Exception err) {
			result.setError(4385,
					"MCP039E0060: Cannot access sidebar: " + err.getMessage());
			MqLogger.getInternalLogger().log(Level.WARNING, result.getErrorMessage(), err);

			return;
		}

		// Action types match ignoring case; a type that matches none of the three leaves the
		// response unchanged. Only setSidebarState uses the page.
		if (request.getActionType().equalsIgnoreCase("getAllSidebarApps")) {
			SidebarAction.getAllSidebarApps(result);
		}

		if (request.getActionType().equalsIgnoreCase("setSidebarAppVisibility")) {
			SidebarAction.setSidebarAppVisibility(request, result);
		}
		if (request.getActionType().equalsIgnoreCase("setSidebarState")) {
			handler.setSidebarState(request, result, page);
		}
	}
}
