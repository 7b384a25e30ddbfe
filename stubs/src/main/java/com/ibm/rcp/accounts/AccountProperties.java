// Stand-in helper (the client cannot be had here): what the client's account helpers share: they read
// and write properties (server, username, authtype, ...) of their current account in the accounts manager.
package com.ibm.rcp.accounts;

import java.util.LinkedHashSet;
import java.util.Set;

public abstract class AccountProperties
{
	private final Set<String> knownAccounts = new LinkedHashSet<String>();
	private volatile String currentAccount;

	protected AccountProperties(String firstAccount)
	{
		switchTo(firstAccount);
	}

	/** The name of the account this helper works on now. */
	protected final String currentAccount()
	{
		return currentAccount;
	}

	protected final void switchTo(String accountName)
	{
		synchronized (knownAccounts)
		{
			knownAccounts.add(accountName);
		}
		currentAccount = accountName;
	}

	/** Removes every account this helper has worked on. */
	protected final void removeKnownAccounts()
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

	/** The named account, created (type HTTP) when create is set and it does not exist. */
	public static synchronized Account account(String name, boolean create)
	{
		AccountsManager manager = AccountsManagerFactory.getAccountsManager();
		Account account = manager.getAccountByName(name);
		if (account == null && create)
		{
			account = new Account();
			account.setName(name);
			account.setType("HTTP");
			manager.addAccount(account);
		}
		return account;
	}

	protected String get(String key)
	{
		Account account = account(currentAccount, false);
		return account == null ? null : account.getProperty(key);
	}

	protected void set(String key, String value)
	{
		account(currentAccount, true).setProperty(key, value);
	}

	public String getAuthType()
	{
		return get("authtype");
	}

	public String getServerName()
	{
		return get("server");
	}

	public String getUserName()
	{
		return get("username");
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
