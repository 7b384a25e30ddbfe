// Stand-in for the client's IM login manager (the client cannot be had here): only the members this plug-in calls (by reflection).
package com.ibm.collaboration.realtime.login;

/**
 * Holds the login preferences; the plug-in reaches the autologin flag by reflection.
 */
public class LoginMgr {

	private static final LoginMgr instance = new LoginMgr();

	private volatile boolean autoLoginEnabled;

	private LoginMgr() {
	}

	public static LoginMgr getInstance() {
		return instance;
	}

	public boolean isAutoLoginEnabled() {
		return autoLoginEnabled;
	}

	public void setAutoLoginEnabled(boolean autoLoginEnabled) {
		this.autoLoginEnabled = autoLoginEnabled;
	}
}
