// Stand-in for the client's IM community status event (the client cannot be had here): only the members this plug-in calls.
package com.ibm.collaboration.realtime.im.community;

/**
 * Only named by the plug-in's listener, which ignores it.
 */
public class CommunityStatusEvent {
}
