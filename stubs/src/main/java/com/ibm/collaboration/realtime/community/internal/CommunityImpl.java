// Stand-in for the client's IM community implementation (the client cannot be had here): only the members this plug-in calls.
package com.ibm.collaboration.realtime.community.internal;

import com.ibm.collaboration.realtime.im.community.CommunityInternal;
import com.ibm.collaboration.realtime.im.community.config.CommunityConfig;

/**
 * A community as the community service holds it: its configuration and whether it is logged in.
 * Logins complete at once here, so a community is never in the middle of logging in.
 */
public class CommunityImpl implements CommunityInternal {

	private volatile CommunityConfig config;
	private volatile boolean loggedIn;
	/** The status a login starts with. */
	private int initialStatus;

	CommunityImpl(CommunityConfig config) {
		this.config = config;
	}

	public CommunityConfig getConfig() {
		return config;
	}

	final void setConfig(CommunityConfig config) {
		this.config = config;
	}

	public String getId() {
		return config.getId();
	}

	public String getHost() {
		return config.getHost();
	}

	public String getUsername() {
		return config.getUsername();
	}

	public String getUserId() {
		return config.getUserId();
	}

	public String getPassword() {
		return config.getPassword();
	}

	public int getInitialStatus() {
		return initialStatus;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public boolean isLoggingIn() {
		return false;
	}

	/**
	 * Called by the login service once it logged the community in.
	 */
	public void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}

	public void logout() {
		loggedIn = false;
	}
}
