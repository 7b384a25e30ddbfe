// Stand-in for the client's meeting server configuration (the client cannot be had here): only the members this plug-in calls.
package com.ibm.rtc.meetings.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One meeting server: its id and its connection properties by key (meetings.serverName,
 * meetings.username, serverConnectionType, communityServerName, reverseProxyBaseURL, proxyHost,
 * proxyPort, ...). The plug-in reads the field connectionProperties and calls
 * editServerProperties by reflection.
 */
public class MeetingServerConfig {

	private final String meetingServerId;
	private final Map<String, Object> connectionProperties;

	public MeetingServerConfig(String meetingServerId, Map<String, Object> properties) {
		this.meetingServerId = meetingServerId;
		this.connectionProperties = new LinkedHashMap<String, Object>(properties);
	}

	public String getMeetingServerId() {
		return meetingServerId;
	}

	public String getHostName() {
		return property("meetings.serverName");
	}

	public String getUserName() {
		return property("meetings.username");
	}

	public String getCommunityServerName() {
		return property("communityServerName");
	}

	public String getReverseProxyBaseUrl() {
		return property("reverseProxyBaseURL");
	}

	public String getProxyServerName() {
		return property("proxyHost");
	}

	public String getProxyServerPort() {
		return property("proxyPort");
	}

	/**
	 * 0 for a direct connection, 1 through a reverse proxy; 0 when the property is not a number.
	 */
	public int getConnectionType() {
		try {
			return Integer.parseInt(property("serverConnectionType").trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/**
	 * Takes over the given properties (the given map may be this config's own).
	 */
	public void editServerProperties(Map values) {
		synchronized (connectionProperties) {
			if (values != connectionProperties) {
				for (Object key : values.keySet()) {
					connectionProperties.put((String) key, values.get(key));
				}
			}
		}
	}

	private String property(String key) {
		synchronized (connectionProperties) {
			Object value = connectionProperties.get(key);
			return value == null ? null : value.toString();
		}
	}
}
