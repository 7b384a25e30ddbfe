// Stand-in for the client's accounts manager (the client cannot be had here): only the members this plug-in calls.
package com.ibm.rcp.accounts;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the accounts by UID, in the order added.
 */
public class AccountsManager
{
	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();

	AccountsManager()
	{
	}

	public synchronized void addAccount(Account account)
	{
		if (account.getName() == null) throw new IllegalArgumentException("An account needs a name");
		if (getAccountByName(account.getName()) != null) throw new IllegalArgumentException("Account exists already: " + account.getName());
		accounts.put(account.getUID(), account);
	}

	public synchronized void removeAccount(String uid)
	{
		accounts.remove(uid);
	}

	public synchronized Account getAccountByName(String name)
	{
		for (Account account : accounts.values())
		{
			if (account.getName().equals(name)) return account;
		}
		return null;
	}
}
