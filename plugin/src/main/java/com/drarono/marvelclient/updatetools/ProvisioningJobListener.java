/*
 * Watches job lifecycle events and, while the runtime reports itself active, intercepts
 * restart-related provisioning jobs. For such a job it marks the runtime as shutting down and then
 * either clears the alert job's apps property or cancels the job. Only scheduled, aboutToRun and
 * done events are acted on; the other callbacks are empty.
 */
package com.drarono.marvelclient.updatetools;

import java.util.logging.Level;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;

import com.drarono.marvelclient.EclipseRuntime;
import com.drarono.rpc.logging.MqLogger;

public final class ProvisioningJobListener implements IJobChangeListener {

	public final void awake(IJobChangeEvent event) {
	}

	public final void scheduled(IJobChangeEvent event) {
		handleJobEvent(event.getJob());
	}

	public final void aboutToRun(IJobChangeEvent event) {
		handleJobEvent(event.getJob());
	}

	public final void running(IJobChangeEvent event) {
	}

	public final void done(IJobChangeEvent event) {
		handleJobEvent(event.getJob());
	}

	public final void sleeping(IJobChangeEvent event) {
	}

	//takes over restart requests of provisioning jobs while active
	private static void handleJobEvent(Job job) {
		try {
			// Jobs are first filtered by their class name containing "Provisioning"; job families
			// are checked only for those classes.
			if (EclipseRuntime.getInstance().isActive()
					&& job.getClass().getName().indexOf("Provisioning") >= 0) {

				if (job.belongsTo("Alert Operation")) {
					MqLogger.getInternalLogger().log(Level.FINEST,
							"MCP148M0039: prov alt restart"); //$NON-NLS-1$
					EclipseRuntime.getInstance().setShuttingDown(true);
					job.setProperty(RestartJob.appsKey, null);
				} else {
					if (job.belongsTo("Restart UI Operation")) {
						MqLogger.getInternalLogger().log(Level.FINEST,
								"MCP148M0035: prov rui restart"); //$NON-NLS-1$
						EclipseRuntime.getInstance().setShuttingDown(true);
						job.cancel();
					} else {
						// A job that is neither an alert nor a restart-UI operation is taken over
						// only if it carries the prompt-count property. RestartJob sets that
						// property to 0, so any non-null value is enough.
						Object prompt = job
								.getProperty(RestartJob.promptCountKey);
						if (prompt != null) {
							MqLogger.getInternalLogger().log(Level.FINEST,
									"MCP148M0037: prov svc restart"); //$NON-NLS-1$
							EclipseRuntime.getInstance().setShuttingDown(true);
							job.cancel();
						}
					}
				}
			}
		} catch (Exception e) {
			// Errors are logged and swallowed, so a failure here does not reach the job manager's
			// event dispatch.
			MqLogger.getInternalLogger().log(Level.WARNING,
					"MCP148E0042: job listener error", e); //$NON-NLS-1$
		}
	}

}
