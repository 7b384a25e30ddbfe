/*
 * Handles requests of type changeConnectionsPlugin for the Connections client plugins installed in
 * the Eclipse runtime. On first use, execute probes OSGi bundles and their versions to set a
 * release code (800, 802, 850, 851, 852 or 853). Every later step branches on that code: which
 * AccountsHelper or preferences API is called, which auth types are accepted and how account names
 * are built. A request goes down one of three paths (reset, enable/disable, or apply settings),
 * and results and errors are written into the XmlResponse. The account name is resolved once and
 * cached, and the 852-and-later settings path raises updateInProgress before scheduling a job, so
 * later name resolution waits for it.
 */
package com.drarono.marvelclient.actions;

import com.ibm.lconn.client.base.common.platform.AccountData;
import com.ibm.lconn.client.base.common.platform.ConnectionsXpdAccounts;
import com.ibm.lconn.client.base.preferences.extention.IPreference;
import com.ibm.lconn.client.service.helper.AccountsHelper;
import com.ibm.lconn.client.service.helper.ServiceFeedUtil;
import com.ibm.openactivities.client.common.preferences.ActivitiesPreferences;
import com.ibm.rcp.accounts.Account;
import com.ibm.rcp.accounts.AccountsManager;
import com.ibm.rcp.accounts.AccountsManagerFactory;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.logging.Level;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

import com.drarono.marvelclient.EclipseRuntime;
import com.drarono.marvelclient.parsers.RequestValueReader;
import com.drarono.rpc.logging.MqLogger;
import com.drarono.rpc.mqrequest.ActionHandler;
import com.drarono.rpc.mqrequest.ActionRequest;
import com.drarono.rpc.mqrequest.XmlResponse;

/**
 * Detection results and the chosen account name live in instance fields, so they carry over
 * between execute calls on the same instance.
 */
public class ConnectionsAccountAction extends ActionHandler {
	private boolean				versionChecked			= false;
	/**
	 * Version of the com.ibm.lconn.client.base bundle, set only when that bundle is found;
	 * otherwise it stays null.
	 */
	private Version				connectionsVersion;
	/**
	 * Version of the activities common bundle, set only when that bundle is found; it decides the
	 * 800/802 split and appears in log text.
	 */
	private Version				activitiesVersion;
	/**
	 * Release code; 0 means not yet detected or detection failed, and execute retries detection
	 * while it is 0 or below.
	 */
	private int					connectionsRelease		= 0;
	private boolean				activitiesInstalled		= false;
	/**
	 * Account name chosen by resolveAccountName; once set, later calls return it without checking
	 * the accounts again.
	 */
	private String				cachedAccountName;

	// ***************************************************************************************************************************

