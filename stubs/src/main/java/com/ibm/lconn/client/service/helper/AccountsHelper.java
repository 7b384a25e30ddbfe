// Stand-in for the client's older social-server account helper (the client cannot be had here): only the members this plug-in calls.
package com.ibm.lconn.client.service.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import com.ibm.rcp.accounts.Account;
import com.ibm.rcp.accounts.AccountProperties;
import com.ibm.rcp.accounts.AccountsManager;
import com.ibm.rcp.accounts.AccountsManagerFactory;

/**
 * Reads and writes the current account (default "Connections", changed by switchToAccount) in the
 * accounts manager: properties server, username, authtype and password.
 */
public class AccountsHelper extends AccountProperties
{
	private static final AccountsHelper instance = new AccountsHelper();
	private static final Set<String> knownAccounts = new LinkedHashSet<String>();
	private static volatile String currentAccount = "Connections";

	static
	{
		knownAccounts.add(currentAccount);
	}

	public static AccountsHelper getDefault()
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
		synchronized (knownAccounts)
		{
			knownAccounts.add(accountName);
		}
		currentAccount = accountName;
	}

	/** Removes every account this helper has worked on. */
	public static void removeAllAccounts()
	{
		AccountsManager manager = AccountsManagerFactory.getAccountsManager();
		synchronized (knownAccounts)
		{
			for (String name : knownAccounts)
			{
				Account account = manager.getAccountByName(name);
				if (account != null) manager.removeAccount(account.getUID());
			}
		}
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

	/** Called by the plug-in through reflection. */
	public void setServerNameUsernameAndPassword(String server, String userName, String password)
	{
		set("server", server);
		set("username", userName);
		set("password", password);
	}
}
