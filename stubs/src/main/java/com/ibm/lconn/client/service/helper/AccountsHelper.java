// Stand-in for the client's older social-server account helper (the client cannot be had here): only the members this plug-in calls.
package com.ibm.lconn.client.service.helper;

import com.ibm.rcp.accounts.AccountProperties;

/**
 * Reads and writes the current account (default "Connections", changed by switchToAccount) in the
 * accounts manager: properties server, username, authtype and password.
 */
public class AccountsHelper extends AccountProperties
{
	private static final AccountsHelper instance = new AccountsHelper();

	public static AccountsHelper getDefault()
	{
		return instance;
	}

	private AccountsHelper()
	{
		super("Connections");
	}

	public static void switchToAccount(String accountName)
	{
		instance.switchTo(accountName);
	}

	/** Removes every account this helper has worked on. */
	public static void removeAllAccounts()
	{
		instance.removeKnownAccounts();
	}

	/** Called by the plug-in through reflection. */
	public void setServerNameUsernameAndPassword(String server, String userName, String password)
	{
		set("server", server);
		set("username", userName);
		set("password", password);
	}
}
