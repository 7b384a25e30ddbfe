/*
 * Adapts the owner's reportOpenTabs call to a Runnable so it can run on the UI thread.
 */
package com.drarono.marvelclient.actions;

import com.drarono.rpc.mqrequest.ActionRequest;
import com.drarono.rpc.mqrequest.XmlResponse;

/** runs the getOpenTabs request within a syncExec call */
final class GetTabsTask implements Runnable {
	private ActionRequest request;
	/**
	 * Filled by reportOpenTabs; execute returns this same object once syncExec finishes.
	 */
	private XmlResponse response;
	private StartupTabsAction owner;
	
	GetTabsTask(StartupTabsAction owner, ActionRequest request, XmlResponse response) {
		this.owner = owner;
		this.request = request;
		this.response = response;
	}

	@Override
	public final void run() {
		owner.reportOpenTabs(response);
	}
}
