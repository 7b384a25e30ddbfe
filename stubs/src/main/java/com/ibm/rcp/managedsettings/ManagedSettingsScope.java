// Stand-in for the client's managed settings scope (the client cannot be had here): only the members this plug-in calls.
package com.ibm.rcp.managedsettings;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * Settings pushed by the administrator, kept under the preference root node ManagedSettings, one
 * child node per plug-in; every key held there is read-only for the user.
 */
public class ManagedSettingsScope
{
	private static final String NAME = "ManagedSettings";

	public String getName()
	{
		return NAME;
	}

	public IEclipsePreferences getNode(String qualifier)
	{
		return (IEclipsePreferences) Platform.getPreferencesService().getRootNode().node(NAME).node(qualifier);
	}

	public boolean isReadOnly(String qualifier, String key)
	{
		try
		{
			Preferences root = Platform.getPreferencesService().getRootNode();
			if (!root.nodeExists(NAME + "/" + qualifier)) return false;
			return root.node(NAME + "/" + qualifier).get(key, null) != null;
		}
		catch (BackingStoreException e)
		{
			return false;
		}
	}
}
