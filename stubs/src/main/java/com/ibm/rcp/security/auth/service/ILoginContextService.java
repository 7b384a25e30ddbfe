// Stand-in for the client's login service (the client cannot be had here): only the members this plug-in calls.
package com.ibm.rcp.security.auth.service;

import javax.security.auth.Subject;

import com.ibm.rcp.security.auth.events.ILoginContextEventListener;

public interface ILoginContextService
{
	public void addListener(ILoginContextEventListener listener);

	public void removeListener(ILoginContextEventListener listener);

	/** The logged-in user's subject; it has no principals before the login. */
	public Subject getSubject();
}
