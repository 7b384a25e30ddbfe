/*
 * Background job that toggles the Activity.connect_prop instance preference of
 * com.ibm.openactivities.client.common. It reads the current value and writes "2" if it was "1",
 * otherwise "1", so any other value, including null, becomes "1". Errors are logged and the job
 * always returns OK.
 */
package com.drarono.marvelclient.actions;

import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

import com.drarono.rpc.logging.MqLogger;

final class ConnectPrefJob extends Job {
	private ConnectionsAccountAction owner;
	
	ConnectPrefJob(ConnectionsAccountAction owner, String name) {
		super(name);
		
		this.owner = owner;
	}

    protected final IStatus run(IProgressMonitor monitor) {
		try {

			PreferencesAction pref = new PreferencesAction();

            String value = PreferencesAction.getNodeValue(
                    "instance", "com.ibm.openactivities.client.common",
                    "Activity.connect_prop");
			pref.setPreference("instance",
                    "com.ibm.openactivities.client.common",
                    "Activity.connect_prop", ("1".equals(value) ? "2" : "1"));
		} catch (Exception e) {
			MqLogger
			        .getInternalLogger()
			        .log(Level.WARNING,
			                "MCP046E1047: error setting connect pref", e);
		}

		return Status.OK_STATUS;
	}
}
