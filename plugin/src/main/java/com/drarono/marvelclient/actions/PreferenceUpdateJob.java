/*
 * Runs as a background Eclipse job holding the reloaded server configs. It passes itself to a
 * PreferencePaneUpdater on the display thread with asyncExec, then reports OK without waiting for
 * that update.
 */
package com.drarono.marvelclient.actions;

import com.ibm.rtc.meetings.util.MeetingServerConfig;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;

final class PreferenceUpdateJob extends Job
{
	final MeetingServerConfig[] configs;
	private MeetingServerAction owner;

	PreferenceUpdateJob(final MeetingServerAction action, final String name, final MeetingServerConfig[] configs)
	{
		super(name);
		this.owner = action;
		this.configs = configs;
	}

	@Override
	protected final IStatus run(final IProgressMonitor monitor)
	{
		Display.getDefault().asyncExec(new PreferencePaneUpdater(this));
		return(Status.OK_STATUS);
	}
}
