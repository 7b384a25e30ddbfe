// Stand-in for the client's provisioning service (the client cannot be had here): only the members this plug-in calls.
package com.ibm.rcp.provisioning;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.update.core.InstallMonitor;
import org.eclipse.update.standalone.DisableCommand;
import org.eclipse.update.standalone.InstallCommand;
import org.eclipse.update.standalone.UninstallCommand;

/**
 * Carries out provisioning requests with the Eclipse update manager, in a job as the client does:
 * an install installs the feature version from the request's site into the workspace's site
 * (applications/eclipse in the instance area), an uninstall disables and removes the given version
 * there. The version is always taken as given, whatever the match rule. Processing stops at the
 * first request that fails.
 */
public class ProvisioningService
{
	private static final String PLUGIN_ID = "com.ibm.rcp.provisioning";

	/** Called by the plug-in through reflection; runs the requests as a job and waits for it. */
	public IStatus process(ProvisioningRequest[] requests, IProgressMonitor monitor, boolean interactive)
	{
		ProvisioningJob job = new ProvisioningJob(requests);
		job.schedule();
		try
		{
			job.join();
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			return Status.CANCEL_STATUS;
		}
		return job.getResult();
	}

	private static final class ProvisioningJob extends Job
	{
		private final ProvisioningRequest[] requests;

		ProvisioningJob(ProvisioningRequest[] requests)
		{
			super("Provisioning Operation");
			this.requests = requests;
		}

		@Override
		protected IStatus run(IProgressMonitor monitor)
		{
			String site = new File(Platform.getInstanceLocation().getURL().getFile(), "applications/eclipse").getPath();
			for (ProvisioningRequest request : requests)
			{
				String what = request.action + " " + request.id + "_" + request.version;
				try
				{
					boolean done;
					if ("install".equalsIgnoreCase(request.action))
					{
						done = new InstallCommand(request.id, request.version, request.url, site, "false").run(new InstallMonitor(monitor));
					}
					else if ("uninstall".equalsIgnoreCase(request.action))
					{
						new DisableCommand(request.id, request.version, site, "false").run(monitor);
						done = new UninstallCommand(request.id, request.version, site, "false").run(monitor);
					}
					else
					{
						return new Status(IStatus.ERROR, PLUGIN_ID, 0, "Unknown provisioning action: " + what, null);
					}
					if (!done) return new Status(IStatus.ERROR, PLUGIN_ID, 0, "Provisioning failed: " + what, null);
				}
				catch (Exception e)
				{
					return new Status(IStatus.ERROR, PLUGIN_ID, 0, "Provisioning failed: " + what, e);
				}
			}
			return Status.OK_STATUS;
		}
	}
}
