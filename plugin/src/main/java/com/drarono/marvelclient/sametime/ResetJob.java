package com.drarono.marvelclient.sametime;

import com.drarono.marvelclient.actions.SametimeCommunityAction;
import com.drarono.rpc.logging.MqLogger;
import com.drarono.rpc.mqrequest.ActionRequest;

import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * A background job that runs the queued Sametime reset actions and then
 * checks the communities.
 */
final class ResetJob extends Job {
	
	/** Reference to listener */
	private ResetListener owner;

	ResetJob(ResetListener owner, String name) {
		super(name);
		this.owner = owner;
	}
	
	@Override
	protected final IStatus run(IProgressMonitor progressMonitor) {

		// -- run the actions
		try {
			
			SametimeCommunityAction action = new SametimeCommunityAction();
			
			// The actions are read straight from the listener's list and copied into an array
			// before the loop. fixEmptyCommunities runs even when no actions are queued.
			if (this.owner.resetActions != null && this.owner.resetActions.size() > 0) {
				ActionRequest[] requests = (ActionRequest[]) this.owner.resetActions.toArray(new ActionRequest[]{});
				MqLogger.getInternalLogger().log(Level.FINEST, "MCP127M0162: Running " + this.owner.resetActions.size() + " Sametime reset actions");
				// An exception from one action ends the loop and skips the remaining actions and
				// fixEmptyCommunities.
				for (int i=0; i<requests.length; ++i)
					action.reset(requests[i]);
			}
			
			// -- check and clean up the community, if necessary
			action.fixEmptyCommunities();
		}
		catch (Exception e) {
			// Failures are only logged. The job reports OK either way, and the listener's done()
			// re-arms scheduling.
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP127E0169: Error running Sametime reset action", e);
		}
		
		// -- its job is done; pack it up and go home
		return Status.OK_STATUS;
	}
}
