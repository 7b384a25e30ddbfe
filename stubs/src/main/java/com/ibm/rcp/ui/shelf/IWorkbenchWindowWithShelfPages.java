// Stand-in for the client's window-with-sidebar adapter (the client cannot be had here): only the members this plug-in calls.
package com.ibm.rcp.ui.shelf;

public interface IWorkbenchWindowWithShelfPages
{
	/** The page at a position of the window, such as "RIGHT"; null if there is none. */
	public ShelfPage getShelfPage(String position);
}
