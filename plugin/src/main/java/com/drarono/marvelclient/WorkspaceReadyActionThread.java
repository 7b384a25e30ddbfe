/*
 * Passes the runtime's stored workspace-ready request strings, in list order, to the activator's
 * queue thread, on this thread once started. It reads the runtime's workspaceReadyActions list
 * directly, so the list must be filled before start.
 */
package com.drarono.marvelclient;

import java.util.List;
import java.util.logging.Level;

import com.drarono.rpc.logging.MqLogger;

/**
 * Background thread that passes each stored workspace-ready request string to the queue thread.
 */
final class WorkspaceReadyActionThread extends Thread {
	
	private EclipseRuntime runtime = null;
	
	WorkspaceReadyActionThread(EclipseRuntime runtime)
	{
		super();
		this.runtime = runtime;
	}
	
	@Override
	public final void run() {
		try
		{
			// The first exception, such as a null list or a failed submit, ends the loop, and
			// later requests are not submitted.
			for(String req : (List<String>) this.runtime.workspaceReadyActions)
			{
				Activator.getInstance().getQueueThread().submit(req);
			}
			MqLogger.getInternalLogger().log(Level.FINE, "MCP012M0055: Finished adding  workspaceReady actions to the queue.");
		}
		catch(Exception e)
		{
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP012M0058: Error adding  workspaceReady actions to the queue.", e);
		}

	}
}
