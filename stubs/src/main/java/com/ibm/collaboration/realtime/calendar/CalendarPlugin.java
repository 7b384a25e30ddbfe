// Stand-in for the client's calendar status plug-in (the client cannot be had here): only the members this plug-in calls.
package com.ibm.collaboration.realtime.calendar;

import java.io.IOException;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * The calendar settings (enabled, promptMe, autoChange, statusMsg, setback, notes_enabled,
 * outlook_enabled, interval) are the plug-in's instance preferences (qualifier
 * com.ibm.collaboration.realtime.calendar), and calendar polling is either running or not.
 */
public class CalendarPlugin {

	private static final CalendarPlugin instance = new CalendarPlugin();

	private final ScopedPreferenceStore preferenceStore = new ScopedPreferenceStore(InstanceScope.INSTANCE,
			"com.ibm.collaboration.realtime.calendar");
	private volatile boolean polling;

	private CalendarPlugin() {
	}

	public static CalendarPlugin getDefault() {
		return instance;
	}

	public IPreferenceStore getPreferenceStore() {
		return preferenceStore;
	}

	/**
	 * Writes the settings to the preference storage.
	 */
	public void saveConfig() throws IOException {
		preferenceStore.save();
	}

	public void startPoll() {
		polling = true;
	}

	/**
	 * Stops the calendar polling.
	 */
	public void deleteTasks() {
		polling = false;
	}
}