	@Override
	public final XmlResponse execute(ActionRequest request) {
		XmlResponse response = new XmlResponse(request, this);

		// ********* Connections release
		detection: if (connectionsRelease <= 0) {
			try {
				// ********** check for activities impl

				Bundle bundle = EclipseRuntime.findLoadableBundle("com.ibm.openactivities.client.common");
				if (bundle != null) {
					activitiesInstalled = true;
					String av = bundle.getHeaders().get("Bundle-Version").toString();
					activitiesVersion = new Version(av);
				}
				String versions = "; activities = " + activitiesVersion + "; connections = " + connectionsVersion;

				// ********** Connections 851 and above have the com.ibm.lconn.client.base plugin

				bundle = EclipseRuntime.findLoadableBundle("com.ibm.lconn.client.base");
				if (bundle != null) {
					String cv = bundle.getHeaders().get("Bundle-Version").toString();
					connectionsVersion = new Version(cv);
					versions = "; activities = " + activitiesVersion + "; connections = " + connectionsVersion;

					// Example: base bundle version 1.0.0.x gives 851, 1.2.0 gives 852 through the
					// major check, and major 2 or higher gives 853. The startsWith test must come
					// before the major test, because 1.0.0 also has major 1.
					if (cv.startsWith("1.0.0")) {
						connectionsRelease = 851;
						MqLogger.getInternalLogger().log(Level.FINE, "MCP046E0646: Connections for Notes 8.5.1 detected" + versions);
						break detection;
					}
					else if (connectionsVersion.getMajor() == 1) {
						connectionsRelease = 852;
						MqLogger.getInternalLogger().log(Level.FINE, "MCP046E0468: Connections for Notes 8.5.2 detected" + versions);
						break detection;
					}
					else if (connectionsVersion.getMajor() > 1) {
						connectionsRelease = 853;
						MqLogger.getInternalLogger().log(Level.FINE, "MCP046E0472: Connections version >= 8.5.3 detected" + versions);
						// For 853 a missing activities bundle is only logged; detection still
						// succeeds.
						if (activitiesInstalled == true) {
						}
						else {
							MqLogger.getInternalLogger().log(Level.FINE, "MCP046E0474: Warning, Activities plugin not installed");
						}
						break detection;
					}
				}

				// ********** Connections 850 has com.ibm.lconn.client.service plugin

				bundle = EclipseRuntime.findLoadableBundle("com.ibm.lconn.client.service");
				// With neither base nor service bundle, the release comes from the activities
				// version alone: 3.0.0 or 3.0.1 gives 800, and 3.0.2 or a higher micro gives 802.
				// Any other activities version falls through to the warning.
				if (bundle == null) {
					if (activitiesInstalled == true) {
						if (activitiesVersion.toString().startsWith("3.0.") == true) {
							if (activitiesVersion.getMicro() <= 1) {
								connectionsRelease = 800;
								MqLogger.getInternalLogger().log(Level.FINE, "MCP046E0489: Connections for Notes 8.0 detected" + versions);
								break detection;
							}
							else {
								connectionsRelease = 802;
								MqLogger.getInternalLogger().log(Level.FINE, "MCP046E0492: Connections for Notes 8.0.2 detected" + versions);
								break detection;
							}
						}
					}
				}
				else {
					String cv = bundle.getHeaders().get("Bundle-Version").toString();
					// Only service bundle versions starting 1.0.0 or 1.0.1 count as 850; any other
					// version falls through to the warning.
					if (cv.startsWith("1.0.0") || cv.startsWith("1.0.1")) {
						connectionsRelease = 850;
						MqLogger.getInternalLogger().log(Level.FINE, "MCP046E0501: Connections for Notes 8.5.0 detected" + versions);
						break detection;
					}
				}

				// **********

				MqLogger.getInternalLogger().log(Level.WARNING, "MCP046E0508: Unable to determine Connections version" + versions);
			}
			catch (Exception e) {
				// Any exception during probing, such as a bundle with no Bundle-Version header
				// making toString fail, is logged and leaves the code at 0.
				MqLogger.getInternalLogger().log(Level.WARNING, "MCP046E0511: Error getting Connections version", e);
			}
		}
		// A code still at 0 means no known plugin was recognised; the request fails with 4572, and
		// detection is tried again on the next call.
		if (connectionsRelease == 0) {
			response.setError(4572, "MCP045E0109: Connections plugin not found");
			return response;
		}

		// ********** make requested changes

		if (request.getActionType().equalsIgnoreCase("changeConnectionsPlugin") == true) {
			// The raw string is read first so that an absent key is told apart from an explicit
			// false; reset=false falls through to the other paths.
			String resetValue = RequestValueReader.getString(request, "reset", null);
			if (resetValue != null) {
				boolean reset = RequestValueReader.getBoolean(request, "reset", false);
				if (reset == true) {
					resetAccounts(response);
					return response;
				}
			}

			{
				String enabledValue = RequestValueReader.getString(request, "enabled", null);
				if (enabledValue != null) {
					// enabled=false always goes to setConnectionsEnabled alone. enabled=true is
					// handled alone only when it is the sole payload entry; with other fields
					// present it falls through to applyConnectionsSettings, whose 852-and-later
					// path turns the account on anyway.
					boolean enabled = RequestValueReader.getBoolean(request, "enabled", true);
					if (enabled == false) {
						setConnectionsEnabled(request, response);
						return response;
					}
					else {
						if (request.getPayload().size() == 1) {
							setConnectionsEnabled(request, response);
							return response;
						}
					}
				}
			}

			// The boolean results of the helper methods are not used; failures reach the caller
			// only through the error set on response.
			applyConnectionsSettings(request, response);
			
			return response;
		}

		return null;
	}

	// ***************************************************************************************************************************

