// Stand-in for the client's bookmark provider (the client cannot be had here): only the members this plug-in calls.
package com.ibm.workplace.noteswc.bookmarks;

import com.ibm.rcp.ui.launcher.IBookmarkProvider;

public class NotesBookmarkProvider implements IBookmarkProvider
{
	/**
	 * The bookmark folders live in the client's bookmark database, which there is none of here:
	 * nothing to refresh.
	 */
	public static void updateBookmarkFolders(int flags)
	{
	}
}
