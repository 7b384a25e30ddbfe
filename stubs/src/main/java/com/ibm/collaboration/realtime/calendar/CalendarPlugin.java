// Stand-in for the client's calendar status plug-in (the client cannot be had here): only the members this plug-in calls.
package com.ibm.collaboration.realtime.calendar;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;

/**
 * The calendar settings (enabled, promptMe, autoChange, statusMsg, setback, notes_enabled,
 * outlook_enabled, interval) live in an in-memory preference store, and calendar polling is
 * either running or not.
 */
public class CalendarPlugin {

	private static final CalendarPlugin instance = new CalendarPlugin();

	private final PreferenceStore preferenceStore = new PreferenceStore();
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
	 * The store is held in memory, so what was set is already what later reads see.
	 */
	public void saveConfig() {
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