	private boolean resetAccounts(XmlResponse response) {
		// Clears the account data for the detected release and then removes the account itself.
		// Any Throwable gives error 4096 and false, including linkage errors from helper classes
		// absent at runtime.
		MqLogger.getInternalLogger().log(Level.FINEST, "MCP046M0165: reset Connections");

		try {
			AccountsManager manager = AccountsManagerFactory.getAccountsManager();
			Account account;
			// The name is resolved before anything is removed; this may wait for a running update
			// job and may probe-create an account in isAccountUsable.
			String accountName = resolveAccountName(false);

			// **************************************************** 850

			if (connectionsRelease >= 850) {
				// 850 and 851 use the com.ibm.lconn.client.service helper, 852 uses
				// removeAllAccounts on the base helper, and 853 or later uses
				// deleteServicesAccounts. Below 850 no helper is called and only the account is
				// removed.
				if (connectionsRelease < 852) {
					com.ibm.lconn.client.service.helper.AccountsHelper.switchToAccount(accountName);
					com.ibm.lconn.client.service.helper.AccountsHelper.removeAllAccounts();
				}
				else {
					// Policy mode is checked first because, as the warning in checkPolicyMode
					// says, OVERWRITE may keep new settings from being retained.
					checkPolicyMode();
					IPreference pref = getConnectionsPreference();

					// **************** 852

					if (connectionsRelease < 853) {
						com.ibm.lconn.client.base.common.platform.AccountsHelper.switchToAccount(accountName);
						com.ibm.lconn.client.base.common.platform.AccountsHelper.removeAllAccounts();
					}
					// **************** 853

					else {
						com.ibm.lconn.client.base.common.platform.AccountsHelper.switchToAccount(accountName);
						com.ibm.lconn.client.base.common.platform.AccountsHelper.deleteServicesAccounts();
					}
				}
			}

			// Runs for every release; a missing account is skipped without error.
			account = manager.getAccountByName(accountName);
			if (account != null) manager.removeAccount(account.getUID());

			// The follow-up job is scheduled only when every step above succeeded.
			scheduleAccountChange();
		}
		catch (Throwable t) {
			response.setError(4096, "MCP045E0201: Error resetting Connections account data: " + t.getLocalizedMessage());
			MqLogger.getInternalLogger().log(Level.WARNING, response.getErrorMessage(), t);
			return false;
		}

		return true;
	}

	// ***************************************************************************************************************************

	private boolean setConnectionsEnabled(ActionRequest request, XmlResponse response) {
		// execute calls this only when the enabled key is present, so the default true matters
		// only if that key cannot be read as a boolean.
		boolean enabled = RequestValueReader.getBoolean(request, "enabled", true);
		MqLogger.getInternalLogger().log(Level.FINEST, "MCP046M0212: set Connections enabled = " + enabled);

		// Releases below 853 cannot be disabled: enabling succeeds as a no-op, and disabling fails
		// with 4574 with nothing changed.
		if (connectionsRelease < 853) {
			if (enabled == true) {
			}
			else {
				response.setError(4574, "MCP045E0217: Old version of Connections plugin, cannot be disabled");
				return false;
			}
			return true;
		}

		try {
			IPreference pref = getConnectionsPreference();
			// The setter is called only when the current state differs, so repeating the same
			// request leaves the account untouched.
			if (com.ibm.lconn.client.base.common.platform.AccountsHelper.getDefault().isAccountEnabled() != enabled) {
				com.ibm.lconn.client.base.common.platform.AccountsHelper.getDefault().setAccountEnabled(enabled);
				MqLogger.getInternalLogger().log(Level.FINE, "MCP045M0230: Connections enabled status changed to " + enabled);
			}
		}
		catch (Throwable t) {
			response.setError(4096, "MCP045E0234: Error enabling/disabling Connections: " + t.getLocalizedMessage());
			MqLogger.getInternalLogger().log(Level.WARNING, response.getErrorMessage(), t);
			return false;
		}

		return true;
	}

	// ***************************************************************************************************************************

