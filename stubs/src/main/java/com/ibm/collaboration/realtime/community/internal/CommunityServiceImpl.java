// Stand-in for the client's IM community service implementation (the client cannot be had here): what the service hub hands out.
package com.ibm.collaboration.realtime.community.internal;

import com.ibm.collaboration.realtime.im.community.Community;
import com.ibm.collaboration.realtime.im.community.CommunityInternal;
import com.ibm.collaboration.realtime.im.community.CommunityLifecycleEvent;
import com.ibm.collaboration.realtime.im.community.CommunityListener;
import com.ibm.collaboration.realtime.im.community.CommunityServiceInternal;
import com.ibm.collaboration.realtime.im.community.config.CommunityConfig;

import com.ibm.rcp.security.auth.SecurePlatform;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.Platform;

/**
 * Holds the communities in memory, in creation order, with the id of the default one. Listeners
 * are told when a community is created (lifecycle event type 1).
 */
public class CommunityServiceImpl implements CommunityServiceInternal {

	private final List<CommunityImpl> communities = new ArrayList<CommunityImpl>();
	private final List<CommunityListener> listeners = new ArrayList<CommunityListener>();
	private String defaultCommunityId;
	private int lastIdNumber;

	/**
	 * Logs that the service came up, and whether the user had logged in by then.
	 */
	public CommunityServiceImpl() {
		Platform.getLog(CommunityServiceImpl.class).info("IM community service loaded "
				+ (SecurePlatform.isLoggedIn() ? "after" : "before") + " login");
	}

	public synchronized Community getDefaultCommunity() {
		return defaultCommunityId == null ? null : find(defaultCommunityId);
	}

	public synchronized List<Community> getAllCommunities() {
		return new ArrayList<Community>(communities);
	}

	public synchronized void setDefaultCommunityId(String communityId) {
		defaultCommunityId = communityId;
	}

	public synchronized String generateCommunityId(CommunityConfig config) {
		String id;
		do {
			id = "community" + (++lastIdNumber);
		} while (find(id) != null);
		return id;
	}

	public CommunityInternal createCommunity(CommunityConfig config) {
		CommunityImpl community;
		synchronized (this) {
			if (config.getId() == null) {
				config.setId(generateCommunityId(config));
			} else if (find(config.getId()) != null) {
				throw new IllegalArgumentException("A community with id " + config.getId() + " exists already");
			}
			community = new CommunityImpl(config);
			communities.add(community);
		}
		CommunityLifecycleEvent event = new CommunityLifecycleEvent(1, community.getId());
		for (CommunityListener listener : listenersNow()) {
			listener.handleCommunityLifecycleEvent(event);
		}
		return community;
	}

	public synchronized void updateCommunity(CommunityConfig config) {
		CommunityImpl community = find(config.getId());
		if (community == null) {
			throw new IllegalArgumentException("No community with id " + config.getId());
		}
		community.setConfig(config);
		Platform.getLog(CommunityServiceImpl.class).info("IM community " + config.getId() + " stored");
	}

	/**
	 * Logs the community out first. Deleting the default community leaves no default.
	 */
	public void deleteCommunity(CommunityConfig config) {
		CommunityImpl community;
		synchronized (this) {
			community = find(config.getId());
			if (community == null) {
				throw new IllegalArgumentException("No community with id " + config.getId());
			}
			communities.remove(community);
			if (community.getId().equals(defaultCommunityId)) {
				defaultCommunityId = null;
			}
		}
		community.logout();
	}

	public void addCommunityListener(CommunityListener listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	public void removeCommunityListener(CommunityListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	private List<CommunityListener> listenersNow() {
		synchronized (listeners) {
			return new ArrayList<CommunityListener>(listeners);
		}
	}

	private CommunityImpl find(String id) {
		for (CommunityImpl community : communities) {
			if (community.getId() != null && community.getId().equals(id)) {
				return community;
			}
		}
		return null;
	}
}
