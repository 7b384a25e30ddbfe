// Stand-in for the client's bookmark provider (the client cannot be had here): only the members this plug-in calls.
package com.ibm.workplace.noteswc.bookmarks;

import java.util.List;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.themes.ITheme;

import com.ibm.rcp.ui.launcher.IBookmarkProvider;
import com.ibm.rcp.ui.launcher.LauncherManager;

/**
 * The launcher's bookmarks; each shows the icon that the current theme gives for its key (the
 * bookmark id with "16x16"), or none when the theme gives none.
 */
public class NotesBookmarkProvider implements IBookmarkProvider
{
	private static final List<Bookmark> bookmarks = List.of(new Bookmark("Mail", "com.ibm.notes.client.mailbookmark"),
			new Bookmark("Calendar", "com.ibm.notes.client.calendarbookmark"),
			new Bookmark("Contacts", "com.ibm.notes.client.contactsbookmark"),
			new Bookmark("To Do", "com.ibm.notes.client.todobookmark"));

	/** The bookmark items, for the client's launcher. */
	public static List<? extends IContributionItem> getBookmarks()
	{
		return bookmarks;
	}

	/** Reads the bookmark icons from the current theme again and redraws the launcher; on the UI thread. */
	public static void updateBookmarkFolders(int flags)
	{
		ITheme theme = PlatformUI.getWorkbench().getThemeManager().getCurrentTheme();
		for (Bookmark bookmark : bookmarks)
			bookmark.icon = theme.getString(bookmark.iconKey + "16x16");
		LauncherManager launcher = LauncherManager.getInstance();
		if (launcher != null) launcher.update(true);
	}

	private static final class Bookmark extends ContributionItem
	{
		private final String name;
		private final String iconKey;
		private volatile String icon;

		Bookmark(String name, String iconKey)
		{
			super(iconKey);
			this.name = name;
			this.iconKey = iconKey;
		}

		@Override
		public void fill(Composite parent)
		{
			new Label(parent, SWT.NONE).setText(icon == null ? name : icon + " " + name);
		}
	}
}
