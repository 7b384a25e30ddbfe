// Stand-in for the client's IM community service (the client cannot be had here): only the members this plug-in calls.
package com.ibm.collaboration.realtime.im.community;

import java.util.List;

/**
 * The communities known to the client, and the default one.
 */
public interface CommunityService {

	/** The type under which the service is found in the service hub. */
	String SERVICE_TYPE = "com.ibm.collaboration.realtime.im.community.CommunityService";

	/**
	 * The default community, or null when no default is set.
	 */
	Community getDefaultCommunity();

	/**
	 * A snapshot of all communities, in creation order.
	 */
	List<Community> getAllCommunities();

	void addCommunityListener(CommunityListener listener);

	void removeCommunityListener(CommunityListener listener);
}