	private boolean applyConnectionsSettings(ActionRequest request, XmlResponse response) {
		// Absent fields read as empty strings and absent flags as false. An empty value keeps the
		// current setting, since valuesDiffer ignores blank request values.
		String userName = RequestValueReader.getString(request, "userName", "");
		String server = RequestValueReader.getString(request, "server", "");
		String authType = RequestValueReader.getString(request, "authType", "");
		String authServer = RequestValueReader.getString(request, "authServer", "");
		boolean requireSSL = RequestValueReader.getBoolean(request, "requireSSL", false);
		boolean requireTrusted = RequestValueReader.getBoolean(request, "requireTrusted", false);

		// ********** validate authtype

		if (authType.length() > 0) {
			boolean good;

			// OS-CRED / DOMINO-SSO 853
			// SPNEGO variants and SM-FORM 802
			// HTTP 800

			if (authType == null) {
				good = false;
			}
			else if (authType.equals("J2EE-FORM")) {
				good = true;
			}
			else if (authType.equals("TAM-FORM")) {
				good = true;
			}
			else if (authType.equals("HTTP")) {
				if (connectionsRelease > 800) {
					MqLogger.getInternalLogger().log(Level.FINE, "MCP046M0536: authType " + authType + " not available in Notes " + EclipseRuntime.getInstance().getNotesVersion());
					good = false;
				}
				else {
					good = true;
				}
			}
			else if (authType.equals("SM-FORM")) {
				if (connectionsRelease < 802) {
					MqLogger.getInternalLogger().log(Level.FINE, "MCP046M0546: authType " + authType + " not available in Notes " + EclipseRuntime.getInstance().getNotesVersion());
					good = false;
				}
				else {
					good = true;
				}
			}
			else if (authType.equals("DOMINO-SSO") || authType.equals("OS-CRED")) {
				if (connectionsRelease < 853) {
					MqLogger.getInternalLogger().log(Level.FINE, "MCP046M0556: authType " + authType + " not available in Notes " + EclipseRuntime.getInstance().getNotesVersion());
					good = false;
				}
				else {
					good = true;
				}
			}
			else if (authType.equals("TAM-SPNEGO") || authType.equals("SM-SPNEGO")) {
				if (connectionsRelease < 802) {
					MqLogger.getInternalLogger().log(Level.FINE, "MCP046M0560: authType " + authType + " not available in Notes " + EclipseRuntime.getInstance().getNotesVersion());
					good = false;
				}
				else {
					good = true;
				}
			}
			else {
				MqLogger.getInternalLogger().log(Level.WARNING, "MCP046E0564: authType " + authType + " not valid");
				good = false;
			}

			// The error text prints connectionsVersion, which is null when the base bundle was not
			// found.
			if (good == false) {
				response.setError(4574, "MCP045E0257: authType " + authType + " not valid for Connections version " + connectionsVersion);
				return false;
			}
		}

		// ********** validate server

		URL serverUrl = null;
		// The URL is parsed to reject bad input early and to supply the host for the default auth
		// server below; the raw string, not serverUrl, is what gets stored.
		if (server.length() > 0) {
			try {
				serverUrl = EclipseRuntime.toUrl(server);
			}
			catch (Exception e) {
				response.setError(4363, "MCP045E0268: invalid URL: " + server + "; " + e.getLocalizedMessage());
				MqLogger.getInternalLogger().log(Level.WARNING, response.getErrorMessage(), e);
				return false;
			}
		}

		// ********** calling the appropriate implementation

		// **************************************************** 8.0.x

		if (connectionsRelease < 850) {
			return applyConnections80xSettings(request, response);
		}

		// **************************************************** 8.5

		if (connectionsRelease < 852) {
			return applyConnections850Settings(request, response);
		}

		// From here on the code serves only 852 and later: values are collected into an
		// AccountData that a background job applies.
		try {
			// **** **** **** **** **** **** **** **** **** **** **** **** **** **** **** **** **** **** **** **** **** **** **** **** **** **** 

			checkPolicyMode();

			IPreference pref = getConnectionsPreference();
			// data is seeded field by field with the helper's and the account's current values. Each
			// field is overridden only by a differing non-blank request value.
			AccountData data = new AccountData();
			com.ibm.lconn.client.base.common.platform.AccountsHelper helper = com.ibm.lconn.client.base.common.platform.AccountsHelper.getDefault();

			// ***************************************************************************************************************************

			String change = "";
			// For a user account, the helper and ConnectionsXpdAccounts are switched to it before
			// any helper getter below is read; with the base name no switch is made.
			String accountName = resolveAccountName(false);
			if (accountName.equals(getAccountBaseName()) == false) {
				com.ibm.lconn.client.base.common.platform.AccountsHelper.switchToAccount(accountName);
				ConnectionsXpdAccounts.setAccountName(accountName);
			}
			data.setAccountName(accountName);
			Account account = AccountsManagerFactory.getAccountsManager().getAccountByName(accountName);
			// Without an existing account, the SSL, trusted-sites and SSO fields keep whatever a
			// new AccountData holds.
			if (account != null) {
				data.setRequireSSL(account.getProperty("requiressl"));
				data.setRequireTrustedSites(account.getProperty("requiretrustedsites"));
				data.setDominoSSO("true".equals(account.getProperty("sso")));
				data.setDominoServer(account.getProperty("ssoserver"));
			}

			data.setAuthType(helper.getAuthType());
			if (valuesDiffer(helper.getAuthType(), authType, false) == true) {
				// Each change is appended as "name: value; ", and an empty change at the end means
				// nothing is scheduled.
				change += "authtype: " + authType + "; ";
				data.setAuthType(authType);
			}

			data.setServerUrl(helper.getServerName());
			if (valuesDiffer(helper.getServerName(), server, false) == true) {
				change += "server: " + server + "; ";
				data.setServerUrl(server);
			}

			data.setUsername(helper.getUserName());
			if (valuesDiffer(data.getUsername(), userName, false) == true) {
				data.setUsername(userName);
				change += "username: " + userName + "; ";
			}

			if (authServer.length() == 0 && server.length() > 0 && authType.equals("J2EE-FORM") == true) {
				authServer = "https://" + serverUrl.getHost() + ":443/activities/j_security_check";
			}
			data.setAuthServer(helper.getAuthServer());
			if (valuesDiffer(helper.getAuthServer(), authServer, false) == true) {
				change += "authserver: " + authServer + "; ";
				data.setAuthServer(authServer);
			}

			// Uses the com.ibm.lconn.client.base bundle major version, and only when the request
			// names an authType; else the account keeps its flags. allowEmpty is true, so
			// turning a flag off counts as a change. The clearing in the else branch is not
			// recorded in change.
			if (connectionsVersion.getMajor() >= 3 && authType.length() > 0) {
				// Example: SM-FORM with requireSSL true, where the account's requiressl is unset,
				// compares "" with "requireSSL" in valuesDiffer and records a change. The stored
				// value is that marker string, or null when the flag is off.
				if (authType.equals("SM-FORM") || authType.equals("TAM-FORM") || authType.equals("SM-SPNEGO") || authType.equals("TAM-SPNEGO")) {
					String prevValue = data.getRequireSSL();
					String newValue = (requireSSL == true) ? "requireSSL" : null;
					data.setRequireSSL(newValue);
					if (valuesDiffer(prevValue, newValue, true) == true) {
						change += "require ssl: " + requireSSL + "; ";
					}
				
					prevValue = data.getRequireTrustedSites();
					newValue = (requireTrusted == true) ? "requireTrustedSites" : null;
					data.setRequireTrustedSites(newValue);
					if (valuesDiffer(prevValue, newValue, true) == true) {
						change += "require trusted: " + requireTrusted + "; ";
					}
				}
				else {
					data.setRequireSSL(null);
					data.setRequireTrustedSites(null);
				}

				// For DOMINO-SSO the auth server value doubles as the SSO server; any other
				// authType clears the SSO flag.
				if (authType.equals("DOMINO-SSO") == true) {
					data.setDominoSSO(true);
					data.setDominoServer(authServer);
				}
				else {
					data.setDominoSSO(false);
				}
			}

			// ********** start the account change
			// note that com.ibm.lconn.client.base.common.platform.AccountsHelper is a different class than com.ibm.lconn.client.service.helper.AccountsHelper

			if (change.length() == 0) {
				MqLogger.getInternalLogger().log(Level.FINE, "MCP046M0369: No Connections settings changes");
				return true;
			}

			MqLogger.getInternalLogger().log(Level.FINEST, "MCP046M0372: Changed Connections values: " + change);

			// NoSuchMethodError is swallowed so that a base helper lacking setAccountEnabled at
			// runtime does not stop the update.
			try {
				com.ibm.lconn.client.base.common.platform.AccountsHelper.getDefault().setAccountEnabled(true);
			}
			catch (java.lang.NoSuchMethodError e) {
			}

			// updateInProgress is raised before scheduling, so resolveAccountName on a later
			// request waits for this job. The field is volatile so that wait loop sees a change
			// made on another thread. The listener is attached before schedule so it cannot miss
			// the job's events.
			Job job = new AccountConnectJob(this, "account change", pref, data);
			updateInProgress = true;
			job.addJobChangeListener(new ConnectJobListener(this));
			job.schedule();
		}
		catch (Throwable t) {
			response.setError(4096, "MCP045E0408: Error making Connections settings: " + t.getLocalizedMessage());
			MqLogger.getInternalLogger().log(Level.WARNING, response.getErrorMessage(), t);
			return false;
		}

		// **** **** **** **** **** **** **** **** **** **** **** **** **** **** **** **** **** **** **** **** **** **** **** **** **** **** 

		return true;
	}

