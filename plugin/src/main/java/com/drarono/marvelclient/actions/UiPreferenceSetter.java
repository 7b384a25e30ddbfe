package com.drarono.marvelclient.actions;

import com.ibm.rcp.ui.internal.RCPUIPlugin;
import com.drarono.rpc.logging.MqLogger;

import java.util.logging.Level;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * The purpose of this class is to call the IPreferenceStore
 * setValue() method which must be run from the UI thread.
 */
final class UiPreferenceSetter implements Runnable {

	private String value;
	private String key;
	private PreferencesAction owner;

	UiPreferenceSetter(PreferencesAction owner, String value, String key) {
		this.owner = owner;
		this.value = value;
		this.key = key;
	}
	
	/**
	 * Stores the value as an integer, a boolean or a string, whichever it parses as first.
	 */
	public final void run() {
		try {
			IPreferenceStore ps = RCPUIPlugin.getDefault().getPreferenceStore();

			Integer i = PreferencesAction.parseInteger(value);
			if (i != null) {
				ps.setValue(key, i.intValue());
				return;
			} 

			Boolean b = PreferencesAction.parseBoolean(value);
			if (b != null) {
				ps.setValue(key, b.booleanValue());
				return;
			}
			
			// set the value as a string
			ps.setValue(key, value);

		} catch (Exception e) {
			MqLogger.getInternalLogger().log(Level.FINE, "MCP037E0453: error setting UI preference", e);
		}
	}

}
