// Stand-in for the client's buddy list manager (the client cannot be had here): only the members this plug-in calls.
package com.ibm.collaboration.realtime.buddylist.internal;

import com.ibm.collaboration.realtime.buddylist.BuddyListEvent;
import com.ibm.collaboration.realtime.buddylist.BuddyListListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the buddy list listeners and the buddy list storage; the plug-in reads the private field
 * blStorageMgr by reflection.
 */
public class BuddyListMgr {

	private static final BuddyListMgr instance = new BuddyListMgr();

	private final BuddyListStorageMgr blStorageMgr = new BuddyListStorageMgr();
	private final List<BuddyListListener> listeners = new ArrayList<BuddyListListener>();

	private BuddyListMgr() {
	}

	public static BuddyListMgr getInstance() {
		return instance;
	}

	public void addBuddyListListener(BuddyListListener listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	public void removeBuddyListListener(BuddyListListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	/**
	 * Tells every listener about the event (used by the login service once a list is retrieved).
	 */
	public void fireBuddyListEvent(BuddyListEvent event) {
		List<BuddyListListener> now;
		synchronized (listeners) {
			now = new ArrayList<BuddyListListener>(listeners);
		}
		for (BuddyListListener listener : now) {
			listener.handleBuddyListEvent(event);
		}
	}
}
