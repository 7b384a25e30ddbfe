// Stand-in for the client's window advisor (the client cannot be had here): the plug-in knows the
// thumbnails button's action, which has no id, by the name of this nested class.
package com.ibm.rcp.platform.personality;

import org.eclipse.swt.widgets.Composite;

import standin.client.app.ShortcutButton;

public class DefaultWorkbenchWindowAdvisor
{
	/** The masthead's thumbnails button, hidden at first. */
	public static class ShowThumbnailsButtonAction extends ShortcutButton
	{
		public ShowThumbnailsButtonAction(Composite masthead)
		{
			super(null, "Thumbnails", false, masthead);
		}
	}
}
