/*
 * Plain holder for a sidebar plugin's view, bundle and action settings, printable as text lines or
 * as one XML element with fixed child tags.
 */
package com.drarono.marvelclient.workbench;

import org.apache.commons.lang.StringEscapeUtils;

public final class SidebarPluginInfo
{
	private String id;
	private String viewName;
	private boolean actionState = false;
	/**
	 * Stays -1 until setActionPosition is called.
	 */
	private int actionPosition = -1;
	private String viewId;
	/**
	 * pluginId and bundleName have setters but no getters, so they are read back only through
	 * toString and toXml.
	 */
	private String pluginId;
	private String bundleName;
	/**
	 * Stays -1 until setBundleId is called.
	 */
	private long bundleId = -1L;

	public final String toString()
	{
		// Each field goes on its own line ending in a newline; null fields print as null, and the
		// labels viewID, pluginID and bundleID differ in case from the fields.
		String result = "";
		result = result + "id = " + this.id + "\n";
		result = result + "viewName = " + this.viewName + "\n";
		result = result + "viewID = " + this.viewId + "\n";
		result = result + "pluginID = " + this.pluginId + "\n";
		result = result + "bundleName = " + this.bundleName + "\n";
		result = result + "bundleID = " + this.bundleId + "\n";
		result = result + "actionState = " + this.actionState + "\n";
		result = result + "actionPosition = " + this.actionPosition + "\n";

		return result;
	}

	/**
	 * Values are inserted XML-escaped, and a null field becomes the text "null". The tags viewID,
	 * pluginID and bundleID end in capital ID, unlike the field names.
	 */
	public final String toXml()
	{
		String result = "";
		result = result + "<sidebarPluginInfo>";
		result = result + "<id>" + StringEscapeUtils.escapeXml(this.id) + "</id>";
		result = result + "<viewName>" + StringEscapeUtils.escapeXml(this.viewName) + "</viewName>";
		result = result + "<viewID>" + StringEscapeUtils.escapeXml(this.viewId) + "</viewID>";
		result = result + "<pluginID>" + StringEscapeUtils.escapeXml(this.pluginId) + "</pluginID>";
		result = result + "<bundleName>" + StringEscapeUtils.escapeXml(this.bundleName) + "</bundleName>";
		// bundleId, actionState and actionPosition are numbers or booleans, so they are written
		// without escaping.
		result = result + "<bundleID>" + this.bundleId + "</bundleID>";
		result = result + "<actionState>" + this.actionState + "</actionState>";
		result = result + "<actionPosition>" + this.actionPosition + "</actionPosition>";
		result = result + "</sidebarPluginInfo>";

		return result;
	}

	public final int getActionPosition() {
		return this.actionPosition;
	}

	public final void setActionPosition(int actionPosition)
	{
		this.actionPosition = actionPosition;
	}

	public final boolean isActionState()
	{
		return this.actionState;
	}

	public final void setActionState(boolean actionState)
	{
		this.actionState = actionState;
	}

	public final void setBundleId(long bundleId)
	{
		this.bundleId = bundleId;
	}

	public final void setBundleName(String bundleName)
	{
		this.bundleName = bundleName;
	}

	public final String getId()
	{
		return this.id;
	}

	public final void setId(String id)
	{
		this.id = id;
	}

	public final String getViewId()
	{
		return this.viewId;
	}

	public final void setViewId(String id)
	{
		// The parameter is named id but it sets viewId, not id.
		this.viewId = id;
	}

	public final String getViewName() {
		return this.viewName;
	}

	public final void setViewName(String name)
	{
		this.viewName = name;
	}

	public final void setPluginId(String id)
	{
		this.pluginId = id;
	}
}
