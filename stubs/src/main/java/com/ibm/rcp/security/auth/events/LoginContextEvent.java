// Stand-in for the client's login event (the client cannot be had here): only the members this plug-in calls.
package com.ibm.rcp.security.auth.events;

/**
 * type 1 is a completed login (the plug-in also accepts 2); hasException marks a failed one.
 */
public class LoginContextEvent
{
	public final int type;
	public final boolean hasException;

	public LoginContextEvent(int type, boolean hasException)
	{
		this.type = type;
		this.hasException = hasException;
	}
}
