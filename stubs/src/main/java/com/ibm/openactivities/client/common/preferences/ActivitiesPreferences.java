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

	public static ActivitiesPreferences getDefault()
	{
		return instance;
	}

	private ActivitiesPreferences()
	{
		super("Activities");
	}

	public static void switchToAccount(String accountName)
	{
		instance.switchTo(accountName);
	}
}