	/**
	 * Returns true when request value b should replace current value a, and null counts as empty.
	 * With allowEmpty false a blank b never counts, so omitted fields keep their value; with
	 * allowEmpty true a null b against a set a counts, which lets a flag be turned off. Examples:
	 * ("x", "", false) gives false, ("x", null, true) gives true, and (null, "y", false) gives
	 * true.
	 */
	private static boolean valuesDiffer(String a, String b, boolean allowEmpty) {
		if (a == null) a = "";
		if (b == null) b = "";
		if (b.trim().length() == 0 && allowEmpty == false) return false;
		if (a.equals(b) == false) return true;
		return false;
	}

	// ***************************************************************************************************************************

	public static IPreference getConnectionsPreference() throws CoreException {
		// Instantiates each class contributed under the ConnectionsPreferences extension point in
		// turn. It returns the first IPreference whose lower-cased class name contains
		// "connections" after position 0, or null when none matches. A CoreException from
		// createExecutableExtension ends the loop and propagates.
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IConfigurationElement[] elements = registry.getConfigurationElementsFor("com.ibm.lconn.client.base.ConnectionsPreferences");
		for (int i = 0; i < elements.length; i++) {
			Object o = elements[i].createExecutableExtension("class");
			if (o instanceof IPreference) {
				if (o.getClass().getName().toLowerCase().indexOf("connections") > 0) {
					return (IPreference) o;
				}
			}
		}
		return null;
	}

	// ***************************************************************************************************************************

