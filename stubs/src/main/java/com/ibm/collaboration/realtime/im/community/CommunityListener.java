// Stand-in for the client's IM community listener (the client cannot be had here): only the members this plug-in calls.
package com.ibm.collaboration.realtime.im.community;

public interface CommunityListener {

	void handleCommunityLifecycleEvent(CommunityLifecycleEvent event);

	void handleCommunityLoginEvent(CommunityLoginEvent event);

	void handleCommunityServiceEvent(CommunityServiceEvent event);

	void handleCommunityStatusEvent(CommunityStatusEvent event);
}
