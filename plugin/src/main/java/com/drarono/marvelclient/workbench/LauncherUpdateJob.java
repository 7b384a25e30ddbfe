package com.drarono.marvelclient.workbench;

import com.ibm.rcp.ui.launcher.LauncherManager;
import com.ibm.workplace.noteswc.bookmarks.NotesBookmarkProvider;

import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.progress.UIJob;

import com.drarono.rpc.logging.MqLogger;

/**
 * Easiest way to update bookmarks / launchers is to run an update job...
 * 
 *
 */
final class LauncherUpdateJob extends UIJob {
	/**
	 * owner
	 */
	private ThemeWrapper owner;

	/**
	 * The constructor
	 * 
	 * @param owner
	 * @param name
	 */
	LauncherUpdateJob(ThemeWrapper owner, String name) {
		super(name);
		this.owner = owner;
	}

	/**
	 * @param monitor
	 * @return
	 * @see org.eclipse.ui.progress.UIJob#runInUIThread(org.eclipse.core.runtime.IProgressMonitor)
	 */
	public final IStatus runInUIThread(IProgressMonitor monitor) {
		// Steps run in order: launcher update, auto-start call, bookmark folder refresh, then a
		// new provider is set. A failure skips the remaining steps and is only logged.
		try {
			LauncherManager launcherManager = LauncherManager.getInstance();
			launcherManager.update(false);

			launcherManager.allowLaunchAutoStartupItems(false);

			// next, update the bookmark provider
			NotesBookmarkProvider bp = new NotesBookmarkProvider();
			NotesBookmarkProvider.updateBookmarkFolders(0);
			launcherManager.setBookmarkProvider(bp);
		} catch (Throwable t) {
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP180E0140: error updating launcher", t);
		}

		// Always reports OK, so a failure shows only in the log.
		return Status.OK_STATUS;
	}
}