	private static void checkPolicyMode() {
		// Changes policy-mode to DEFAULT only when it is OVERWRITE and not a managed setting. All
		// errors are logged and swallowed, so callers always continue.
		try {

			// ******** get the current setting

			PreferencesAction prefAction = new PreferencesAction();
			String policyMode = "policy-mode";
			String prefPluginId = "com.ibm.lconn.client.base";

			String defaultSetting = PreferencesAction.getNodeValue("default", prefPluginId, policyMode);
			String instanceSetting = PreferencesAction.getNodeValue("instance", prefPluginId, policyMode);
			String newSetting = "DEFAULT";
			String overwrite = "OVERWRITE";

			if (overwrite.equals(defaultSetting) == true || overwrite.equals(instanceSetting) == true) {
				if (PreferencesAction.isManagedSetting(prefPluginId, policyMode) == false) {
					String scope = "instance";
					// Instance scope wins when both are OVERWRITE, and only one scope is
					// rewritten. Example: default OVERWRITE with instance unset rewrites default,
					// while instance OVERWRITE rewrites instance whatever default holds.
					if (overwrite.equals(instanceSetting) == false) scope = "default";
					MqLogger.getInternalLogger().log(Level.FINE, "MCP046E0638: changing " + scope + " " + policyMode + " preference from OVERWRITE to DEFAULT.");
					prefAction.setPreference(scope, prefPluginId, policyMode, newSetting);
				}
				else {
					MqLogger.getInternalLogger().log(Level.WARNING, "MCP046E0633: " + policyMode + " is a Managed Setting, and is set to OVERWRITE; new Connections settings might not be retained.");
				}
			}
		}
		catch (Exception e) {
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP046E0644: error checking or setting policy-mode", e);
		}
	}

	// ***************************************************************************************************************************

	private boolean applyConnections850Settings(ActionRequest request, XmlResponse response) {
		// Serves release codes 850 and 851 and writes through AccountsHelper setters directly
		// rather than through a job.
		String userName = RequestValueReader.getString(request, "userName", "");
		String server = RequestValueReader.getString(request, "server", "");
		String authType = RequestValueReader.getString(request, "authType", "");

		// ********** start the acct update

		try {
			MqLogger.getInternalLogger().log(Level.FINE, "MCP046M0668: setConnectionsLogin850");

			String change = "";
			AccountsHelper helper = AccountsHelper.getDefault();
			String accountName = resolveAccountName(false);
			if (accountName.equals(getAccountBaseName()) == false) {
				AccountsHelper.switchToAccount(accountName);
			}

			// These end up holding the values in effect after this update, new
			// where changed. They are copied into the user account further down.
			String effectiveAuthType = helper.getAuthType();
			String effectiveServer = helper.getServerName();
			String effectiveUserName = helper.getUserName();

			// At 850, server and user name are written by separate setters; at 851 they are only
			// recorded here and written together below.
			if (valuesDiffer(helper.getAuthType(), authType, false) == true) {
				effectiveAuthType = authType;
				helper.setAuthType(authType);
				change += "authtype: " + authType + "; ";
			}

			if (valuesDiffer(helper.getServerName(), server, false) == true) {
				effectiveServer = server;
				if (connectionsRelease == 850) {
					helper.setServerName(server);
				}
				change += "server: " + server + "; ";
			}

			if (userName.trim().length() != 0) {
				if (valuesDiffer(helper.getUserName(), userName, false) == true) {
					effectiveUserName = userName;
					if (connectionsRelease == 850) {
						helper.setUserName(userName);
					}
					change += "username: " + userName + "; ";
				}
			}

			// ********** 851 sets server and user name together in one call

			if (connectionsRelease == 851) {
				// The check reads change by its text, so it depends on the "server:" and
				// "username:" prefixes used when appending.
				if (change.contains("server:") == true || change.contains("username:") == true) {
					setServerCredentials(helper, effectiveServer, effectiveUserName);
				}
			}

			if (change.length() == 0) {
				MqLogger.getInternalLogger().log(Level.FINE, "MCP046M0722: No Connections settings changes");
				return true;
			}

			MqLogger.getInternalLogger().log(Level.FINEST, "MCP046M0725: Changed Connections values: " + change);

			// With no stored password and the base account in use, the same values are also
			// written to the per-user account, and the helper is then switched back to the base
			// name. A failure here sets error 4096, but the method still returns true.
			if (helper.getUserPassword() == null || helper.getUserPassword().length() == 0) {
				if (accountName.equals(getAccountBaseName()) == true) {
					try {
						AccountsHelper.switchToAccount(getUserAccountName());
						helper.setAuthType(effectiveAuthType);
						if (connectionsRelease == 850) {
							helper.setServerName(effectiveServer);
							helper.setUserName(effectiveUserName);
						}
						else {
							setServerCredentials(helper, effectiveServer, effectiveUserName);
						}
						AccountsHelper.switchToAccount(getAccountBaseName());
					}
					catch (Exception e) {
						response.setError(4096, "MCP045E0744: Error making user account settings: " + e.getLocalizedMessage());
						MqLogger.getInternalLogger().log(Level.WARNING, response.getErrorMessage(), e);
					}
				}
			}
			// Reached only when something changed; this path schedules no account-change job,
			// unlike the 80x path.
			ServiceFeedUtil.loadServiceMap();
		}

		catch (Throwable t) {
			response.setError(4096, "MCP045E0756: Error making Connections settings: " + t.getLocalizedMessage());
			MqLogger.getInternalLogger().log(Level.WARNING, response.getErrorMessage(), t);
			return false;
		}

		return true;
	}

