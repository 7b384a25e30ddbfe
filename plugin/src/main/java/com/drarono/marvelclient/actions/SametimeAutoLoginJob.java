/*
 * Logs in to a Sametime community in the background by copying the community's username, host,
 * token-login and OS-password flags and initial status into a login context and passing it to the
 * platform login service. Any failure is logged against the community id rather than reported
 * through the job.
 */
package com.drarono.marvelclient.actions;

import com.ibm.collaboration.realtime.community.internal.CommunityImpl;
import com.ibm.collaboration.realtime.login.ILoginService;
import com.ibm.collaboration.realtime.login.LoginContext;
import com.ibm.collaboration.realtime.login.LoginUtil;
import com.drarono.rpc.logging.MqLogger;

import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

final class SametimeAutoLoginJob extends Job {

	private SametimeCommunityAction owner;
	private CommunityImpl community;

	SametimeAutoLoginJob(SametimeCommunityAction owner, String name, CommunityImpl community) {
		super(name);
		this.owner = owner;
		this.community = community;
	}

	@Override
	protected final IStatus run(IProgressMonitor monitor) {

		try {
			// Settings are read from the community when the job runs, not when it is constructed,
			// so later config changes still apply.
			LoginContext loginContext = new LoginContext();
			loginContext.setUsername(community
					.getUsername());
			loginContext.setHost(community.getHost());
			loginContext.setLoginByToken(community.getConfig()
					.loginByToken());
			loginContext
					.setUsingOsPassword(community.getConfig()
							.useOsPassword());
			loginContext.setStatus(community.getInitialStatus());
			ILoginService loginService = LoginUtil.getLoginService();
			loginService.login(loginContext);
		} catch (Throwable t) {
			MqLogger.getInternalLogger().log(Level.WARNING,
					"MCP038E2115: Error running Sametime autologin process for "+community.getId(), t);
		}
		// OK is returned even after a logged failure, so the job framework never shows an error
		// for a failed login.
		return Status.OK_STATUS;
	}

}
