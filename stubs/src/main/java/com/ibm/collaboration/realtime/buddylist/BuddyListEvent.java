// Stand-in for the client's buddy list event (the client cannot be had here): only the members this plug-in calls.
package com.ibm.collaboration.realtime.buddylist;

/**
 * A buddy list event; its type numbers are those the plug-in's listener names (2 list reset,
 * 3 remote list retrieved, ...).
 */
public class BuddyListEvent {

	private final int type;

	public BuddyListEvent(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
