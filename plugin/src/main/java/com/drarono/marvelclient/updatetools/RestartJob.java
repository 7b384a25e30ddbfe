/*
 * A job that does no work but carries the restart properties under the provisioning qualifier and
 * answers to the restart and provisioning families, so listeners and family queries can find it.
 * Each time the job manager asks whether it should run, it switches on activity tracking in the
 * runtime.
 */
package com.drarono.marvelclient.updatetools;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

import com.drarono.marvelclient.EclipseRuntime;

/**
 * 
 * restart rcp workspace in job pattern<br>
 */
public final class RestartJob extends Job {

	//provisioning property keys
	public static final QualifiedName waitTimeKey = new QualifiedName(
			"com.ibm.rcp.provisioning", "waitTime"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final QualifiedName promptCountKey = new QualifiedName(
			"com.ibm.rcp.provisioning", "numberOfPrompts"); //$NON-NLS-1$ //$NON-NLS-2$
	private static QualifiedName nameKey = new QualifiedName(
			"com.ibm.rcp.provisioning", "name"); //$NON-NLS-1$ //$NON-NLS-2$
	private static QualifiedName versionKey = new QualifiedName(
			"com.ibm.rcp.provisioning", "version"); //$NON-NLS-1$ //$NON-NLS-2$
	public static final QualifiedName appsKey = new QualifiedName(
			"com.ibm.rcp.provisioning", "apps"); //$NON-NLS-1$ //$NON-NLS-2$

	public RestartJob() {
		super("Restart Operation"); //$NON-NLS-1$
		// Defaults are a wait time of 5 and zero prompts, both autoboxed to Integer; name and
		// version start out empty.
		setProperty(RestartJob.waitTimeKey, 5);
		setProperty(RestartJob.promptCountKey, 0);

		setProperty(RestartJob.nameKey, ""); //$NON-NLS-1$
		setProperty(RestartJob.versionKey, ""); //$NON-NLS-1$
	}

	@Override
	public final boolean shouldRun() {
		// Tracking is switched on before the result of the base check is known, so it is enabled
		// even when the job ends up not running.
		EclipseRuntime.getInstance().setActivityTracking(true);
		return super.shouldRun();
	}

	protected final IStatus run(IProgressMonitor monitor) {
		// Returns OK at once with code -1 and the message "restart".
		return new Status(Status.OK, "com.ibm.rcp.provisioning", -1, "restart", //$NON-NLS-1$ //$NON-NLS-2$
				null);
	}

	@Override
	public final boolean belongsTo(Object family) {
		// Only these two family names match; any other family object returns false.
		if (family.equals("Restart Operation") //$NON-NLS-1$
				|| family.equals("Provisioning Operation")) { //$NON-NLS-1$
			return true;
		}

		return false;
	}

}
