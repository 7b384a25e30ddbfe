// Stand-in for the client's social-server preference contribution (the client cannot be had here): what the plug-in reaches through the extension point com.ibm.lconn.client.base.ConnectionsPreferences.
package com.ibm.lconn.client.base.common.platform;

import com.ibm.lconn.client.base.preferences.extention.IPreference;
import com.ibm.rcp.accounts.Account;

/**
 * Writes an account update into the named account (default "Connections"), creating it if
 * needed.
 */
public class ConnectionsPreference implements IPreference
{
	public void updateAccounts(AccountData data)
	{
		Account account = AccountsHelper.account(data.accountName == null ? "Connections" : data.accountName, true);
		account.setProperty("authtype", data.authType);
		account.setProperty("server", data.serverUrl);
		account.setProperty("username", data.username);
		account.setProperty("authserver", data.authServer);
		account.setProperty("requiressl", data.requireSSL);
		account.setProperty("requiretrustedsites", data.requireTrustedSites);
		account.setProperty("sso", Boolean.toString(data.dominoSSO));
		account.setProperty("ssoserver", data.dominoServer);
	}
}
