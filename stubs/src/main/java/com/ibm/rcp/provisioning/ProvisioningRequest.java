// Stand-in for the client's provisioning request (the client cannot be had here): only the members this plug-in calls.
package com.ibm.rcp.provisioning;

/**
 * One feature to install or uninstall: action "install" or "uninstall", the feature id and
 * version, the update site URL, and how the version must match.
 */
public class ProvisioningRequest
{
	String id;
	String version;
	String url;
	String match;
	String action;
	boolean shared;

	public void setId(String id)
	{
		this.id = id;
	}

	public void setVersion(String version)
	{
		this.version = version;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public void setMatch(String match)
	{
		this.match = match;
	}

	public void setAction(String action)
	{
		this.action = action;
	}

	public void setShared(boolean shared)
	{
		this.shared = shared;
	}
}
