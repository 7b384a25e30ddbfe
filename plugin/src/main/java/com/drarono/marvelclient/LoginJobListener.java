/*
 * Counts a login as completed once the login job it listens to finishes, by calling the
 * activator's recordLoginCompletion. Every other job state change is ignored.
 */
package com.drarono.marvelclient;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;

final class LoginJobListener implements IJobChangeListener{

	private LoginListener loginListener;
	
	LoginJobListener(LoginListener listener){
		loginListener = listener;
	}
	
	public final void aboutToRun(IJobChangeEvent event) {
	}

	public final void awake(IJobChangeEvent event) {
	}

	public final void running(IJobChangeEvent event) {
	}

	public final void scheduled(IJobChangeEvent event) {
	}

	public final void sleeping(IJobChangeEvent event) {
	}

	public final void done(IJobChangeEvent event) {
		// Runs each time the job finishes, whatever its result.
		loginListener.activator.recordLoginCompletion();
	}
}
