// Stand-in for the client's IM login helpers (the client cannot be had here): only the members this plug-in calls.
package com.ibm.collaboration.realtime.login;

import com.ibm.collaboration.realtime.buddylist.BuddyListEvent;
import com.ibm.collaboration.realtime.buddylist.internal.BuddyListMgr;
import com.ibm.collaboration.realtime.community.internal.CommunityImpl;
import com.ibm.collaboration.realtime.im.community.Community;
import com.ibm.collaboration.realtime.im.community.CommunityService;
import com.ibm.collaboration.realtime.servicehub.ServiceHub;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class LoginUtil {

	/**
	 * There is no server to talk to here: a login marks the community of the context's host (and
	 * user, when given) as logged in, after which the buddy list counts as retrieved from the
	 * server (buddy list event type 3).
	 */
	private static final ILoginService loginService = new ILoginService() {

		public void login(LoginContext loginContext) {
			CommunityService service = (CommunityService) ServiceHub.getService(CommunityService.SERVICE_TYPE);
			for (Community community : service.getAllCommunities()) {
				if (community.getHost() != null && community.getHost().equals(loginContext.getHost())
						&& (loginContext.getUsername() == null || loginContext.getUsername().equals(community.getUsername()))) {
					((CommunityImpl) community).setLoggedIn(true);
					BuddyListMgr.getInstance().fireBuddyListEvent(new BuddyListEvent(3));
					return;
				}
			}
			throw new IllegalStateException("No community for host " + loginContext.getHost() + " and user " + loginContext.getUsername());
		}
	};

	public static ILoginService getLoginService() {
		return loginService;
	}

	/**
	 * True when a network interface is up; the login above needs no server, so the loopback
	 * interface counts.
	 */
	public static boolean isNetworkConnectionAvailable() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp()) {
					return true;
				}
			}
		} catch (SocketException e) {
			// no interfaces can be listed: no network
		}
		return false;
	}
}
