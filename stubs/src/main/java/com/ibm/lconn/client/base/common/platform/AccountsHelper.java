// Stand-in for the client's social-server account helper (the client cannot be had here): only the members this plug-in calls.
package com.ibm.lconn.client.base.common.platform;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

import com.ibm.rcp.accounts.Account;
import com.ibm.rcp.accounts.AccountProperties;
import com.ibm.rcp.accounts.AccountsManagerFactory;

/**
 * Reads and writes the current account (default "Connections", changed by switchToAccount) in the
 * accounts manager: properties server, username, authtype, authserver, password and enabled.
 */
public class AccountsHelper extends AccountProperties
{
	private static final AccountsHelper instance = new AccountsHelper();
	private static IPreferenceStore pref;

	public static AccountsHelper getDefault()
	{
		return instance;
	}

	public static synchronized IPreferenceStore getPref()
	{
		if (pref == null) pref = new ScopedPreferenceStore(InstanceScope.INSTANCE, "com.ibm.lconn.client.base");
		return pref;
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

	/** Removes the current account. */
	public static void deleteServicesAccounts()
	{
		Account account = account(instance.currentAccount(), false);
		if (account != null) AccountsManagerFactory.getAccountsManager().removeAccount(account.getUID());
	}

	public boolean isAccountEnabled()
	{
		return !"false".equals(get("enabled"));
	}

	public void setAccountEnabled(boolean enabled)
	{
		set("enabled", Boolean.toString(enabled));
	}

	public String getAuthServer()
	{
		return get("authserver");
	}
}
