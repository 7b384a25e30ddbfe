/*
 * UI-thread job that LauncherBar schedules after items were hidden, asking the LauncherManager to
 * update so the toolbar shows the new visibility.
 */
package com.drarono.marvelclient.workbench;

import com.ibm.rcp.ui.launcher.LauncherManager;
import com.drarono.rpc.logging.MqLogger;

import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.progress.UIJob;

final class UpdateLauncherJob extends UIJob
{
	private LauncherBar owner;

	UpdateLauncherJob(LauncherBar owner, String name)
	{
		super(name);
		this.owner = owner;
	}

	public IStatus runInUIThread(IProgressMonitor monitor) {
		try {
			// Errors are logged and the job still returns OK, so a failed refresh never reports as
			// a failed job.
			LauncherManager.getInstance().update(false);
		} catch (Exception e) {
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP178E0250: error updating launcher", e); //$NON-NLS-1$
		}
		
		return Status.OK_STATUS;
	}
}
