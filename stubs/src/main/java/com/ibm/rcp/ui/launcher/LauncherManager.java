// Stand-in for the client's launcher manager (the client cannot be had here): only the members this plug-in calls.
package com.ibm.rcp.ui.launcher;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * The launcher of a workbench window: its items live in a contribution manager (the launcher
 * toolbar or menu). The last one the client created is the instance; null before that.
 */
public class LauncherManager
{
	private static volatile LauncherManager instance;

	private final IWorkbenchWindow window;
	private final IContributionManager container;
	private volatile boolean launchAutoStartupItems = true;
	private volatile IBookmarkProvider bookmarkProvider;

	public LauncherManager(IWorkbenchWindow window, IContributionManager container)
	{
		this.window = window;
		this.container = container;
		instance = this;
	}

	public static LauncherManager getInstance()
	{
		return instance;
	}

	public IWorkbenchWindow getWindow()
	{
		return window;
	}

	public IContributionItem[] getItems()
	{
		return container.getItems();
	}

	public void update(boolean force)
	{
		container.update(force);
	}

	public void allowLaunchAutoStartupItems(boolean allow)
	{
		launchAutoStartupItems = allow;
	}

	public void setBookmarkProvider(IBookmarkProvider provider)
	{
		bookmarkProvider = provider;
	}
}
