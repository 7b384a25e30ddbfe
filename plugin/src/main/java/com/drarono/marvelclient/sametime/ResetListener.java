package com.drarono.marvelclient.sametime;

import com.ibm.collaboration.realtime.buddylist.BuddyListEvent;
import com.ibm.collaboration.realtime.buddylist.BuddyListListener;
import com.ibm.collaboration.realtime.im.community.CommunityLifecycleEvent;
import com.ibm.collaboration.realtime.im.community.CommunityListener;
import com.ibm.collaboration.realtime.im.community.CommunityLoginEvent;
import com.ibm.collaboration.realtime.im.community.CommunityServiceEvent;
import com.ibm.collaboration.realtime.im.community.CommunityStatusEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;

import com.drarono.marvelclient.parsers.RequestValueReader;
import com.drarono.rpc.logging.MqLogger;
import com.drarono.rpc.mqrequest.ActionRequest;

/**
 * Listens to Sametime buddy list events and runs the queued Sametime reset actions
 * when the buddy list is reset or retrieved.
 */
public final class ResetListener implements BuddyListListener, CommunityListener, IJobChangeListener {
	
	/* ======== FIELDS ======== */
	
	/** List of reset actions to run */
	List resetActions = new CopyOnWriteArrayList();
	
	/** Whether a reset is already scheduled */
	private volatile boolean resetScheduled;
	
	/** Whether a community creation event has occurred since the last reset */
	private volatile boolean communityCreated;
	
	/* ======== METHODS ======== */
	
	/**
	 * Handle a Sametime buddy list event
	 */
	public final void handleBuddyListEvent(BuddyListEvent event) {
		
		// -- buddy list reset
		if (event.getType()==2)
			scheduleReset();
		
		// -- buddy list retrieval succeeded
		if (event.getType()==3)
			scheduleReset();
	}
	
	/**
	 * Add an action to reset the specified Sametime configuration
	 */
	public final void addResetAction(ActionRequest action) {

		// Stores what copyRequest returns, not the passed request. A null result is skipped, and
		// any exception is logged and swallowed, so callers never see a failure here.
		try {
			ActionRequest copy; if ((copy = RequestValueReader.copyRequest(action)) != null)
				this.resetActions.add(copy);
		}
		catch (Exception e) {
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP127E0123: Error adding reset action", e); // [MCP127E0123]
		}
	}
	
	/**
	 * Runs at most one reset job at a time, and only after a community was created since the last
	 * run. Both flags are cleared in done(). A reset event and a retrieval-succeeded event can
	 * both arrive, and the resetScheduled check keeps the second one from starting another job.
	 */
	private void scheduleReset() {

		// -- skip when already scheduled
		if (this.resetScheduled)
			return;
		
		// -- skip when no community was created since the last reset
		if (!this.communityCreated)
			return;
		
		// -- flag it as scheduled
		this.resetScheduled = true;
		
		// -- run the reset job
		Job resetJob = new ResetJob(this, "MC Reset Job");
		// The job starts 5000 ms after scheduling, so further reset or retrieval events in that
		// window are absorbed by this one run.
		MqLogger.getInternalLogger().log(Level.FINEST, "MCP127M0177: Scheduling Sametime reset actions to run");
		
		// -- add a listener to get a notification when the job finishes
		resetJob.addJobChangeListener(this);
		
		// -- run as a system job
		resetJob.setSystem(true);
		
		// -- wait a bit before actually starting the job
		resetJob.schedule(5000);
	}
	
	/* ======== IJobChangeListener Interface ======== */
	
	public final void aboutToRun(IJobChangeEvent event) { }
	public final void awake(IJobChangeEvent event) { }
	public final void scheduled(IJobChangeEvent event) { }
	public final void sleeping(IJobChangeEvent event) { }
	
	public final void done(IJobChangeEvent event) {
		
		// -- allow the next reset to be scheduled
		MqLogger.getInternalLogger().log(Level.FINEST, "MCP127M0197: Reset job is finished running"); // [MCP127M0197]
		// Both flags are cleared together. A buddy list reset right after this job schedules
		// nothing until a new community creation event arrives.
		this.resetScheduled = false;
		this.communityCreated = false;
	}
	
	/**
	 * Set a flag when community creation events occur.
	 * (a reset is only scheduled after a community was created)
	 */
	public final void handleCommunityLifecycleEvent(CommunityLifecycleEvent event) {
		
		// -- community created event
		if (event.getType()==1) {
			MqLogger.getInternalLogger().log(Level.FINEST, "MCP127M0207: New community created: " + event.getCommunityId()); // [MCP127M0207]
			// Only lifecycle type 1 sets the flag. Other types leave it unchanged, and only done()
			// clears it.
			this.communityCreated = true;
		}
	}
	
	/* ======== UNUSED METHODS ======== */
	
	public final void handleCommunityLoginEvent(CommunityLoginEvent event) { }
	public final void handleCommunityServiceEvent(CommunityServiceEvent event) { }
	public final void handleCommunityStatusEvent(CommunityStatusEvent event) { }
	public final void running(IJobChangeEvent event) { }
}
