/*
 * Adapts the owner's applyStartupTabs call to a Runnable so that closing tabs runs on the UI
 * thread.
 */
package com.drarono.marvelclient.actions;

import com.drarono.rpc.mqrequest.ActionRequest;
import com.drarono.rpc.mqrequest.XmlResponse;

/** runs the setStartupTabs request within a syncExec call */
final class SetTabsTask implements Runnable {
	private ActionRequest request;
	private XmlResponse response;
	private StartupTabsAction owner;
	
	SetTabsTask(StartupTabsAction owner, ActionRequest request, XmlResponse response) {
		this.owner = owner;
		this.request = request;
		this.response = response;
	}

	@Override
	public final void run() {
		// The boolean result is dropped, so success or error reaches the caller through response.
		owner.applyStartupTabs(request, response);
	}
}
