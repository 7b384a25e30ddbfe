// Stand-in for the client's IM community, internal view (the client cannot be had here): only the members this plug-in calls.
package com.ibm.collaboration.realtime.im.community;

import com.ibm.collaboration.realtime.im.community.config.CommunityConfig;

/**
 * A community with access to its stored configuration.
 */
public interface CommunityInternal extends Community {

	String getPassword();

	/**
	 * The community's live configuration: changes made to it are the community's own.
	 */
	CommunityConfig getConfig();
}
