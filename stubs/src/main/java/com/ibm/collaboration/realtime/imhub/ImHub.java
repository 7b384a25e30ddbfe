// Stand-in for the client's IM hub (the client cannot be had here): only the members this plug-in calls.
package com.ibm.collaboration.realtime.imhub;

import com.ibm.collaboration.realtime.buddylist.internal.BuddyListMgr;

public class ImHub {

	private static final ImHub instance = new ImHub();

	private ImHub() {
	}

	public static ImHub getDefault() {
		return instance;
	}

	/**
	 * Reached by reflection, as the older way to the buddy list manager.
	 */
	public BuddyListMgr getBuddyListMgr() {
		return BuddyListMgr.getInstance();
	}
}
