/*
 * Handles a "changeSametimeMeetingServer" request by adding, changing or removing meeting server
 * entries held by a meetings manager, which is reached only through reflection. execute creates
 * the response and hands off to updateMeetingServers. updateMeetingServers parses the request
 * settings, checks the add conditions and compiles the regex groups. It then calls
 * applyServerConfig for each existing server config that matches the server, user and reverse
 * proxy patterns, or once with null when none matched. applyServerConfig appends a
 * meetingServerMatch fragment through finishResponse and returns 1 when something changed. When
 * the summed count is above zero, the server list is reloaded and a PreferenceUpdateJob is
 * scheduled with it.
 */
package com.drarono.marvelclient.actions;

import com.ibm.rtc.meetings.util.MeetingServerConfig;
import com.drarono.marvelclient.EclipseRuntime;
import com.drarono.marvelclient.parsers.RequestValueReader;
import com.drarono.marvelclient.sametime.ServerConfigWrapper;
import com.drarono.marvelclient.sametime.SametimeSettings;
import com.drarono.rpc.logging.MqLogger;
import com.drarono.rpc.mqrequest.ActionHandler;
import com.drarono.rpc.mqrequest.ActionRequest;
import com.drarono.rpc.mqrequest.XmlResponse;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class MeetingServerAction extends ActionHandler
{

	/**
	 * Only the "changeSametimeMeetingServer" action type is processed, compared without regard to
	 * case; any other type gets the bare response back. The success element carries the result of
	 * updateMeetingServers, and on false the error already set on the response is logged.
	 */
	@Override
	public final XmlResponse execute(final ActionRequest req)
	{
		XmlResponse resp;

		resp = new XmlResponse(req, this);

		if (req.getActionType().equalsIgnoreCase("changeSametimeMeetingServer"))
		{
			boolean ok;

			ok = this.updateMeetingServers(req, resp);
			resp.appendElement("success", Boolean.toString(ok));

			if (!ok)
			{
				MqLogger.getInternalLogger().log(Level.WARNING, resp.getErrorMessage());
			}
		}

		return(resp);
	}

	/**
	 * Each failure sets an error code and text on resp and returns false. True means the request
	 * was processed, even when nothing matched or changed. Any Throwable from the manager lookup,
	 * errors included, becomes error 4356.
	 */
	private boolean updateMeetingServers(final ActionRequest req, final XmlResponse resp)
	{
		Object meetingMgr;
		Map communities;

		// connect to the manager
		try
		{
			// The manager singleton is obtained by bundle and class name; a null result is
			// reported separately from an exception.
			meetingMgr = EclipseRuntime.invokeBundleStaticMethod("com.ibm.rtc.meetings.shelf",
				"com.ibm.rtc.meetings.servers.MeetingServersMgr", "getInstance", true);

			if (meetingMgr == null)
			{
				resp.setError(4356, "MCP048E0147: meeting manager is null");
				return(false);
			}

			communities = fetchServerCommunities(meetingMgr);
		}
		catch (Throwable ex)
		{
			resp.setError(4356, "MCP038E0160: Fatal error accessing meeting manager: "
				+ ex.getMessage());
			MqLogger.getInternalLogger().log(Level.WARNING, resp.getErrorMessage(), ex);
			return(false);
		}

		try
		{
			SametimeSettings stsettings;
			boolean success;

			stsettings = new SametimeSettings();
			// parse returns false on failure; getParseError may still be null, which leaves the
			// generic MCP048E0174 text.
			success = stsettings.parse(req.getActionElement());

			if (!success)
			{
				String errText;

				// some parse error
				errText = "MCP048E0174: Unknown error parsing meeting server action message";

				if (stsettings.getParseError() != null)
				{
					errText = "MCP048E0176: Error parsing meeting server action message: "
						+ stsettings.getParseError().getLocalizedMessage();
				}

				resp.setError(3, errText);
				return(false);
			}

			// we need the action
			if ((stsettings.getAction() == null) || (stsettings.getAction().length() == 0))
			{
				resp.setError(4099,
					"MCP048E0185: Action parameter 'action' is required");
				return(false);
			}

			// we have to find out of we're supposed to add a new meeting server
			// if so, we need the connection type, server name or reverse proxy URL
			// depending on the connection type, and the username
			// that is important to prevent us from adding entries which won't be associated
			// with a particular user in the traversal rules
			// we will use the same mechanism as the traversal rules with just one rule.
			if ((!stsettings.getAction().equalsIgnoreCase("add")) && (!stsettings.getAction().equalsIgnoreCase("change"))
				&& (!stsettings.getAction().equalsIgnoreCase("remove"))
				&& (!stsettings.getAction().equalsIgnoreCase("addchange")))
			{
				// Only add, change, remove and addchange are accepted, compared without regard to
				// case; anything else is error 4099.
				resp.setError(4099, "MCP048E0196: invalid action type: "
					+ stsettings.getAction());
				return(false);
			}
			else if (stsettings.getAction().equalsIgnoreCase("add")
				|| stsettings.getAction().equalsIgnoreCase("addchange"))
			{
				String connectionType;
				boolean condFailure;
				String servernameproxy;
				ArrayList regex;
				String fieldName;

				condFailure = false;

				// action is add, we have to check conditions
				connectionType = stsettings.getFieldValueOrEmpty("serverConnectionType");

				// Type "0" checks meetings.serverName against the server name patterns, and type
				// "1" checks reverseProxyBaseURL against the reverse proxy patterns. For example,
				// type "1" with an empty reverseProxyBaseURL fails with MCP048E0353.
				if (connectionType.equals("0"))
				{
					// normal
					regex = stsettings.getServerNamePatterns();
					fieldName = "meetings.serverName";
					servernameproxy = stsettings.getFieldValueOrEmpty(fieldName);
				}
				else if (connectionType.equals("1"))
				{
					// reverse proxy
					regex = stsettings.getReverseProxyPatterns();
					fieldName = "reverseProxyBaseURL";
					servernameproxy = stsettings.getFieldValueOrEmpty(fieldName);
				}
				else
				{
					// invalid connection type for add
					resp.setError(
						4099,
						"MCP048E0346: ADD Condition Failure: invalid connection type: "
							+ connectionType);
					condFailure = true;
					regex = null;
					fieldName = null;
					servernameproxy = null;
				}

				// The checks run in order: value present, at least one pattern given, value
				// matches a pattern, then the username matches the user name patterns. The first
				// failure sets the error and ends the add.
				if (!condFailure)
				{
					// server name (dependent on connection type) required for add
					if (servernameproxy.length() == 0)
					{
						resp.setError(4099,
							"MCP048E0353: ADD Condition Failure: " + fieldName
								+ " is required for ADD actions of type " + connectionType);
						condFailure = true;
					}
					else if (regex.size() == 0)
					{
						resp.setError(4099,
							"MCP048E0359: ADD Condition Failure: " + fieldName + " regex is required for ADD actions of type "
								+ connectionType);
						condFailure = true;
					}
					else if (!SametimeSettings.matchesAny(servernameproxy, regex, false))
					{
						String ptn;

						ptn = SametimeSettings.patternsText(regex);
						resp.setError(4099,
							"MCP048E0366: ADD Condition Failure: " + fieldName + " regex '" + ptn + "' does not match "
								+ servernameproxy);
						condFailure = true;
					}
					else
					{
						String username;

						username = stsettings.getFieldValueOrEmpty("meetings.username");

						if (!SametimeSettings.matchesAny(username, stsettings.getUserNamePatterns(), true))
						{
							String ptn;

							ptn = SametimeSettings.patternsText(stsettings.getUserNamePatterns());
							resp.setError(4099,
								"MCP048E0376: ADD Condition Failure: username regex '" + ptn
									+ "' does not match username '" + username);
							condFailure = true;
						}
					}
				}

				if (condFailure)
				{
					return(false);
				}
			}

			// check defaults
			if (stsettings.getServerNamePatterns().size() == 0)
			{
				// Defaults are added only after the add checks, so an add without server name
				// patterns still fails at MCP048E0359. Change and remove requests without patterns
				// get ".*" and so match any host and proxy.
				stsettings.addServerNamePattern(".*");
			}

			if (stsettings.getReverseProxyPatterns().size() == 0)
			{
				stsettings.addPattern("matchreverseproxy", ".*");
			}

			{
				String res;

				// Every pattern group, the ".*" defaults included, is checked for compile errors;
				// an empty result means the whole group compiled.
				res = SametimeSettings.errorMessages(stsettings.getServerNamePatterns());

				if (res.length() > 0)
				{
					// one of the regexes couldn't be compiled
					resp.setError(4099,
						"MCP048E0221: Error compiling servername regex: " + res);
					return(false);
				}

				res = SametimeSettings.errorMessages(stsettings.getReverseProxyPatterns());

				if (res.length() > 0)
				{
					// one of the regexes couldn't be compiled
					resp.setError(4099,
						"MCP048E0229: Error compiling reverse proxy regex: " + res);
					return(false);
				}

				res = SametimeSettings.errorMessages(stsettings.getUserNamePatterns());

				if (res.length() > 0)
				{
					// one of the regexes couldn't be compiled
					resp.setError(4099,
						"MCP048E0237: Error compiling username regex: " + res);
					return(false);
				}

				res = SametimeSettings.errorMessages(stsettings.getExcludeServerNamePatterns());

				if (res.length() > 0)
				{
					// one of the regexes couldn't be compiled
					resp.setError(4099,
						"MCP048E0245: Error compiling server exclude regex: " + res);
					return(false);
				}

				res = SametimeSettings.errorMessages(stsettings.getExcludeUserNamePatterns());

				if (res.length() > 0)
				{
					// one of the regexes couldn't be compiled
					resp.setError(4099,
						"MCP048E0253: Error compiling user exclude regex: " + res);
					return(false);
				}

				res = SametimeSettings.errorMessages(stsettings.getExcludeReverseProxyPatterns());

				if (res.length() > 0)
				{
					// one of the regexes couldn't be compiled
					resp.setError(4099,
						"MCP048E0261: Error compiling reverse proxy exclude regex: " + res);
					return(false);
				}
			}

			int matchesFound;
			int changesMade;

			// we have an action
			matchesFound = 0;
			changesMade = 0;

			// With a null or empty community map the loop is skipped, matchesFound stays 0, and
			// the null path below is taken.
			if ((communities != null) && (communities.size() > 0))
			{
				MeetingServerConfig[] arr;

				// convert collection to array
				// (to avoid ConcurrentModificationException while removing a meeting server)
				arr = new MeetingServerConfig[communities.size()];
				// The values are copied into an array first, so removals made by applyServerConfig
				// do not disturb the iteration.
				arr = (MeetingServerConfig[]) communities.values().toArray(arr);

				// build all the matched server/user/proxies
				for (MeetingServerConfig msci : arr)
				{
					ServerConfigWrapper mscw;

					if (msci == null)
					{
						continue;
					}

					mscw = new ServerConfigWrapper(msci);

					// check server regex
					boolean matchServer;
					boolean matchUser;
					boolean matchProxy;

					// A server counts as a match only when its host, user name and reverse proxy
					// URL each match a pattern of their own group.
					matchServer = SametimeSettings.matchesAny(mscw.getHostName(), stsettings.getServerNamePatterns(), true);
					matchUser = SametimeSettings.matchesAny(mscw.getUserName(), stsettings.getUserNamePatterns(), true);
					matchProxy = SametimeSettings.matchesAny(mscw.getReverseProxyBaseUrl(),
						stsettings.getReverseProxyPatterns(), true);

					if (matchServer && matchUser && matchProxy)
					{
						// found a match
						matchesFound++;
						// For action "add", each match returns 0 without touching the server. For
						// example, an add whose patterns match one existing server ends with
						// matchesFound 1, changesMade 0, and no new server.
						changesMade += applyServerConfig(msci, meetingMgr, stsettings, resp);
					}
				}
			}

			if (matchesFound == 0)
			{
				// applyServerConfig with null creates a server for add and addchange, and returns
				// 0 for change and remove.
				changesMade += applyServerConfig(null, meetingMgr, stsettings, resp);
			}

			if (changesMade > 0)
			{
				Job j;
				
				
				try
				{
					// reload all servers
					communities = fetchServerCommunities(meetingMgr);
					
					// The list is fetched again so the job gets the configs as they are after the
					// changes. The job starts after 2400 ms, and a failure here is only logged
					// because the changes are already applied.
					if(communities != null && communities.size() != 0)
					{
						MeetingServerConfig[] coms;
						
						coms = (MeetingServerConfig[]) communities.values().toArray(new MeetingServerConfig[communities.size()]);
						
						// invoke the update job
						j = new PreferenceUpdateJob(this, "update meeting preferences", coms);
						j.schedule(2400L);
					}
				}
				catch (Exception mex)
				{
					// failure of incredible minor importance
					MqLogger.getInternalLogger()
						.log(Level.WARNING, "MCP048E0308: Error refreshing preference pages", mex);
				}
			}
			// These counts follow any meetingServerMatch fragments already appended by
			// applyServerConfig.
			resp.appendElement("matchesFound", Integer.toString(matchesFound));
			resp.appendElement("changesMade", Integer.toString(changesMade));

			return(true);
		}
		catch (Exception ex)
		{
			Throwable cause;

			// The cause is preferred, such as the target of an InvocationTargetException from a
			// reflective call, so the manager's own message is reported.
			cause = ((ex.getCause() == null) ? ex : ex.getCause());

			resp.setError(4096, "MCP048E0311: Error updating Meeting Servers: "
				+ cause.getMessage());

			MqLogger.getInternalLogger().log(Level.WARNING, resp.getErrorMessage(), ex);
		}

		return(false);
	}

	/**
	 * Closes the meetingServerMatch fragment opened in applyServerConfig, adds an error element
	 * when one is given, and appends the whole fragment to resp. It always returns 0, so error
	 * paths can return its result directly as "no change".
	 */
	private static int finishResponse(final StringBuffer text, final XmlResponse resp, final String error)
	{
		if (error != null)
		{
			text.append(resp.buildElement("error", null, error));
		}

		text.append("</meetingServerMatch>");
		resp.appendText(text.toString());
		return(0);
	}

	/**
	 * msc is null when no existing server matched. Returns 0 or 1 for the changesMade sum. Early
	 * returns such as the plain-add skip, a non-add with no server, a kept managed server, an
	 * excluded server or a no-change outcome append no fragment to resp.
	 */
	private int applyServerConfig(MeetingServerConfig msc, final Object meetingMgr,
		final SametimeSettings stsettings, final XmlResponse resp)
	{
		StringBuffer text;
		int res;
		boolean isnew;
		IPreferenceStore instancePreferenceStore;

		if (resp == null)
		{
			return(0);
		}

		// an existing server is never touched by a plain add
		if ((msc != null) && stsettings.getAction().equalsIgnoreCase("add"))
		{
			return(0);
		}

		res = 0;

		text = new StringBuffer();
		text.append("<meetingServerMatch>");

		// This instance-scope store of the meetings bundle is passed to the manager's add and edit
		// calls and holds LastActiveServer.
		instancePreferenceStore = new ScopedPreferenceStore(new InstanceScope(), "com.ibm.rtc.meetings.shelf");

		try
		{
			String servername;
			String proxy;
			String desc;
			boolean success;

			isnew = false;

			servername = stsettings.getFieldValueOrEmpty("meetings.serverName");
			proxy = stsettings.getFieldValueOrEmpty("reverseProxyBaseURL");
			// desc appears only in log and error text. For an existing server it is rebuilt from
			// the config's own host and proxy further down.
			desc = servername + " [" + proxy + "]";

			// create a new meeting server config
			if (msc == null)
			{
				LinkedHashMap props;
				Method addmthd;

				isnew = true;
				// Creation counts as a change even when no property differs later on.
				res = 1;

				if (!stsettings.getAction().equalsIgnoreCase("add")
					&& !stsettings.getAction().equalsIgnoreCase("addchange"))
				{
					return(0);
				}

				// create a new server
				text.append(resp.buildElement("isNew", null, "true"));

				// set the connection type to normal
				try
				{
					// create the properties for the new server
					props = new LinkedHashMap();
					props.put("meetings.serverName", servername);
					props.put("meetings.serverPort", "80");
					props.put("serverConnectionType", "0");
					props.put("meetings.useSSLforLogin", "false");
					props.put("meetings.http", "true");
					props.put("useCommunityServer", "true");
					props.put("communityServerName", servername);
					props.put("useCustomCredentials", "false");
					props.put("meetings.username", "");
					props.put("useHttpProxy", "false");
					props.put("proxyHost", "");
					props.put("proxyPort", "");
					props.put("proxyUserName", "");
					props.put("reverseProxyBaseURL", proxy);
					props.put("reverseProxyUserName", "");
					props.put("meetings.password", "");
					props.put("broadcastToolsPasswordProxy", "");
					props.put("broadcastToolsPasswordReverse", "");

					try
					{
						// first try addServerCommunity, if that fails, try addMeetingServer
						addmthd = meetingMgr.getClass().getMethod("addServerCommunity",
							new Class[] { Map.class, IPreferenceStore.class });
					}
					catch (NoSuchMethodException ex)
					{
						addmthd = meetingMgr.getClass().getMethod("addMeetingServer",
							new Class[] { Map.class, IPreferenceStore.class });
					}

					// the manager returns the new server config
					msc = (MeetingServerConfig) addmthd.invoke(meetingMgr, new Object[] { props, instancePreferenceStore });
					MqLogger
						.getInternalLogger()
						.log(Level.FINEST, "MCP048M0482: created meeting server config for " + desc);
				}
				catch (Exception ex)
				{
					resp.setError(4443,
						"MCP048E0485: Could not create new meeting server " + ex.getLocalizedMessage());
					MqLogger.getInternalLogger().log(Level.WARNING, resp.getErrorMessage(), ex);
					return(finishResponse(text, resp,
						"MCP038E0486: " + ex.getLocalizedMessage()));
				}
			}

			// msc is null here only when the manager's add call returned null.
			if (msc == null)
			{
				resp.setError(4443,
					"MCP048E0493: Could not create new meeting server");
				return(finishResponse(text, resp, "MCP048E0494: Meeting server is null"));
			}
			else
			{
				String id;
				ServerConfigWrapper mscw;

				// we need a servername and id regardless
				mscw = new ServerConfigWrapper(msc);
				id = mscw.getServerId();

				// For an existing server, the reported host and proxy come from its config, not
				// from the request.
				if (isnew == false)
				{
					servername = mscw.getHostName();
					proxy = mscw.getReverseProxyBaseUrl();
					desc = servername + " [" + proxy + "]";
				}

				if (stsettings.getAction().equalsIgnoreCase("remove"))
				{
					text.append(resp.buildElement("id", null, id));
					// remove the server config if we were asked to remove it
					text.append(resp.buildElement("hostname", null, servername));
					text.append(resp.buildElement("proxy", null, proxy));

					try
					{
						String dserv;
						String duser;
						String dproxy;
						boolean ismanaged;

						// better fetch whatever we need before deleting the server settings
						dserv = mscw.getHostName();
						duser = mscw.getUserName();
						dproxy = mscw.getReverseProxyBaseUrl();

						// A server counts as managed when the registry holds it; with managed
						// servers excluded, registered servers are never removed.
						ismanaged = EclipseRuntime.getInstance().getServerConfigRegistry().isRegistered(msc);

						if (stsettings.isManagedExcluded() && ismanaged)
						{
							// cannot remove if we shall exclude managed servers
							MqLogger
								.getInternalLogger()
								.log(
									Level.FINE,
									"MCP048M0661: meeting server " + id + " '" + dserv + "' [" + dproxy
										+ "] not removed because it is managed.");
							return(0);
						}

						boolean exclServer;
						boolean exclUser;
						boolean exclProxy;

						// compare the exclude patterns against server name, user name and proxy
						exclServer = SametimeSettings.matchesAny(dserv, stsettings.getExcludeServerNamePatterns(), true);
						exclUser = SametimeSettings.matchesAny(duser, stsettings.getExcludeUserNamePatterns(), true);
						exclProxy = SametimeSettings.matchesAny(dproxy, stsettings.getExcludeReverseProxyPatterns(), true);

						// Deletion is skipped only when at least one exclude group is non-empty
						// and all three exclude checks match.
						if (((stsettings.getExcludeServerNamePatterns().size() == 0)
							&& (stsettings.getExcludeUserNamePatterns().size() == 0)
							&& (stsettings.getExcludeReverseProxyPatterns().size() == 0))
							|| !exclServer || !exclUser || !exclProxy)
						{
							// no exclude patterns given, or not all of them match: delete
							success = true;
						}
						else
						{
							MqLogger
								.getInternalLogger()
								.log(
									Level.FINE,
									"MCP048M0681: meeting server " + id + " '" + dserv + "' [" + dproxy
										+ "] not removed because of servername/proxy/username match.");
							success = false;
						}

						if (success)
						{
							Method remmthd;

							remmthd = meetingMgr.getClass().getMethod("removeServerCommunity",
								new Class[] { String.class });
							remmthd.invoke(meetingMgr, new Object[] { id });
							text.append(resp.buildElement("deleteSuccessful", null, "true"));
							MqLogger.getInternalLogger().log(Level.FINEST,
								"MCP048M0525: Deleted meeting server " + id + " for " + desc);
							// The fragment is recorded before unregistering. An unregister failure
							// is ignored and the deletion still counts as 1.
							finishResponse(text, resp, null);

							try
							{
								EclipseRuntime.getInstance().getServerConfigRegistry().unregister(msc);
							}
							catch (Exception ex2)
							{
								// ignored
							}

							return(1);
						}
						else
						{
							return(0);
						}
					}
					catch (Exception ex)
					{
						text.append(resp.buildElement("deleteSuccessful", null, "false"));
						resp.setError(4444,
							"MCP048E0536: Could not delete meeting server " + id + " for " + desc + ": "
								+ ex.getLocalizedMessage());
						MqLogger.getInternalLogger().log(Level.WARNING, resp.getErrorMessage(), ex);
						return(finishResponse(text, resp,
							"MCP048E0540: Could not delete meeting server"));
					}
				}
				else
				{
					Map connprops;

					// mark the config as managed if requested
					if (stsettings.isSetManaged())
					{
						// A registration failure is logged but does not stop the property update.
						try
						{
							EclipseRuntime.getInstance().getServerConfigRegistry().register(msc);
						}
						catch (Exception ex)
						{
							ServerConfigWrapper serverInfo;

							serverInfo = new ServerConfigWrapper(msc);
							MqLogger
								.getInternalLogger()
								.log(Level.WARNING,
									"MCP048E0697: Error adding managed meeting server " + serverInfo.getServerId(), ex);
						}
					}

					connprops = mscw.getConnectionProperties();

					if (connprops == null)
					{
						resp.setError(4096,
							"MCP048E0558: Meeting server params are invalid");
						MqLogger.getInternalLogger().log(Level.WARNING, resp.getErrorMessage());
						return(finishResponse(text, resp,
							"MCP048E0560: Could not access meeting server params"));
					}

					// set all known keys
					for (String curkey : (Set<String>) connprops.keySet())
					{
						if (stsettings.isStringChanged(curkey, isnew, (String) connprops.get(curkey)))
						{
							res = 1;
							connprops.put(curkey, stsettings.getFieldValueOrEmpty(curkey));
						}
					}

					if (res != 0)
					{
						try
						{
							Method edtmethod;

							// The wrapper's properties are edited first, then the manager persists
							// them by id into the instance store.
							mscw.editProperties(connprops);
							edtmethod = meetingMgr.getClass().getMethod("editServerCommunity",
								new Class[] { Map.class, String.class, IPreferenceStore.class, MeetingServerConfig.class });
							edtmethod.invoke(meetingMgr, new Object[] { connprops, id, instancePreferenceStore, msc });
							MqLogger.getInternalLogger().log(Level.FINEST,
								"MCP048M0599: updated meeting server config for " + desc);
						}
						catch (Exception ex)
						{
							resp.setError(4445,
								"MCP048E0601: Error updating meeting server config for " + desc + ": "
									+ ex.getLocalizedMessage());
							MqLogger.getInternalLogger().log(Level.WARNING, resp.getErrorMessage(), ex);
							// The same message goes into the resp error and the fragment's error
							// element.
							return(finishResponse(text, resp, resp.getErrorMessage()));
						}
					}
					else
					{
						// mark the entry as unchanged
						text.append(resp.buildElement("nochange", null, ""));
						// report the no change for debugging reasons
						MqLogger
							.getInternalLogger()
							.log(
								Level.FINEST,
								"MCP048M0607: No configuration changes found for "
									+ desc
									+ " (check onlyifnew setting if this is unexpected)");
					}
				}

				int activeServerChanged;

				// set as active server, if requested
				activeServerChanged = 0;

				// setAsDefault is read only when the field is enabled for this new or existing
				// case; a missing or unreadable value counts as false.
				if (stsettings.isFieldEnabled("setAsDefault", isnew))
				{
					boolean setdef;

					setdef = RequestValueReader.parseBoolean(stsettings.getFieldValue("setAsDefault"), false);

					if (setdef)
					{
						try
						{
							// LastActiveServer is written only when it differs, so activeServerChanged is 1 only
							// on a real switch of the active server.
							if (!mscw.getServerId().equals(instancePreferenceStore.getString("LastActiveServer")))
							{
								instancePreferenceStore.putValue("LastActiveServer", mscw.getServerId());
								activeServerChanged = 1;
							}
						}
						catch (Exception ex)
						{
							// doesn't work
							MqLogger.getInternalLogger().log(Level.WARNING,
								"MCP048E0624: Error setting active server", ex);
						}
					}
				}
				
				// nothing changed, nothing to report
				if (res == 0 && activeServerChanged == 0)
				{
					// Returning here appends no fragment, so unchanged servers leave only their
					// count in the response.
					return(0);
				}

				// something seems to have happened
				
				String xmlstr;
				if(msc == null)
				{
					xmlstr = null;
				}
				else
				{
					ServerConfigWrapper confw;
					XmlResponse xresp;
					StringBuffer sbuf;
					
					confw = new ServerConfigWrapper(msc);
					xresp = new XmlResponse();
					sbuf = new StringBuffer();
					
					// The final state of the config is appended as a meetingServerConfig element,
					// with the proxy written as name:port.
					sbuf.append("<meetingServerConfig>");
					// ID
					sbuf.append(xresp.buildElement("id", null, confw.getServerId()));
					// servername
					sbuf.append(xresp.buildElement("host", null, confw.getHostName()));
					// communityserver name
					sbuf.append(xresp.buildElement("communityServer", null, confw.getCommunityServerName()));
					// username
					sbuf.append(xresp.buildElement("userName", null, confw.getUserName()));
					// proxy
					xmlstr = confw.getProxyServerName() + ":" + confw.getProxyServerPort();
					sbuf.append(xresp.buildElement("proxy", null, xmlstr));
					// reverse proxy
					xmlstr = confw.getReverseProxyBaseUrl();
					sbuf.append(xresp.buildElement("reverseProxy", null, xmlstr));
					// connection type
					xmlstr = Integer.toString(confw.getConnectionType());
					sbuf.append(xresp.buildElement("connectionType", null, xmlstr));
					
					sbuf.append("</meetingServerConfig>");
					xmlstr = sbuf.toString();
				}
				
				text.append(xmlstr);

				finishResponse(text, resp, null);
				// res becomes 1 even when only the active server changed, so this counts toward
				// changesMade and triggers the preference refresh.
				res = 1;
			}
		}
		catch (Exception ex)
		{
			resp.setError(4096,
				"MCP048E0638: Error updating or creating meeting server: " + ex.getMessage());
			MqLogger.getInternalLogger().log(Level.WARNING, resp.getErrorMessage(), ex);
			return(finishResponse(text, resp,
				"MCP048E0641: Unknown error: " + ex.getLocalizedMessage()));
		}

		return(res);
	}

	/**
	 * Calls getAllServerCommunities on the manager by reflection; its map values are treated as
	 * MeetingServerConfig by the callers. Reflection exceptions propagate to the callers' catch
	 * blocks.
	 */
	private static Map fetchServerCommunities(final Object meetingMgr)
		throws IllegalAccessException, NoSuchMethodException, InvocationTargetException
	{
		Method mthd;

		mthd = meetingMgr.getClass().getMethod("getAllServerCommunities", new Class[0]);
		return((Map) mthd.invoke(meetingMgr, new Object[0]));
	}
}
