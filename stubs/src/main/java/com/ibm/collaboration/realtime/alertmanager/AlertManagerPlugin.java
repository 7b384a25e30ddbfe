// Stand-in for the client's IM alert manager (the client cannot be had here): only the members this plug-in calls.
package com.ibm.collaboration.realtime.alertmanager;

import com.ibm.rcp.realtime.alerts.AlertSettingsData;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the saved alert settings by event key (null is the default). An event key without saved
 * settings of its own gets the default ones. Readers get a copy, so changes count only once saved.
 */
public class AlertManagerPlugin {

	private static final AlertManagerPlugin instance = new AlertManagerPlugin();

	private final Map<String, AlertSettingsData> saved = new HashMap<String, AlertSettingsData>();

	private AlertManagerPlugin() {
	}

	public static AlertManagerPlugin getDefault() {
		return instance;
	}

	public synchronized AlertSettingsData getAlertSettings(String key) {
		AlertSettingsData settings = saved.get(key);
		if (settings == null) {
			settings = saved.get(null);
		}
		AlertSettingsData copy = new AlertSettingsData(key);
		if (settings != null) {
			copyValues(settings, copy);
		}
		return copy;
	}

	public synchronized void saveAlertSettings(AlertSettingsData settings) {
		AlertSettingsData copy = new AlertSettingsData(settings.getKey());
		copyValues(settings, copy);
		saved.put(settings.getKey(), copy);
	}

	/**
	 * Drops the event key's own settings, so that it falls back to the default ones.
	 */
	public synchronized void removeAlertSettings(String key) {
		saved.remove(key);
	}

	private static void copyValues(AlertSettingsData from, AlertSettingsData to) {
		to.setAlertWindowType(from.getAlertWindowType());
		to.setBringToFront(from.getBringToFront());
		to.setFlashWindow(from.getFlashWindow());
		to.setCloseAlerts(from.getCloseAlerts());
		to.setAlertDuration(from.getAlertDuration());
		to.setAlertTransitionEffect(from.getAlertTransitionEffect());
	}
}
