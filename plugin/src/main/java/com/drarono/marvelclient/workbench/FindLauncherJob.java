/*
 * UI-thread job that tries to locate the launcher toolbar for a LauncherBar and hook it up. If the
 * toolbar is already known it does nothing; otherwise it asks LauncherBar.findLauncherManager for
 * the container, takes its SToolBar control, adds the paint listener and hides the configured
 * items. When no toolbar turns up, it falls back to finding a sash form under the window shell and
 * listening for its resizes, so that controlResized can pick up the toolbar later.
 */
package com.drarono.marvelclient.workbench;

import com.ibm.rcp.jface.action.SToolBarManager;
import com.ibm.rcp.swt.swidgets.SToolBar;
import com.ibm.rcp.ui.launcher.LauncherManager;
import com.drarono.rpc.logging.MqLogger;

import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.progress.UIJob;

final class FindLauncherJob extends UIJob
{
	private LauncherBar owner;

	FindLauncherJob(LauncherBar owner, String name) {
		super(name);
		this.owner = owner;
	}

	public final IStatus runInUIThread(IProgressMonitor monitor) {
		if (this.owner.launcherBar != null) {
			return Status.OK_STATUS;
		}
		try {
			LauncherManager manager = LauncherManager.getInstance();
			IContributionManager launcherContainer = LauncherBar.findLauncherManager();

			if ((launcherContainer instanceof SToolBarManager)) {
				Control ctrl = ((SToolBarManager)launcherContainer).getControl2();
				if ((ctrl instanceof SToolBar)) {
					this.owner.launcherBar = ((SToolBar)ctrl);
					this.owner.launcherBar.addPaintListener(LauncherBar.instance);
					boolean update = this.owner.hideLauncherItems(launcherContainer);
					if (update) {
						// The launcher is refreshed only when at least one item changed
						// visibility.
						manager.update(false);
					}
				}
			}

			if ((this.owner.launcherBar == null) && (this.owner.clientControl == null)) {
				Control[] shellChildren = manager.getWindow().getShell().getChildren();

				this.owner.clientControl = this.owner.findSashForm(shellChildren);
				if (this.owner.clientControl != null) {
					this.owner.clientControl.addControlListener(LauncherBar.instance);
				} else {
					MqLogger.getInternalLogger().log(Level.FINE, "MCP178M0235: client control not found"); //$NON-NLS-1$
				}
			}
		} catch (Exception e) {
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP178E0240: error finding launcher", e); //$NON-NLS-1$
		}

		return Status.OK_STATUS;
	}
}
