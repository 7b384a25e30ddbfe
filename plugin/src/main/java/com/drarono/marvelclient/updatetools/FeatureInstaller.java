/*
 * Runs the Eclipse update manager's standalone commands to install, enable, disable and uninstall
 * features in the running installation, and refreshes the workbench sidebar after a success. Each
 * public operation first clears lastError and sets it again when it fails with an exception;
 * install also sets it when the install command reports failure. Callers should check the boolean
 * result first and then call getLastError. When a command reports failure, findFailureReason
 * reopens the site, picks the feature reference and compares its platform environment with the
 * running one to build a readable cause.
 */
package com.drarono.marvelclient.updatetools;

import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.update.core.IFeatureReference;
import org.eclipse.update.core.IPlatformEnvironment;
import org.eclipse.update.core.InstallMonitor;
import org.eclipse.update.core.SiteManager;
import org.eclipse.update.internal.core.UpdateManagerUtils;
import org.eclipse.update.standalone.DisableCommand;
import org.eclipse.update.standalone.EnableCommand;
import org.eclipse.update.standalone.InstallCommand;
import org.eclipse.update.standalone.UninstallCommand;

import com.drarono.marvelclient.EclipseRuntime;
import com.drarono.marvelclient.workbench.WorkbenchSidebar;
import com.drarono.rpc.logging.MqLogger;

/**
 * 
 * Creates an eclipse installer and executes install request for the specified feature
 */
public final class FeatureInstaller {

	/**
	 * Holds the failure of the latest install or uninstall call; it is null after a successful
	 * call.
	 */
	private Exception lastError = null;
	private boolean installed = false;

	public FeatureInstaller() {
	}

	public final Exception getLastError() {
		return lastError;
	}

	public final boolean install(String p_feature, String p_version,
			String p_site) {
		lastError = null;

		String eclipseInstallPath, siteUrl;

		try {
			// If either path cannot be resolved, no command is run and the method returns false
			// with the error kept.
			eclipseInstallPath = EclipseRuntime.getInstallPath();
			//path to feature site
			siteUrl = EclipseRuntime.toUrlString(p_site);
		} catch (Exception e) {
			MqLogger.getInternalLogger().log(
					Level.WARNING,
					"MCP141E0036: error getting eclipse install path", e); //$NON-NLS-1$
			lastError = e;
			return false;
		}

		try {
			// instantiate a InstallCommand using known arguments
			InstallCommand installCommand = new InstallCommand(p_feature,
					p_version, siteUrl, eclipseInstallPath, "false"); //$NON-NLS-1$

			//instantiate progress monitor
			IProgressMonitor monitor = new NullProgressMonitor();

			//start install
			if (!(installCommand.run(new InstallMonitor(monitor)))) {

				// findFailureReason returns null when the feature was found and its environment
				// matches, so the generic text on the next line takes its place.
				String reason = findFailureReason(p_feature, p_version, siteUrl);
				reason = (reason == null) ? "Unknown reason. Check the Notes client workspace trace-log file for additional information." : reason; //$NON-NLS-1$
				MqLogger.getInternalLogger().log(
						Level.WARNING,
						"MCP141E0064: eclipse install failed with no Exception. " + reason); //$NON-NLS-1$

				// The error is recorded here, and control then falls through to the final return
				// false.
				lastError = new Exception(reason);
			} else {
				//enable the installed feature
				EnableCommand ec = new EnableCommand(p_feature, null,
						eclipseInstallPath, "false"); //$NON-NLS-1$
				if (!ec.run()) {
					// Here the reason is looked up against the local installation path rather than
					// the update site.
					String reason = findFailureReason(p_feature, p_version,
							eclipseInstallPath);
					reason = (reason == null) ? "Unknown reason. Check the Notes client workspace trace-log file for additional information." : reason; //$NON-NLS-1$
					MqLogger.getInternalLogger().log(
							Level.WARNING,
							"MCP141E0062: eclipse install succeeded but enable failed with no Exception. " //$NON-NLS-1$
									+ reason);
				} else {
					WorkbenchSidebar.updateSidebar();
					return true;
				}
				//install succeeded even though enable failed
				return true;
			}

		} catch (Exception e) {
			// The update site is tried first and then the local installation. Any error while
			// gathering the reason is dropped, so the original exception is the one that is logged
			// and kept.
			String reason = "";
			try {
				reason = findFailureReason(p_feature, p_version, siteUrl);
				reason = (reason == null) ? findFailureReason(p_feature,
						p_version, eclipseInstallPath) : reason;
			} catch (Exception e1) {
				//ignore errors getting additional info
			}
			MqLogger.getInternalLogger().log(Level.WARNING,
					"MCP141E0066: eclipse install failed. " + reason, e); //$NON-NLS-1$

			lastError = e;
		}

		return false;
	}

