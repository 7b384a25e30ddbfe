// Stand-in for the client's IM credential store access (the client cannot be had here): only the members this plug-in calls.
package com.ibm.collaboration.realtime.im.community.credentialstore;

import com.ibm.collaboration.realtime.im.community.Community;
import com.ibm.collaboration.realtime.im.community.CommunityInternal;
import com.ibm.collaboration.realtime.im.community.CommunityService;
import com.ibm.collaboration.realtime.im.community.config.CommunityConfig;
import com.ibm.collaboration.realtime.servicehub.ServiceHub;

/**
 * The credential store holds the user name and password of each community whose configuration
 * says to remember the password ("save password"), as the community service has stored it.
 */
public class CredentialStoreUtil {

	private static final ICredentialStoreMgr storeMgr = new ICredentialStoreMgr() {

		public boolean isCredentialStoreAvailable() {
			return true;
		}

		public ICommunityCredential getCommunityCredential(String communityId) {
			CommunityService service = (CommunityService) ServiceHub.getService(CommunityService.SERVICE_TYPE);
			for (Community community : service.getAllCommunities()) {
				if (community.getId().equals(communityId)) {
					final CommunityConfig config = ((CommunityInternal) community).getConfig();
					if (!config.savePassword()) {
						return null;
					}
					final String username = config.getUsername();
					final String password = config.getPassword();
					return new ICommunityCredential() {
						public String getUsername() {
							return username;
						}

						public String getPassword() {
							return password;
						}
					};
				}
			}
			return null;
		}
	};

	public static ICredentialStoreMgr getCredentialStoreMgr() {
		return storeMgr;
	}
}
