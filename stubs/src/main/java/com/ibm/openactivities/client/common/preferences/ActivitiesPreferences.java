// Stand-in for the client's Activities preferences (the client cannot be had here): only the members this plug-in calls.
package com.ibm.openactivities.client.common.preferences;

import com.ibm.rcp.accounts.AccountProperties;

/**
 * Reads and writes the current account (default "Activities", changed by switchToAccount) in the
 * accounts manager: properties server, username, authtype and password.
 */
public class ActivitiesPreferences extends AccountProperties
{
	private static final ActivitiesPreferences instance = new ActivitiesPreferences();
	private static volatile String currentAccount = "Activities";

	public static ActivitiesPreferences getDefault()
	{
		return instance;
	}

	@Override
	protected String currentAccount()
	{
		return currentAccount;
	}

	public static void switchToAccount(String accountName)
	{
		currentAccount = accountName;
	}

	public void setAuthType(String authType)
	{
		set("authtype", authType);
	}

	public void setServerName(String server)
	{
		set("server", server);
	}

	public void setUserName(String userName)
	{
		set("username", userName);
	}

	public String getUserPassword()
	{
		return get("password");
	}
}
