package com.drarono.marvelclient.actions;

import com.ibm.rtc.meetings.util.MeetingServerConfig;
import com.drarono.marvelclient.EclipseRuntime;
import com.drarono.rpc.logging.MqLogger;

import java.lang.reflect.Method;
import java.util.logging.Level;

/**
 * Recreates the meeting server nodes in the meetings preference pane
 * for the configured meeting servers, using reflection on the rtc plugin.
 */
final class PreferencePaneUpdater implements Runnable {
	
	/**
	 * Only its configs list is read, when run() executes.
	 */
	private PreferenceUpdateJob configHolder = null;
	
	PreferencePaneUpdater(PreferenceUpdateJob holder) {
		configHolder = holder;
	}

	public final void run() {
		try {
			Object mspHelper = null;
			//try getting MeetingsPreferenceHelper from rtc plugin
			mspHelper = EclipseRuntime.invokeBundleStaticMethod(
					"com.ibm.rtc.meetings.shelf",
					"com.ibm.rtc.meetings.preferences.MeetingsPreferenceHelper",
					"getInstance", true);

			if (mspHelper == null) {
				MqLogger.getInternalLogger().log(Level.WARNING, "MCP038E0892: Cannot get preference pane");
				return;
			}
				
			//reflect methods
			Method createNodeMethod;
			Method removeNodeMethod;
			// Reused for every config, so each invoke passes the current element.
			Object[] args = new Object[1];
			Class[] classes = new Class[1];

			classes[0] = MeetingServerConfig.class;
			createNodeMethod = mspHelper.getClass().getMethod(
					"createMeetingServerNode", classes);
			
			// The declared lookup also finds a non-public method, but only one declared on the
			// helper's own class; setAccessible below is what permits the call.
			removeNodeMethod = mspHelper.getClass().getDeclaredMethod("removeMeetingServerNode", classes);
			
			for (MeetingServerConfig msc : configHolder.configs) {
				args[0] = msc;
				//remove an existing node first, failures are ignored
				try {									
					removeNodeMethod.setAccessible(true);
					removeNodeMethod.invoke(mspHelper, args);
				} catch (Exception e) {
				}
				// A failing create ends the loop, and later configs are not processed.
				createNodeMethod.invoke(mspHelper, args);
			}
		} catch (Throwable t) {
			MqLogger.getInternalLogger().log(Level.FINE, "MCP048E0912: Error updating preference pane", t);
		}
	}
}
