// Stand-in for the client's Activities preferences (the client cannot be had here): only the members this plug-in calls.
package com.ibm.openactivities.client.common.preferences;

import com.ibm.rcp.accounts.Account;
import com.ibm.rcp.accounts.AccountsManager;
import com.ibm.rcp.accounts.AccountsManagerFactory;

/**
 * Reads and writes the current account (default "Activities", changed by switchToAccount) in the
 * accounts manager: properties server, username, authtype and password.
 */
public class ActivitiesPreferences
{
	private static final ActivitiesPreferences instance = new ActivitiesPreferences();
	private static volatile String currentAccount = "Activities";

	public static ActivitiesPreferences getDefault()
	{
		return instance;
	}

	public static void switchToAccount(String accountName)
	{
		currentAccount = accountName;
	}

	private static synchronized Account account(boolean create)
	{
		AccountsManager manager = AccountsManagerFactory.getAccountsManager();
		Account account = manager.getAccountByName(currentAccount);
		if (account == null && create)
		{
			account = new Account();
			account.setName(currentAccount);
			account.setType("HTTP");
			manager.addAccount(account);
		}
		return account;
	}

	private String get(String key)
	{
		Account account = account(false);
		return account == null ? null : account.getProperty(key);
	}

	private void set(String key, String value)
	{
		account(true).setProperty(key, value);
	}

	public String getAuthType()
	{
		return get("authtype");
	}

	public void setAuthType(String authType)
	{
		set("authtype", authType);
	}

	public String getServerName()
	{
		return get("server");
	}

	public void setServerName(String server)
	{
		set("server", server);
	}

	public String getUserName()
	{
		return get("username");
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
