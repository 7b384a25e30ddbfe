// Stand-in for the client's automatic status storage (the client cannot be had here): only the members this plug-in calls.
package com.ibm.collaboration.realtime.privacy;

/**
 * Keeps the saved automatic status settings. Readers get a copy, so changes count only once saved.
 */
public class AutoStatusStorageMgr {

	private static final AutoStatusStorageMgr instance = new AutoStatusStorageMgr();

	private AutoStatusPrefs saved = new AutoStatusPrefs();

	private AutoStatusStorageMgr() {
	}

	public static AutoStatusStorageMgr getInstance() {
		return instance;
	}

	public synchronized AutoStatusPrefs getAutoStatusPrefs() {
		return saved.copy();
	}

	public synchronized void saveData(AutoStatusPrefs prefs) {
		saved = prefs.copy();
	}
}
