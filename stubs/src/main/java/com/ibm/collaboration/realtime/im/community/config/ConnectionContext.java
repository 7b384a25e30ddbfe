// Stand-in for the client's IM connection settings (the client cannot be had here): only the members this plug-in calls.
package com.ibm.collaboration.realtime.im.community.config;

/**
 * How a community connects: connection type and proxy.
 */
public class ConnectionContext {

	private String connectionType;
	private String proxyHost;
	private int proxyPort;
	private String proxyUserName;
	private String proxyPassword;
	private boolean proxyResolvesLocally;

	public ConnectionContext() {
	}

	public String getConnectionType() {
		return connectionType;
	}

	public void setConnectionType(String connectionType) {
		this.connectionType = connectionType;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public String getProxyUserName() {
		return proxyUserName;
	}

	public void setProxyUserName(String proxyUserName) {
		this.proxyUserName = proxyUserName;
	}

	public String getProxyPassword() {
		return proxyPassword;
	}

	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}

	public boolean proxyResolvesLocally() {
		return proxyResolvesLocally;
	}

	public void setProxyResolvesLocally(boolean proxyResolvesLocally) {
		this.proxyResolvesLocally = proxyResolvesLocally;
	}
}
