// Stand-in for the client's bookmark provider type (the client cannot be had here): only the members this plug-in calls.
package com.ibm.rcp.ui.launcher;

public interface IBookmarkProvider
{
}
