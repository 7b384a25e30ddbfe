// Stand-in for the client's IM credential store (the client cannot be had here): only the members this plug-in calls.
package com.ibm.collaboration.realtime.im.community.credentialstore;

public interface ICredentialStoreMgr {

	boolean isCredentialStoreAvailable();

	/**
	 * The credential remembered for the community, or null when none is.
	 */
	ICommunityCredential getCommunityCredential(String communityId);
}
