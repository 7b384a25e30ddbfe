// Stand-in for the client's social-server account pointer (the client cannot be had here): only the members this plug-in calls.
package com.ibm.lconn.client.base.common.platform;

public class ConnectionsXpdAccounts
{
	private static volatile String accountName = "Connections";

	public static void setAccountName(String name)
	{
		accountName = name;
	}
}
