/*
 * Toggles the Notes editing toolbar by running its workbench command when one is registered, and
 * otherwise falls back to writing a stored key and value into the given preferences node. The two
 * outcomes are exclusive, and every error is logged at a low level and swallowed.
 */
package com.drarono.marvelclient.actions;

import com.drarono.rpc.logging.MqLogger;

import java.util.HashMap;
import java.util.logging.Level;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.osgi.service.prefs.Preferences;

final class ToolbarCommandRunner implements Runnable {

	private PreferencesAction owner;
	private Preferences preferences;
	private String preferenceKey;
	private String preferenceValue;

	ToolbarCommandRunner(PreferencesAction owner, Preferences preferences, String preferenceKey,
			String preferenceValue) {
		this.owner = owner;
		this.preferences = preferences;
		this.preferenceKey = preferenceKey;
		this.preferenceValue = preferenceValue;
	}

	public final void run() {
		try {
			String cmdId = "com.ibm.notes.client.toolbars.toggleeditingtoolbarcommand"; 
			IWorkbench workbench = PlatformUI.getWorkbench();
			// PlatformUI.getWorkbench throws IllegalStateException if no workbench is running,
			// which ends up in the catch below.
			ICommandService commandService = workbench
					.getService(ICommandService.class);
			Command command = commandService.getCommand(cmdId);
			// A null or undefined command means nothing registered this id, which is the only case
			// that writes the preference.
			if (command != null && command.isDefined()) {
				MqLogger.getInternalLogger().log(Level.FINEST,
						"MCP037M0490: executing toolbar command");
				// The event has an empty parameter map and no trigger or application context;
				// executeWithChecks throws if the command is not enabled or has no handler.
				command.executeWithChecks(new ExecutionEvent(command,
						new HashMap<String, String>(), null, null));
			} else {
				MqLogger.getInternalLogger().log(Level.FINEST,
						"MCP037M0488: toolbar command not available");
				// command unavailable: store the preference value instead
				preferences.put(preferenceKey, preferenceValue);
			}
		} catch (Throwable tr) {
			// A failure after the command was found is only logged, so the preference is not
			// written as a fallback.
			MqLogger.getInternalLogger().log(Level.FINE,
					"MCP037E0492: error executing toolbar command", tr);
		}
	}

}
