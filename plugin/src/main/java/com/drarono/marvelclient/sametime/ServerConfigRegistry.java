package com.drarono.marvelclient.sametime;

import com.ibm.rtc.meetings.util.MeetingServerConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of Sametime server configurations, keyed by server ID.
 */
public final class ServerConfigRegistry {

	/** map where (Sametime server ID string, host name) is stored (Map <String, String>) */
	private volatile Map hostNamesById = new HashMap();
	
	/**
	 * Constructor
	 */
	public ServerConfigRegistry() {
	}
	
	/**
	 * Add the specified server information to the registry
	 */
	public final synchronized void register(MeetingServerConfig serverConfig) {
		
		// -- add it to the registry
		if (serverConfig != null) {

			// -- get the server info
			ServerConfigWrapper serverInfo = new ServerConfigWrapper(serverConfig);
			
			// -- add it to the registry
			this.hostNamesById.put(serverInfo.getServerId(), serverInfo.getHostName());
		}
	}
	
	/**
	 * Return whether a configuration with the specified ID is in the registry
	 */
	public final synchronized boolean isRegistered(MeetingServerConfig serverConfig) {
	
		// -- check input
		if (this.hostNamesById.isEmpty() || serverConfig==null)
			return false;
		
		// -- get the server ID
		ServerConfigWrapper serverInfo = new ServerConfigWrapper(serverConfig);
		
		// -- check it
		if (this.hostNamesById.get(serverInfo.getServerId()) != null)
			return true;
		// Also reached when the ID maps to a null host name, because the lookup tests the stored
		// value, not the key. register() with the same server ID replaces the stored host name.
		return false;
	}
	
	/**
	 * Remove the specified server information from the registry
	 */
	public final synchronized void unregister(MeetingServerConfig serverConfig) {
		
		// -- remove it from the configs
		if (serverConfig != null) {

			// -- get the server info
			ServerConfigWrapper serverInfo = new ServerConfigWrapper(serverConfig);

			// -- remove it
			this.hostNamesById.remove(serverInfo.getServerId());
		}
	}
}
