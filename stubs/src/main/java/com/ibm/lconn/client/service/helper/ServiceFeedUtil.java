// Stand-in for the client's social-server service feed helper (the client cannot be had here): only the members this plug-in calls.
package com.ibm.lconn.client.service.helper;

public class ServiceFeedUtil
{
	/**
	 * The service map comes from the social server, which there is none of here: nothing is
	 * loaded.
	 */
	public static void loadServiceMap()
	{
	}
}
