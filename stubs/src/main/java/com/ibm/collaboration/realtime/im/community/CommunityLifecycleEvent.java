// Stand-in for the client's IM community lifecycle event (the client cannot be had here): only the members this plug-in calls.
package com.ibm.collaboration.realtime.im.community;

/**
 * A community was created (type 1).
 */
public class CommunityLifecycleEvent {

	private final int type;
	private final String communityId;

	public CommunityLifecycleEvent(int type, String communityId) {
		this.type = type;
		this.communityId = communityId;
	}

	public int getType() {
		return type;
	}

	public String getCommunityId() {
		return communityId;
	}
}
