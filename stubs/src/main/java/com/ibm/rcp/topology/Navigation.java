// Stand-in for the client's navigation entry (the client cannot be had here): only the members this plug-in calls.
package com.ibm.rcp.topology;

/**
 * One entry of the navigation tree: its id and the id of its application.
 */
public class Navigation
{
	private final String id;
	private final String application;

	public Navigation(String id, String application)
	{
		this.id = id;
		this.application = application;
	}

	public String getId()
	{
		return id;
	}

	public String getApplication()
	{
		return application;
	}
}
