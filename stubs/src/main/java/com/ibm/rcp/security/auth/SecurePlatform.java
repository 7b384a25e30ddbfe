// Stand-in for the client's secure platform (the client cannot be had here): only the members this plug-in calls.
package com.ibm.rcp.security.auth;

import java.security.Principal;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.security.auth.Subject;

import com.ibm.rcp.security.auth.events.ILoginContextEventListener;
import com.ibm.rcp.security.auth.events.LoginContextEvent;
import com.ibm.rcp.security.auth.service.ILoginContextService;

/**
 * Holds the login state and the login service with its listeners.
 */
public class SecurePlatform
{
	private static final LoginContextService loginContext = new LoginContextService();

	public static ILoginContextService getLoginContext()
	{
		return loginContext;
	}

	public static boolean isLoggedIn()
	{
		return loginContext.loggedIn;
	}

	/**
	 * Called by the stand-in client: logs the user in, named by the system property mc.user.name
	 * (default user.name), and tells each listener a login event of type 1.
	 */
	public static void login()
	{
		String userName = System.getProperty("mc.user.name");
		if (userName == null || userName.length() == 0) userName = System.getProperty("user.name");
		loginContext.login(userName);
	}

	private static final class LoginContextService implements ILoginContextService
	{
		private final List<ILoginContextEventListener> listeners = new CopyOnWriteArrayList<ILoginContextEventListener>();
		private volatile Subject subject = new Subject();
		private volatile boolean loggedIn = false;

		public void addListener(ILoginContextEventListener listener)
		{
			if (listener != null && !listeners.contains(listener)) listeners.add(listener);
		}

		public void removeListener(ILoginContextEventListener listener)
		{
			listeners.remove(listener);
		}

		public Subject getSubject()
		{
			return subject;
		}

		void login(final String userName)
		{
			Subject s = new Subject();
			s.getPrincipals().add(new Principal()
			{
				public String getName()
				{
					return userName;
				}

				public String toString()
				{
					return userName;
				}
			});
			subject = s;
			loggedIn = true;
			LoginContextEvent event = new LoginContextEvent(1, false);
			for (ILoginContextEventListener listener : listeners)
			{
				listener.handleLogin(event);
			}
		}
	}
}
