/*
 * Job listener that clears the owning action's updateInProgress flag once the observed job
 * finishes, whatever its result.
 */
package com.drarono.marvelclient.actions;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;

final class ConnectJobListener extends JobChangeAdapter
{
	private ConnectionsAccountAction owner;
	
	ConnectJobListener(ConnectionsAccountAction owner)
	{
		this.owner = owner;
	}

	/** * {@inheritDoc} */
	@Override
	public final void done(IJobChangeEvent event)
	{
		super.done(event);
		owner.updateInProgress = false;
	}
}
