// Stand-in for the client's accounts manager factory (the client cannot be had here): only the members this plug-in calls.
package com.ibm.rcp.accounts;

public class AccountsManagerFactory
{
	private static final AccountsManager manager = new AccountsManager();

	public static AccountsManager getAccountsManager()
	{
		return manager;
	}
}
