// Stand-in for the client's login listener (the client cannot be had here): only the members this plug-in calls.
package com.ibm.rcp.security.auth.events;

public interface ILoginContextEventListener
{
	public void handleLogin(LoginContextEvent event);

	public void handleLogout(LoginContextEvent event);
}
