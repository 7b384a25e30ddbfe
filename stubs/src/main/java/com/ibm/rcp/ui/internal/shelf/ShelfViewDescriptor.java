// Stand-in for the client's sidebar view descriptor (the client cannot be had here): only the members this plug-in calls.
package com.ibm.rcp.ui.internal.shelf;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * One com.ibm.rcp.ui.shelfViews extension element: its id, its view id and the contributing plug-in.
 */
public class ShelfViewDescriptor
{
	private final String id;
	private final String viewId;
	private final String pluginId;

	public ShelfViewDescriptor(IConfigurationElement element)
	{
		this.id = element.getAttribute("id");
		this.viewId = element.getAttribute("view");
		this.pluginId = element.getContributor().getName();
	}

	public String getId()
	{
		return id;
	}

	public String getViewId()
	{
		return viewId;
	}

	public String getPluginId()
	{
		return pluginId;
	}
}
