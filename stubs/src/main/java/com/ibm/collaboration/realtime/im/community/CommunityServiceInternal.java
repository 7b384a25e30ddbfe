// Stand-in for the client's IM community service, internal view (the client cannot be had here): only the members this plug-in calls.
package com.ibm.collaboration.realtime.im.community;

import com.ibm.collaboration.realtime.im.community.config.CommunityConfig;

/**
 * Creates, changes and deletes communities from their configurations.
 */
public interface CommunityServiceInternal extends CommunityService {

	void setDefaultCommunityId(String communityId);

	/**
	 * Stores the configuration as the one of the community with the same id.
	 */
	void updateCommunity(CommunityConfig config);

	/**
	 * A new id, not used by any community yet.
	 */
	String generateCommunityId(CommunityConfig config);

	CommunityInternal createCommunity(CommunityConfig config);

	/**
	 * Deletes the community with the configuration's id.
	 */
	void deleteCommunity(CommunityConfig config);
}