	// ***************************************************************************************************************************

	private boolean applyConnections80xSettings(ActionRequest request, XmlResponse response) {
		// Serves release codes below 850 and writes the same three fields through
		// ActivitiesPreferences.
		String userName = RequestValueReader.getString(request, "userName", "");
		String server = RequestValueReader.getString(request, "server", "");
		String authType = RequestValueReader.getString(request, "authType", "");

		// ********** start the acct update

		try {
			MqLogger.getInternalLogger().log(Level.FINE, "MCP046M0822: setConnectionsLogin80x");

			String change = "";
			ActivitiesPreferences prefs = ActivitiesPreferences.getDefault();
			String accountName = resolveAccountName(false);
			if (accountName.equals(getAccountBaseName()) == false) {
				ActivitiesPreferences.switchToAccount(accountName);
			}

			String effectiveAuthType = prefs.getAuthType();
			String effectiveServer = prefs.getServerName();
			String effectiveUserName = prefs.getUserName();

			if (valuesDiffer(prefs.getAuthType(), authType, false) == true) {
				effectiveAuthType = authType;
				prefs.setAuthType(authType);
				change += "authtype: " + authType + "; ";
			}

			// The server is normalised to end in activities: "srv//" becomes "srv/activities", and
			// "srv/activities/" becomes "srv/activities". An empty server stays empty, so
			// valuesDiffer ignores it.
			if (server.length() > 0) {
				while (server.endsWith("/") == true) {
					server = server.substring(0, server.length() - 1);
				}
				if (server.endsWith("activities") == false) server += "/activities";
			}
			if (valuesDiffer(prefs.getServerName(), server, false) == true) {
				effectiveServer = server;
				prefs.setServerName(server);
				change += "server: " + server + "; ";
			}

			if (userName.trim().length() != 0) {
				if (valuesDiffer(prefs.getUserName(), userName, false) == true) {
					effectiveUserName = userName;
					prefs.setUserName(userName);
					change += "username: " + userName + "; ";
				}
			}
			if (change.length() == 0) {
				MqLogger.getInternalLogger().log(Level.FINE, "MCP046M0883: No Connections settings changes");
				return true;
			}

			MqLogger.getInternalLogger().log(Level.FINEST, "MCP046M0886: Changed Connections values: " + change);

			// Mirrors the values to the user account as in the 850 path; an error there is
			// recorded while the method continues and returns true.
			if (prefs.getUserPassword() == null || prefs.getUserPassword().length() == 0) {
				if (accountName.equals(getAccountBaseName()) == true) {
					try {
						ActivitiesPreferences.switchToAccount(getUserAccountName());
						prefs.setServerName(effectiveServer);
						prefs.setUserName(effectiveUserName);
						prefs.setAuthType(effectiveAuthType);
						ActivitiesPreferences.switchToAccount(getAccountBaseName());
					}
					catch (Exception e) {
						response.setError(4096, "MCP045E0908: Error making user account settings: " + e.getLocalizedMessage());
						MqLogger.getInternalLogger().log(Level.WARNING, response.getErrorMessage(), e);
					}
				}
			}
			// Scheduled after any change, even when the user-account write above failed.
			scheduleAccountChange();
		}
		catch (Throwable t) {
			response.setError(4096, "MCP045E0920: Error making Connections settings: " + t.getLocalizedMessage());
			MqLogger.getInternalLogger().log(Level.WARNING, response.getErrorMessage(), t);
			return false;
		}

		return true;
	}

	// ***************************************************************************************************************************

	private void scheduleAccountChange() {
		// Schedules a ConnectPrefJob; unlike the AccountConnectJob path, this does not raise
		// updateInProgress.
		Job job = new ConnectPrefJob(this, "account change");
		job.schedule();
	}

	public final String getAccountBaseName() {
		String account = "Connections";
		// Below 851, including the undetected code 0, the base name is Activities.
		if (connectionsRelease < 851) {
			account = "Activities";
		}
		return account;
	}

	// ***************************************************************************************************************************
	// before 8.5.1, named "Activities_<user>"
	// 8.5.1 named "Connections_<user>"
	// 8.5.2 and later named "Connections.<user>" (spaces replaced by underscores)

