// Stand-in for the client's meeting servers manager (the client cannot be had here): only the members this plug-in calls (all by reflection).
package com.ibm.rtc.meetings.servers;

import com.ibm.rtc.meetings.util.MeetingServerConfig;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Keeps the meeting server configurations in memory by server id, in the order they were added.
 * The preference store handed in by callers is theirs (it holds the active server); the servers
 * themselves are not written to it.
 */
public class MeetingServersMgr {

	private static final MeetingServersMgr instance = new MeetingServersMgr();

	private final Map<String, MeetingServerConfig> servers = new LinkedHashMap<String, MeetingServerConfig>();
	private int lastIdNumber;

	private MeetingServersMgr() {
	}

	public static MeetingServersMgr getInstance() {
		return instance;
	}

	/**
	 * A snapshot of the servers by id.
	 */
	public synchronized Map getAllServerCommunities() {
		return new LinkedHashMap<String, MeetingServerConfig>(servers);
	}

	/**
	 * Adds a server with the given connection properties and a new id.
	 */
	public synchronized MeetingServerConfig addServerCommunity(Map properties, IPreferenceStore store) {
		String id;
		do {
			id = "meetingserver" + (++lastIdNumber);
		} while (servers.containsKey(id));
		MeetingServerConfig config = new MeetingServerConfig(id, (Map<String, Object>) properties);
		servers.put(id, config);
		return config;
	}

	/**
	 * Stores the properties as those of the server with the given id.
	 */
	public synchronized void editServerCommunity(Map properties, String id, IPreferenceStore store, MeetingServerConfig config) {
		if (!servers.containsKey(id)) {
			throw new IllegalArgumentException("No meeting server with id " + id);
		}
		config.editServerProperties(properties);
		servers.put(id, config);
	}

	public synchronized void removeServerCommunity(String id) {
		if (servers.remove(id) == null) {
			throw new IllegalArgumentException("No meeting server with id " + id);
		}
	}
}