	public final boolean uninstall(String p_feature, String p_version,
			String p_path) {
		lastError = null;

		try {

			// A null path means the running installation.
			String eclipseInstallPath = (p_path == null) ? EclipseRuntime
					.getInstallPath() : p_path;

			//strip the file: URL prefix
			if (eclipseInstallPath.startsWith("file:///")) { //$NON-NLS-1$
				eclipseInstallPath = eclipseInstallPath.substring(7);
			} else if (eclipseInstallPath.startsWith("file:/")) { //$NON-NLS-1$
				eclipseInstallPath = eclipseInstallPath.substring(5);
			}

			//disable first
			try {
				// The result of disable is not checked; a thrown error is only traced at FINEST,
				// and the uninstall is attempted either way.
				DisableCommand disable = new DisableCommand(p_feature, null,
						eclipseInstallPath, "false"); //$NON-NLS-1$
				disable.run();
			} catch (Exception disableException) {
				MqLogger.getInternalLogger().log(
						Level.FINEST,
						"MCP141E0091: eclipse disable command failed", //$NON-NLS-1$
						disableException);
			}

			UninstallCommand uninstallCommand = new UninstallCommand(p_feature,
					null, eclipseInstallPath, "false"); //$NON-NLS-1$
			boolean success = uninstallCommand.run();

			// When the command returns false, lastError stays null, so callers see false with no
			// error attached.
			if (!success) {
				return false;
			}
			WorkbenchSidebar.updateSidebar();
			return true;

		}

		catch (Exception e) {
			MqLogger.getInternalLogger().log(Level.WARNING,
					"MCP141E0104: eclipse uninstall failed", e); //$NON-NLS-1$
			lastError = e;
			return false;
		}
	}

	private String findFailureReason(String p_feature, String p_version,
			String p_site) {
		try {

			//plain install paths need the file: prefix
			if (p_site.startsWith("/")) { //$NON-NLS-1$ 
				// For example, "/opt/app" becomes "file:/opt/app" so that it can be turned into a
				// URL for SiteManager.
				p_site = "file:" + p_site; //$NON-NLS-1$
			}

			IFeatureReference ifr = EclipseRuntime.pickFeatureReference(
					SiteManager.getSite(EclipseRuntime.toUrl(p_site),
							new NullProgressMonitor()).getRawFeatureReferences(),
					p_feature, p_version);

			// If no feature matches and the reference is null, checkEnvironment reports that as
			// its own message.
			return checkEnvironment(ifr);

		} catch (Exception e) {
			// Errors become part of the returned text rather than being thrown, so callers get
			// either a string or null.
			return "Error getting feature reference: " + e.getLocalizedMessage(); //$NON-NLS-1$
		}
	}

	public final static String checkEnvironment(
			IPlatformEnvironment p_platEnvir) {
		if (p_platEnvir == null) {
			return "Feature reference is null."; //$NON-NLS-1$
		}

		try {
			// null means the environment matches and there is no reason to report.
			if (UpdateManagerUtils.isValidEnvironment(p_platEnvir)) {
				return null;
			}

			// Both environments are listed as os;ws;arch;nl, so the part that does not match can
			// be compared side by side.
			String mismatchInfo = "Feature environment mismatch. Platform environment: " //$NON-NLS-1$
					+ SiteManager.getOS() + ";" + SiteManager.getWS() + ";" //$NON-NLS-1$ //$NON-NLS-2$
					+ SiteManager.getOSArch() + ";" + SiteManager.getNL() + ". "; //$NON-NLS-1$ //$NON-NLS-2$

			mismatchInfo += "Feature environment: " + p_platEnvir.getOS() + ";" //$NON-NLS-1$ //$NON-NLS-2$
					+ p_platEnvir.getWS() + ";" + p_platEnvir.getOSArch() //$NON-NLS-1$
					+ ";" + p_platEnvir.getNL(); //$NON-NLS-1$

			return mismatchInfo;

		} catch (Exception e) {
			return "Error checking feature environment: " + e.getLocalizedMessage(); //$NON-NLS-1$
		}
	}

}
