// Stand-in for the client's IM community (the client cannot be had here): only the members this plug-in calls.
package com.ibm.collaboration.realtime.im.community;

/**
 * One IM community (a server connection with its user).
 */
public interface Community {

	String getId();

	String getHost();

	String getUsername();

	String getUserId();

	boolean isLoggedIn();

	boolean isLoggingIn();

	void logout();
}
