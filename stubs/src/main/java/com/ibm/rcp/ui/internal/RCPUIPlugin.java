// Stand-in for the client's UI plug-in (the client cannot be had here): only the members this plug-in calls.
package com.ibm.rcp.ui.internal;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * Its preference store is the instance-scope node com.ibm.rcp.ui.
 */
public class RCPUIPlugin
{
	private static final RCPUIPlugin instance = new RCPUIPlugin();
	private IPreferenceStore preferenceStore;

	public static RCPUIPlugin getDefault()
	{
		return instance;
	}

	public synchronized IPreferenceStore getPreferenceStore()
	{
		if (preferenceStore == null) preferenceStore = new ScopedPreferenceStore(InstanceScope.INSTANCE, "com.ibm.rcp.ui");
		return preferenceStore;
	}
}
