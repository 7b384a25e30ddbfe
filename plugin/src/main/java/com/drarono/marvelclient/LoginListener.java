package com.drarono.marvelclient;

import com.ibm.rcp.security.auth.events.ILoginContextEventListener;
import com.ibm.rcp.security.auth.events.LoginContextEvent;

import java.util.logging.Level;

import org.eclipse.core.runtime.jobs.Job;

/**
 * Starts the message listener on login and tracks the login job.
 *
 */
final class LoginListener implements ILoginContextEventListener{

	final Activator activator;
	
	LoginListener(Activator activator){
		this.activator = activator;
	}
	
	/**
	 * Only types 1 and 2 without an exception count. The message listener starts before the
	 * counting, so a failure in the job lookup below does not keep it from starting.
	 */
	public final void handleLogin(LoginContextEvent event) {
		// event types 1 and 2 are successful logins
		boolean loginSuccessful = (event.type == 1)
                || (event.type == 2);

		if (loginSuccessful && !event.hasException) {
			activator.startMessageListener("handleLogin");
			try {
				activator.recordLoginEvent();
				
				// The job running this callback, if any, is taken as the login job; its completion
				// is recorded in done().
				Job currentJob = Job.getJobManager().currentJob();
				
			    if(currentJob != null){
			    	// record the completion when the login job is done
			    	currentJob.addJobChangeListener(new LoginJobListener(this));
			    } else {
			    	// no login job, so the login has completed already
			    	activator.recordLoginCompletion();
			    }
				
				
			} catch (Exception e) {
				activator.marvelLogger.log(Level.FINE, "MCP010E0140: Error getting login job", e);
			}
        }	
	}

	/**
	 * Logout events are not handled.
	 */
	public final void handleLogout(LoginContextEvent event) {
	}
}
