/*
 * Refreshes the sidebar's control and is meant to be run on the UI thread; any failure, including
 * a missing sidebar page, is logged as a warning.
 */
package com.drarono.marvelclient.workbench;

import com.ibm.rcp.ui.shelf.ShelfPage;

import java.util.logging.Level;

import com.drarono.rpc.logging.MqLogger;

final class SidebarUpdater implements Runnable
{
	public final void run()
	{
		try
		{
			ShelfPage page = WorkbenchSidebar.getSidebarPage();

			page.getControl().update();
		}
		catch (Exception e)
		{
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP175E0136: Error updating sidebar", e);
		}
	}
}
