// Stand-in for the client's provisioning preferences (the client cannot be had here): only the members this plug-in calls.
package com.ibm.rcp.provisioning.internal.core;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;

/**
 * The instance-scope preference node com.ibm.rcp.provisioning.
 */
public class PreferenceManager
{
	private static IEclipsePreferences node()
	{
		return InstanceScope.INSTANCE.getNode("com.ibm.rcp.provisioning");
	}

	public static String getPreference(String key)
	{
		return node().get(key, null);
	}

	public static boolean getPreferenceBoolean(String key, boolean defaultValue)
	{
		return node().getBoolean(key, defaultValue);
	}

	public static void setPreference(String key, boolean value)
	{
		node().putBoolean(key, value);
	}

	public static void removePreference(String key)
	{
		node().remove(key);
	}
}
