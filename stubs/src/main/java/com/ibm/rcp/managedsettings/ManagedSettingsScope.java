// Stand-in for the client's managed settings scope (the client cannot be had here): only the members this plug-in calls.
package com.ibm.rcp.managedsettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * Settings pushed by the administrator, kept under the preference root node ManagedSettings, one
 * child node per plug-in; every key held there is read-only for the user. The client is given them
 * at start in the file named by the system property mc.managed.settings (lines qualifier/key=value);
 * a given setting comes first when its plug-in's preferences are looked up.
 */
public class ManagedSettingsScope
{
	private static final String NAME = "ManagedSettings";

	/** Called by the client stand-in at start. */
	public static void load() throws IOException
	{
		String path = System.getProperty("mc.managed.settings");
		if (path == null || !new File(path).isFile()) return;
		Properties given = new Properties();
		try (InputStream in = new FileInputStream(path))
		{
			given.load(in);
		}
		for (String name : given.stringPropertyNames())
		{
			String qualifier = name.substring(0, name.indexOf('/'));
			new ManagedSettingsScope().getNode(qualifier).put(name.substring(qualifier.length() + 1), given.getProperty(name));
			Platform.getPreferencesService().setDefaultLookupOrder(qualifier, null, new String[] { NAME, "instance", "configuration", "default" });
		}
	}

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
