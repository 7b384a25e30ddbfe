/*
 * Writes a config element that describes the running client: this plugin's bundle version, some
 * Java system properties, the time zone offset and the version read from the runtime's time zone
 * data file, the maximum heap, the HTTP proxy, the platform state stamp, and then default
 * community and account settings for two optional features. Each group sits in its own try block
 * that swallows failures, so a missing value drops only its own entries and the rest of the
 * element is still written. writeEntry rethrows writer failures unchecked. Inside a group's try,
 * that group's catch absorbs them; in the heap, proxy and cache-stamp groups the write follows the
 * try, so a failure there leaves writeXml.
 */
package com.drarono.marvelclient.analyze;

import com.ibm.collaboration.realtime.community.internal.CommunityImpl;
import com.ibm.collaboration.realtime.im.community.Community;
import com.ibm.collaboration.realtime.im.community.config.CommunityConfig;
import com.ibm.lconn.client.base.common.platform.AccountsHelper;
import com.ibm.rcp.accounts.Account;
import com.ibm.rcp.accounts.AccountsManager;
import com.ibm.rcp.accounts.AccountsManagerFactory;
import com.drarono.marvelclient.Activator;
import com.drarono.marvelclient.EclipseRuntime;
import com.drarono.marvelclient.actions.ConnectionsAccountAction;
import com.drarono.marvelclient.actions.SametimeCommunityAction;
import com.drarono.rpc.mqrequest.ActionRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.Writer;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Dictionary;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public final class ConfigReport extends XmlNode {

	@Override
	public final String getTagName() {
		return "config";
	}

	@Override
	public final void writeXml(Writer writer, FilterRules filterOptions) {
		EclipseRuntime.writeOpenTag(writer, getTagName(), true);

		try {
			// Reads the Bundle-Version header from this plugin's own manifest; if the header is
			// absent, toString throws and the catch leaves the entry out.
			Bundle bundle = Activator.getInstance().getBundle();
			Dictionary<?, ?> headers = bundle.getHeaders();
			writeEntry(writer, "eclipse_mc_version", headers.get("Bundle-Version").toString());
		} catch (Exception e) {
		}

		try {
			// Property values may be null and are passed on as they are; a failure on one entry
			// skips the remaining entries of this group.
			writeEntry(writer, "eclipse_java_version", System.getProperty("java.runtime.version"));
			writeEntry(writer, "eclipse_dir_workspace", System.getProperty("rcp.data"));
			writeEntry(writer, "eclipse_dir_framework", System.getProperty("rcp.home"));
			writeEntry(writer, "eclipse_encoding", System.getProperty("file.encoding"));
			writeEntry(writer, "eclipse_timezone", System.getProperty("user.timezone"));
		} catch (Exception e) {
		}

		try {
			// Pattern Z formats the offset as a sign plus four digits, e.g. +0130; putting a colon
			// before the last two characters gives +01:30.
			SimpleDateFormat sdf = new SimpleDateFormat("Z");
			String offset = sdf.format(new Date());
			if (offset.length() > 2) {
				int insertAt = offset.length() - 2;
				offset = offset.substring(0, insertAt) + ":" + offset.substring(insertAt);
			}
			writeEntry(writer, "eclipse_timezone_offset", offset);

			{
				// Newer runtimes keep lib/tzdb.dat. The older lib/zi/ZoneInfoMappings file is
				// checked only when the first file does not exist, and if neither exists no
				// version entry is written.
				String path = System.getProperty("java.home") + "/lib/tzdb.dat";
				File file = new File(path);

				if (file.exists()) {
					FileInputStream in = new FileInputStream(file);
					// Only the first 24 bytes are read; five ASCII characters starting at offset
					// 11 are reported, with TZDB in front.
					byte[] headercontents = new byte[24];
					in.read(headercontents);
					in.close();
					String version = new String(headercontents, 11, 5, "ASCII");
					writeEntry(writer, "eclipse_timezone_version", "TZDB" + version);
				} else {
					String path2 = System.getProperty("java.home") + "/lib/zi/ZoneInfoMappings";
					File tzfile = new File(path2);
					if (tzfile.exists()) {
						FileInputStream in = new FileInputStream(tzfile);
						byte[] headercontents = new byte[24];
						in.read(headercontents);
						in.close();
						// Here eleven characters from offset 11 are reported as they are, with no
						// prefix.
						String version = new String(headercontents, 11, 11, "ASCII");
						writeEntry(writer, "eclipse_timezone_version", version);
					}
				}
			}
		} catch (Exception e) {
			// The error entry follows any time zone entries of this group that were already
			// written, e.g. the offset.
			writeEntry(writer, "eclipse_timezone_error", e.getLocalizedMessage());
		}

		{
			// Starting from an empty string means the entry is still written, empty, if the lookup
			// fails; the proxy and cache groups below do the same.
			String memoryLimit = "";
			try {
				// maxMemory returns Long.MAX_VALUE when the heap has no limit.
				memoryLimit = Long.toString(Runtime.getRuntime().maxMemory());
			} catch (Exception e) {
			}
			writeEntry(writer, "eclipse_memory_max", memoryLimit);
		}

		{
			String proxyUrl = "";
			try {
				ProxySelector psel = ProxySelector.getDefault();
				// Only the proxy chosen for a plain http URI is reported, and the host is just a
				// sample destination. Several proxies are joined with "; ", e.g. "HTTP @
				// host:8080; DIRECT".
				List<Proxy> proxies = psel.select(new URI("http://www.example.com"));
				String separator = "";
				if (proxies != null && proxies.size() != 0) {
					for (Iterator<Proxy> i = proxies.iterator(); i.hasNext();) {
						Proxy proxy = i.next();
						proxyUrl += separator + proxy;
						separator = "; ";
					}
				}
			} catch (Exception e) {
			}
			writeEntry(writer, "eclipse_http_proxy", proxyUrl);
		}

		{
			String lastCacheUpdate = "";
			try {
				// The state stamp is formatted as milliseconds since the epoch, in GMT, with "
				// GMT" added to the text.
				long stateStamp = Platform.getStateStamp();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
				lastCacheUpdate = sdf.format(new Date(stateStamp)) + " GMT";
			} catch (Exception e) {
			}
			writeEntry(writer, "eclipse_cache_update", lastCacheUpdate);
		}

		try {
			// The feature version is written first, so it still appears if the community lookup or
			// cast below fails.
			writeEntry(writer, "sametime_version",
					EclipseRuntime.getConfiguredFeatureVersion("com.ibm.collaboration.realtime.application.feature"));

			// default community
			Community community = SametimeCommunityAction.getDefaultCommunity();
			// The cast to the implementation class is needed to reach getConfig. Because the catch
			// is on Throwable, errors such as missing classes also end only this group.
			CommunityConfig config = ((CommunityImpl) community).getConfig();

			writeEntry(writer, "sametime_default_host", config.getHost());
			writeEntry(writer, "sametime_default_username", config.getUsername());
			writeEntry(writer, "sametime_default_authtype", config.getAuthType());
			writeEntry(writer, "sametime_default_loginatstartup", Boolean.toString(config.loginAtStartup()));
			writeEntry(writer, "sametime_default_savepassword", Boolean.toString(config.savePassword()));
			writeEntry(writer, "sametime_default_loginbytoken", Boolean.toString(config.loginByToken()));
		} catch (Throwable th) {
		}

		try {
			// The first feature id is tried, then the second; if neither is configured the entry
			// is written with a null value and no account details follow.
			String connectionsVersion = EclipseRuntime
					.getConfiguredFeatureVersion("com.ibm.lconn.client.activities.feature");
			if (connectionsVersion == null) {
				connectionsVersion = EclipseRuntime
						.getConfiguredFeatureVersion("com.ibm.openactivities.client.feature");
			}
			writeEntry(writer, "connections_version", connectionsVersion);

			if (connectionsVersion != null) {
				ConnectionsAccountAction connectionsAccountAction = new ConnectionsAccountAction();
				ActionRequest actionData = new ActionRequest();
				// The action runs with an empty request before its release number and account-name
				// getters are read.
				connectionsAccountAction.execute(actionData);

				// Releases below 852 read server and user from the accounts manager, trying the
				// base account name first and then the user account name; later releases take them
				// from the default accounts helper.
				if (connectionsAccountAction.getConnectionsRelease() < 852) {
					AccountsManager accountsManager = AccountsManagerFactory.getAccountsManager();
					Account defaultAccount = accountsManager.getAccountByName(
							connectionsAccountAction.getAccountBaseName());
					if (defaultAccount == null) {
						defaultAccount = accountsManager.getAccountByName(
								connectionsAccountAction.getUserAccountName());
					}

					writeEntry(writer, "connections_server", defaultAccount.getProperty("server"));
					writeEntry(writer, "connections_username", defaultAccount.getProperty("username"));
					writeEntry(writer, "connections_authtype", defaultAccount.getAuthType());
				} else {
					ConnectionsAccountAction.getConnectionsPreference();

					AccountsHelper helper = AccountsHelper.getDefault();

					writeEntry(writer, "connections_server", helper.getServerName());
					writeEntry(writer, "connections_username", helper.getUserName());
					writeEntry(writer, "connections_authtype", helper.getAuthType());
				}
			}
		} catch (Throwable th) {
		}

		EclipseRuntime.writeCloseTag(writer, getTagName(), true);
	}

	/**
	 * Writes one element followed by a newline. Any failure, checked or not, is rethrown unchanged
	 * through sneakyThrow, so callers need no throws clause.
	 */
	private static void writeEntry(Writer writer, String key, String value) {
		try {
			EclipseRuntime.writeElement(writer, key, value);
			writer.append('\n');
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at run time, so the original throwable leaves unwrapped; the
		// RuntimeException return type only lets callers write throw.
		throw (T) thrown;
	}

}
