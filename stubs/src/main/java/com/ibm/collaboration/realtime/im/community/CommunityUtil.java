// Stand-in for the client's IM community helpers (the client cannot be had here): only the members this plug-in calls (by reflection).
package com.ibm.collaboration.realtime.im.community;

import com.ibm.collaboration.realtime.im.community.config.CommunityConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the SAML login settings registered for communities, by community id.
 */
public class CommunityUtil {

	private static final Map<String, String> samlConfigs = new HashMap<String, String>();

	/**
	 * Registers the community's SAML login type when its config uses SAML authentication;
	 * otherwise any registration of that community is dropped.
	 */
	public static void addSamlConfig(CommunityConfig config) {
		synchronized (samlConfigs) {
			if ("SAML".equalsIgnoreCase(config.getAuthType())) {
				samlConfigs.put(config.getId(), config.getSamlLoginType());
			} else {
				samlConfigs.remove(config.getId());
			}
		}
	}

	public static void deleteSamlConfig(CommunityConfig config) {
		synchronized (samlConfigs) {
			samlConfigs.remove(config.getId());
		}
	}
}
