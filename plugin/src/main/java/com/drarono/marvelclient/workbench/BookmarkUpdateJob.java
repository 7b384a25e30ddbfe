package com.drarono.marvelclient.workbench;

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
final class BookmarkUpdateJob extends UIJob {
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
	BookmarkUpdateJob(ThemeWrapper owner, String name) {
		super(name);
		this.owner = owner;
	}

	/**
	 * @param monitor
	 * @return
	 * @see org.eclipse.ui.progress.UIJob#runInUIThread(org.eclipse.core.runtime.IProgressMonitor)
	 */
	public final IStatus runInUIThread(IProgressMonitor monitor) {
		// Runs on the UI thread and only refreshes bookmark folders; the launcher and bookmark
		// provider are left as they are.
		try {
			// only update the bookmark folders
			NotesBookmarkProvider.updateBookmarkFolders(0);
		} catch (Throwable t) {
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP180E0100: error updating bookmarks", t);
		}

		// Always reports OK, so a failure shows only in the log.
		return Status.OK_STATUS;
	}
}
