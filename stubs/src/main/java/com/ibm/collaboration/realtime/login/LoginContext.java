// Stand-in for the client's IM login request (the client cannot be had here): only the members this plug-in calls.
package com.ibm.collaboration.realtime.login;

/**
 * What to log in to and how.
 */
public class LoginContext {

	private String username;
	private String host;
	private boolean loginByToken;
	private boolean usingOsPassword;
	private int status;

	public LoginContext() {
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setLoginByToken(boolean loginByToken) {
		this.loginByToken = loginByToken;
	}

	public void setUsingOsPassword(boolean usingOsPassword) {
		this.usingOsPassword = usingOsPassword;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
