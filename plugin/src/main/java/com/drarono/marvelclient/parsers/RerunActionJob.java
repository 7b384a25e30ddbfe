/*
 * Background job that replays a request. The constructor keeps only the request body text and ID.
 * run hands that text back to the plugin's queue thread to be parsed and handled again.
 */
package com.drarono.marvelclient.parsers;

import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

import com.drarono.marvelclient.Activator;
import com.drarono.rpc.logging.MqLogger;
import com.drarono.rpc.mqrequest.ActionRequest;

public final class RerunActionJob extends Job {
	
	public RerunActionJob(final ActionRequest request) {
		super(request==null ? "null request" : ("action "+request.getActionId()));
		if (request!=null) {
			this.requestXml = request.getBody();
			this.actionId = request.getActionId();
		}
	}
	
	private String requestXml;
	private String actionId;

	@Override
	protected final IStatus run(final IProgressMonitor monitor) {
		if (requestXml!=null) {
			// re-parse
			try {
				Activator.getInstance().getQueueThread().submit(requestXml);
			} catch (Exception e) {
				MqLogger.getInternalLogger().log(Level.WARNING,
						"MCP128M0037: Error rerunning action "+actionId, e);
			}
		}
		// Returns OK even when submission fails, because the failure is only logged.
		return Status.OK_STATUS;
	}

}
