// Stand-in for the client's meetings preference pane helper (the client cannot be had here): only the members this plug-in calls (by reflection).
package com.ibm.rtc.meetings.preferences;

import com.ibm.rtc.meetings.util.MeetingServerConfig;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The meeting server nodes of the meetings preference pane: one per server id, showing the
 * server's host name. The plug-in reaches removeMeetingServerNode as a declared, non-public method.
 */
public class MeetingsPreferenceHelper {

	private static final MeetingsPreferenceHelper instance = new MeetingsPreferenceHelper();

	private final Map<String, String> serverNodes = new LinkedHashMap<String, String>();

	private MeetingsPreferenceHelper() {
	}

	public static MeetingsPreferenceHelper getInstance() {
		return instance;
	}

	/**
	 * Adds the server's node; a node for the same server id is replaced.
	 */
	public synchronized void createMeetingServerNode(MeetingServerConfig config) {
		serverNodes.put(config.getMeetingServerId(), config.getHostName());
	}

	private synchronized void removeMeetingServerNode(MeetingServerConfig config) {
		serverNodes.remove(config.getMeetingServerId());
	}
}
