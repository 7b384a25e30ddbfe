package com.drarono.marvelclient.sametime;

import com.ibm.rtc.meetings.util.MeetingServerConfig;
import com.drarono.marvelclient.EclipseRuntime;
import com.drarono.rpc.logging.MqLogger;

import java.util.Map;
import java.util.logging.Level;

/**
 * Runs methods on a Sametime configuration object, falling back to reflection
 * when the direct call is not available.
 */
public final class ServerConfigWrapper {
	
	/** Reference to Sametime MeetingServerConfig object */
	private MeetingServerConfig config;
	
	/**
	 * Constructor
	 */
	public ServerConfigWrapper(MeetingServerConfig config) {
		
		this.config = config;
	}
	
	/**
	 * Return the Sametime server ID
	 */
	public final String getServerId() {
		
		// Throwable is caught, not Exception, so a linkage error such as NoSuchMethodError from
		// the installed Sametime classes also falls back to calling the method by name.
		try {
			return this.config.getMeetingServerId();
		}
		catch (Throwable t) {
			return EclipseRuntime.invokeStringMethod(config, "getMeetingServerId", null);
		}
	}
	
	/**
	 * Return the Sametime server host name
	 */
	public final String getHostName() {
		
		try {
			return this.config.getHostName();
		}
		catch (Throwable t) {
			return EclipseRuntime.invokeStringMethod(config, "getHostName", null);
		}
	}
	
	/**
	 * Return the Sametime user name
	 */
	public final String getUserName() {
		
		try {
			return this.config.getUserName();
		}
		catch (Throwable t) {
			// The fallback looks up getLoginUserName, a different name from the direct call.
			return EclipseRuntime.invokeStringMethod(config, "getLoginUserName", null);
		}
	}

	/**
	 * Return the Sametime community server name
	 */
	public final String getCommunityServerName() {

		try {
			return this.config.getCommunityServerName();
		}
		catch (Throwable t) {
			// The fallback looks up getCommunityServerHostName, a different name from the direct
			// call.
			return EclipseRuntime.invokeStringMethod(config, "getCommunityServerHostName", null);
		}
	}

	/**
	 * Return the Sametime reverse proxy base URL
	 */
	public final String getReverseProxyBaseUrl() {

		try {
			return this.config.getReverseProxyBaseUrl();
		}
		catch (Throwable t) {
			return EclipseRuntime.invokeStringMethod(config, "getReverseProxyBaseUrl", null);
		}
	}

	/**
	 * Return the Sametime proxy server name
	 */
	public final String getProxyServerName() {

		try {
			return this.config.getProxyServerName();
		}
		catch (Throwable t) {
			return EclipseRuntime.invokeStringMethod(config, "getProxyServerName", null);
		}
	}

	/**
	 * Return the Sametime proxy server port
	 */
	public final String getProxyServerPort() {

		try {
			return this.config.getProxyServerPort();
		}
		catch (Throwable t) {
			return EclipseRuntime.invokeStringMethod(config, "getProxyServerPort", null);
		}
	}
	
	/**
	 * Return the connection type (0 if it can't be determined)
	 */
	public final int getConnectionType() {

		try {
			return this.config.getConnectionType();
		}
		catch (Throwable t) {
			// -- fall back to reflection
		}
		// Any result that is not an Integer, including null, maps to 0.
		Object result = EclipseRuntime.invokeNoArgMethod(config, "getConnectionType");
		if (result instanceof Integer)
			return ((Integer)result).intValue();
		return 0;
	}

	public final Map getConnectionProperties() {

		Map connectionProperties = null;
		try {
			// Read from a field by name, not through a getter. If that fails, a warning is logged
			// and null is returned, so callers must handle null.
			connectionProperties = (Map)EclipseRuntime.getFieldValue(this.config, "connectionProperties");
		}
		catch (Exception e) {
			// [MCP048E0558] Meeting server params are invalid
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP048E0558: Meeting server params are invalid", e);
		}
		return connectionProperties;
	}

	public final boolean editProperties(Map values) {
		
		return EclipseRuntime.invokeMethod(config, "editServerProperties", new Object[]{values}, new Class[]{Map.class});
	}
}
