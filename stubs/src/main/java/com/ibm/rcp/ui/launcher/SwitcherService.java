// Stand-in for the client's tab switcher service type (the client cannot be had here): the plug-in looks the service up by this name.
package com.ibm.rcp.ui.launcher;

/**
 * The OSGi service name of the tab switcher; the service object is a TabbedPerspectiveSwitcher.
 */
public interface SwitcherService
{
}
