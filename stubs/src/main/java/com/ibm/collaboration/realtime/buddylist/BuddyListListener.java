// Stand-in for the client's buddy list listener (the client cannot be had here): only the members this plug-in calls.
package com.ibm.collaboration.realtime.buddylist;

public interface BuddyListListener {

	void handleBuddyListEvent(BuddyListEvent event);
}