	public final String getUserAccountName() {
		// Example: for login user A B, release 850 gives Activities_A B and 852 gives
		// Connections.A_B. Any exception is logged and null is returned.
		try {
			SametimeCommunityAction sta = new SametimeCommunityAction();
			String loginName = SametimeCommunityAction.getLoginPrincipalName();
			String userName = SametimeCommunityAction.extractHostName(loginName);
			if (connectionsRelease < 852) {
				return getAccountBaseName() + "_" + userName;
			}
			else {
				return getAccountBaseName() + "." + userName.replaceAll(" ", "_");
			}
		}
		catch (Exception e) {
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP046E1102: error getting user name", e);
		}
		return null;
	}

	// ***************************************************************************************************************************

	private String resolveAccountName(boolean updating) {
		// Waits at most 100 sleeps of 50 ms, about five seconds, for a running update job, then
		// continues whether or not the flag was cleared. Interruptions are ignored.
		if (updateInProgress == true) {
			MqLogger.getInternalLogger().log(Level.FINE, "MCP046E1112: waiting for previous update job to finish");
			int count = 0;
			while (updateInProgress == true && count++ < 100) {
				try {
					Thread.sleep(50);
				}
				catch (Exception e) {
				}
			}
			MqLogger.getInternalLogger().log(Level.FINE, "MCP046E1115: finished waiting after " + count * 50 + "ms");
		}
		// The wait above runs even when a cached name is returned here.
		if (cachedAccountName != null) return cachedAccountName;

		// ********** account name

		String accountName = getAccountBaseName();
		// The shared base account is preferred; the per-user account is used only when
		// isAccountUsable rejects the base name.
		if (isAccountUsable(accountName) == false) {
			accountName = getUserAccountName();
			MqLogger.getInternalLogger().log(Level.FINE, "MCP046M1133: using user acct " + accountName);
		}

		cachedAccountName = accountName;

		return accountName;
	}

	// ***************************************************************************************************************************

	private boolean isAccountUsable(String accountName) {
		// A missing account is probed by adding and then removing an HTTP account of that name:
		// success means usable, and an exception means not. An existing account is usable with a
		// stored password or with OS-CRED, DOMINO-SSO, TAM-SPNEGO or SM-SPNEGO auth. Otherwise it
		// is rejected below 852, and from 852 it is accepted unless its encryptedforuser property
		// is "true".
		Account account;

		AccountsManager manager = AccountsManagerFactory.getAccountsManager();
		account = manager.getAccountByName(accountName);
		if (account == null) {
			MqLogger.getInternalLogger().log(Level.FINE, "MCP046M1152: account " + accountName + " is null");

			try {
				account = new Account();
				account.setName(accountName);
				account.setType("HTTP");
				manager.addAccount(account);
				manager.removeAccount(account.getUID());
				return true;
			}
			catch (Exception e) {
				MqLogger.getInternalLogger().log(Level.FINE, "MCP046M1165: account " + accountName + " is inaccessible", e);
				return false;
			}
		}

		if (account.getLoginContext().getPassword() != null) {
			MqLogger.getInternalLogger().log(Level.FINE, "MCP046M1173: able to access " + accountName);
			return true;
		}

		if ("OS-CRED".equals(account.getAuthType()) == true || "DOMINO-SSO".equals(account.getAuthType()) == true || "TAM-SPNEGO".equals(account.getAuthType()) == true || "SM-SPNEGO".equals(account.getAuthType()) == true) {
			MqLogger.getInternalLogger().log(Level.FINE, "MCP046M1175: able to access " + accountName + " with auth type " + account.getAuthType());
			return true;
		}

		MqLogger.getInternalLogger().log(Level.FINE, "MCP046M1177: account " + accountName + " has incomplete credentials");
		if (connectionsRelease < 852) {
			return false;
		}

		if ("true".equals(account.getProperty("encryptedforuser")) == true) {
			MqLogger.getInternalLogger().log(Level.FINE, "MCP046M1182: account set up for another user");
			return false;
		}

		return true;
	}

	// ***************************************************************************************************************************

	private static void setServerCredentials(AccountsHelper helper, String server, String userName) {
		// The method is looked up by reflection, so this class needs no compile-time reference to
		// it, and any failure, including its absence, is only logged. The helper's current
		// password is passed as the third argument.
		try {
			Object[] args = { server, userName, helper.getUserPassword() };
			Class[] params = { String.class, String.class, String.class };
			Method method = helper.getClass().getMethod("setServerNameUsernameAndPassword", params);

			method.invoke(helper, args);
		}
		catch (Exception e) {
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP046E1264: cannot set Connections server/user", e);
		}
	}

	// ***************************************************************************************************************************

	public final int getConnectionsRelease() {
		// Stays 0 until execute has detected a release.
		return connectionsRelease;
	}

	// ***************************************************************************************************************************

	volatile boolean		updateInProgress;

	// ***************************************************************************************************************************

}
