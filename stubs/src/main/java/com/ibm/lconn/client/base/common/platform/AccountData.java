// Stand-in for the client's social-server account data (the client cannot be had here): only the members this plug-in calls.
package com.ibm.lconn.client.base.common.platform;

/**
 * The values of one account update, applied by ConnectionsPreference.updateAccounts.
 */
public class AccountData
{
	String accountName;
	String authType;
	String serverUrl;
	String username;
	String authServer;
	String requireSSL;
	String requireTrustedSites;
	boolean dominoSSO;
	String dominoServer;

	public void setAccountName(String accountName)
	{
		this.accountName = accountName;
	}

	public void setAuthType(String authType)
	{
		this.authType = authType;
	}

	public void setServerUrl(String serverUrl)
	{
		this.serverUrl = serverUrl;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public void setAuthServer(String authServer)
	{
		this.authServer = authServer;
	}

	public String getRequireSSL()
	{
		return requireSSL;
	}

	public void setRequireSSL(String requireSSL)
	{
		this.requireSSL = requireSSL;
	}

	public String getRequireTrustedSites()
	{
		return requireTrustedSites;
	}

	public void setRequireTrustedSites(String requireTrustedSites)
	{
		this.requireTrustedSites = requireTrustedSites;
	}

	public void setDominoSSO(boolean dominoSSO)
	{
		this.dominoSSO = dominoSSO;
	}

	public void setDominoServer(String dominoServer)
	{
		this.dominoServer = dominoServer;
	}
}
