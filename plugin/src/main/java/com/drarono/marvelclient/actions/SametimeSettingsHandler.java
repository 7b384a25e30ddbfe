/*
 * Applies Sametime client settings carried in an action request: status messages per community,
 * auto-status rules (idle, lock, meeting and calendar) and alert notification settings. execute
 * first touches the community service through SametimeCommunityAction, then picks one of three
 * static handlers by the request's action type. Each handler loads the current settings object,
 * overlays request values through a RequestValueReader that counts tracked values, and saves only
 * when that count is not zero. Failures are reported through response.setError with a numeric code
 * and usually logged at WARNING, and the handler's boolean becomes the "success" element of the
 * response.
 */
package com.drarono.marvelclient.actions;

import com.ibm.collaboration.realtime.alertmanager.AlertManagerPlugin;
import com.ibm.collaboration.realtime.calendar.CalendarPlugin;
import com.ibm.collaboration.realtime.community.internal.CommunityImpl;
import com.ibm.collaboration.realtime.im.community.Community;
import com.ibm.collaboration.realtime.im.community.CommunityService;
import com.ibm.collaboration.realtime.im.community.CommunityServiceInternal;
import com.ibm.collaboration.realtime.im.community.config.CommunityConfig;
import com.ibm.collaboration.realtime.privacy.AutoStatusPrefs;
import com.ibm.collaboration.realtime.privacy.AutoStatusStorageMgr;
import com.ibm.collaboration.realtime.servicehub.ServiceHub;
import com.ibm.rcp.realtime.alerts.AlertSettingsData;
import com.drarono.marvelclient.parsers.RequestValueReader;
import com.drarono.rpc.logging.MqLogger;
import com.drarono.rpc.mqrequest.ActionHandler;
import com.drarono.rpc.mqrequest.ActionRequest;
import com.drarono.rpc.mqrequest.XmlResponse;

import java.util.List;
import java.util.logging.Level;

import org.eclipse.jface.preference.IPreferenceStore;

public class SametimeSettingsHandler extends ActionHandler {

	/**
	 * The three checks are separate ifs, not else-ifs, but the names differ, so at most one
	 * matches; an unmatched action type returns the response with neither a success element nor an
	 * error.
	 */
	@Override
	public final XmlResponse execute(ActionRequest request) {
		XmlResponse response = new XmlResponse(request, this);
		
		// The created object is not kept; it is made before the static SametimeCommunityAction
		// call, and the two handlers that use the community service repeat this first.
		new SametimeCommunityAction();
		try {
			//this essentially inits the community service
			SametimeCommunityAction.getDefaultCommunity();
		} catch (Throwable t) {
			// If the community service cannot be reached, error 4356 carries the throwable's
			// message, and no handler runs.
			response.setError(
					4356,
					"MCP047E0114: Fatal error accessing Sametime: "
							+ t.getMessage());
			MqLogger.getInternalLogger().log(Level.WARNING,
					response.getErrorMessage(), t);
			return response;
		}
		
		if (request.getActionType().equalsIgnoreCase("setSametimeStatusMessages")) {
			boolean success = handleSametimeMessages(request, response);
			response.appendElement("success", Boolean.toString(success));
		}
		if (request.getActionType().equalsIgnoreCase("setSametimeAutoStatusChanges")) {
			boolean success = handleAutoStatus(request, response);
			response.appendElement("success", Boolean.toString(success));			
		}
		if (request.getActionType().equalsIgnoreCase("setSametimeNotifications")) {
			boolean success = handleNotifications(request, response);
			response.appendElement("success", Boolean.toString(success));			
		}
		return response;
	}

	/**
	 * Returns true when nothing was tracked or the save succeeded, and false on any rejected input
	 * or failure, with the error set on the response. A "remove" does not end the method: after
	 * removing, it goes on to load, update and possibly save settings for the same key.
	 */
	private static boolean handleNotifications(ActionRequest request, XmlResponse response) {
		
		AlertSettingsData asd = null;
		
		try {
			// The action defaults to "change" and is lowercased, so "Remove" is accepted as
			// "remove".
			String action = RequestValueReader.getString(request, "action", "change").toLowerCase();
			if (!action.equals("change") && !action.equals("remove")) {
				response.setError(4099, "MCP047E0156: Unknown notification action type: " + action);
				return false;
			}
			
			// The event defaults to an empty string, which matches no branch below, so a request
			// without an event fails with 4099.
			String stEvent = RequestValueReader.getString(request, "event", "").toLowerCase();
			//default uses a null key
			String key = null;
			// Each event name maps to an alert settings key; "default" deliberately maps to a null
			// key, and that null is later passed to getAlertSettings.
			if (stEvent.equals("telephony")) key = "/app/telephony/alert";
			else if (stEvent.equals("meetinginvite")) key = "/app/meetinginvitealert";
			else if (stEvent.equals("chatroom")) key = "AlertChatRoomKey";
			else if (stEvent.equals("announcement")) key = "/app/announcement";
			else if (stEvent.equals("classicmeetinginvite")) key = "/app/meetings/invite";
			else if (stEvent.equals("calendar")) key = "/app/calendar";
			else if (stEvent.equals("alertme")) key = "/app/alertmewhen";
			else if (stEvent.equals("location")) key = "/app/location/alertuser";
			else if (stEvent.equals("default")) key = null;
			else {
				response.setError(4099, "MCP047E0186: Unknown notification event key: " + stEvent);
				return false;				
			}
			
			if (action.equals("remove")) {
				try {
					// The null-key check prevents removing the default settings and sits inside
					// this try so it uses the same error code, 4442.
					if (key == null) {
						response.setError(4442, "MCP047E0196: Cannot remove default notification settings");
						return false;						
					}
					AlertManagerPlugin.getDefault().removeAlertSettings(key);
				} catch (Exception e) {
					response.setError(4442,
							"MCP047E0202: Error removing notification settings for " + stEvent + ": " + e.getMessage());
					MqLogger.getInternalLogger().log(Level.WARNING,
							response.getErrorMessage(), e);
					return false;					
				}
			}
			
			try {
				// A null result is treated as an error instead of falling through to the setters
				// below.
				asd = AlertManagerPlugin.getDefault().getAlertSettings(key);
				if (asd == null) {
					response.setError(4441,
						"MCP047E0218: Unknown error getting notification settings: data is null");
					return false;
				}
			} catch (Exception e) {
				response.setError(4441,
					"MCP047E0223: Error getting notifications: " + e.getMessage());
				MqLogger.getInternalLogger().log(Level.WARNING,
						response.getErrorMessage(), e);
				return false;				
			}
			
			// Each track call below gets the current value as its fallback, so fields missing from
			// the request keep their stored value.
			RequestValueReader rvr = new RequestValueReader();
			
			//read the updated values
			asd.setAlertWindowType(rvr.trackString(request, "windowType", asd.getAlertWindowType()));
			asd.setBringToFront(rvr.trackBoolean(request, "bringToFront", asd.getBringToFront()));
			asd.setFlashWindow(rvr.trackBoolean(request, "flashWindow", asd.getFlashWindow()));
			asd.setCloseAlerts(rvr.trackBoolean(request, "closeAlerts", asd.getCloseAlerts()));
			asd.setAlertDuration(rvr.trackBoolean(request, "alertDuration", asd.getAlertDuration()));
			asd.setAlertTransitionEffect(rvr.trackString(request, "effect", asd.getAlertTransitionEffect()));

			// A zero count means no field was tracked, so the method reports success without
			// calling saveAlertSettings.
			if (rvr.getCount() == 0) {
				return true;
			} else {
				//finally save the settings
				MqLogger.getInternalLogger().log(
						java.util.logging.Level.FINE,
						"MCP047E0243: Notifications for " + stEvent + " changed: " + rvr.getSummary());			
				AlertManagerPlugin.getDefault().saveAlertSettings(asd);
			}
		} catch (Exception e) {
			response.setError(4442,
					"MCP047E0248: Error setting notifications: " + e.getMessage());
			MqLogger.getInternalLogger().log(Level.WARNING,
					response.getErrorMessage(), e);
			return false;
			
		}
		return true;		
	}
	
	/**
	 * Follows the same load, overlay and save pattern for AutoStatusPrefs, then also applies
	 * optional calendar settings to the calendar plugin's preference store. A calendar failure is
	 * logged only and does not block saving the auto-status settings.
	 */
	private static boolean handleAutoStatus(ActionRequest request, XmlResponse response) {
		
		AutoStatusPrefs asp = null;
		
		try {
			//again to access the community service
			new SametimeCommunityAction();
			try {
				asp = AutoStatusStorageMgr.getInstance().getAutoStatusPrefs();
				if (asp == null) {
					response.setError(4439,
						"MCP047E0269: Unknown error getting Sametime autostatus: status returned null");
					return false;
				}
			} catch (Exception e) {
				response.setError(4439,
					"MCP047E0274: Error getting Sametime autostatus: " + e.getMessage());
				MqLogger.getInternalLogger().log(Level.WARNING,
						response.getErrorMessage(), e);
				return false;				
			}
			
			RequestValueReader rvr = new RequestValueReader();
			
			//update the settings object
			
			asp.setAvToAway(rvr.trackBoolean(request, "idleEnabled", asp.getAvToAway()));
			asp.setMinutes(rvr.trackInt(request, "idleMinutes", asp.getMinutes()));
			// These three flags use SametimeCommunityAction's reflective getter and setter
			// helpers, passing the property name and true, instead of calling AutoStatusPrefs
			// methods directly.
			SametimeCommunityAction.invokeBooleanSetter(asp, "setLogoutWhenIdle", rvr.trackBoolean(request, "idleAutoLogout",
					SametimeCommunityAction.invokeBooleanGetter(asp, "logoutWhenIdle", true)));
			asp.setStatusWhenIdle(rvr.trackInt(request, "idleAutoStatusType", asp.getStatusWhenIdle()));
			asp.setSelectedIdleMsg(rvr.trackString(request, "idleAutoStatusMsg", asp.getSelectedIdleMsg()));
			asp.setAwayToAv(rvr.trackBoolean(request, "idlePrevStatusWhenResumed", asp.getAwayToAv()));
			asp.setAwayWhenLocked(rvr.trackBoolean(request, "lockEnabled", asp.getAwayWhenLocked()));
			SametimeCommunityAction.invokeBooleanSetter(asp, "setLogoutWhenLocked", rvr.trackBoolean(request, "lockAutoLogout",
					SametimeCommunityAction.invokeBooleanGetter(asp, "logoutWhenLocked", true)));
			asp.setStatusWhenLocked(rvr.trackInt(request, "lockAutoStatusType", asp.getStatusWhenLocked()));
			asp.setSelectedLockedMsg(rvr.trackString(request, "lockAutoStatusMsg", asp.getSelectedLockedMsg()));
			asp.setBackWhenUnlocked(rvr.trackBoolean(request, "lockPrevStatusWhenResumed", asp.getBackWhenUnlocked()));			
			SametimeCommunityAction.invokeBooleanSetter(asp, "setNotesLock", rvr.trackBoolean(request, "notesLockEnabled",
					SametimeCommunityAction.invokeBooleanGetter(asp, "isNotesLock", true)));
			
			// getWhen is read as 0 for off, 1 for a plain meeting change and 2 for a change when
			// screen sharing. Example: with a stored 0 and a request of only mtgEnabled=true,
			// useScrShare defaults to true (0 != 1), so 2 is stored. With a stored 1 and the same
			// request, useScrShare defaults to false and 1 is kept.
			int currMtgChange = asp.getWhen();
			boolean useScrShare = rvr.trackBoolean(request, "mtgChangeWhenScreenSharing", currMtgChange != 1);
			int mtgChange = 0;
			boolean change = rvr.trackBoolean(request, "mtgEnabled", currMtgChange > 0);
			if (change) {
				if (useScrShare) 
					mtgChange = 2;
				else 
					mtgChange = 1;
			}
			// setWhen is always called, even when neither meeting key was in the request.
			asp.setWhen(mtgChange);
			
			// Only one prompt pair stays active: screen-sharing mode clears the plain prompt and
			// auto-change flags, and the else branch clears the sharing pair. In both cases
			// auto-change is the opposite of prompt, and the same request key, mtgPromptForStatus,
			// drives both.
			if (useScrShare) {
				asp.setPrompt(false);
				asp.setAutoChange(false);
				asp.setSharingPrompt(rvr.trackBoolean(request, "mtgPromptForStatus", asp.getSharingPrompt()));
				asp.setSharingAutoChange(!asp.getSharingPrompt());
			} else {
				asp.setPrompt(rvr.trackBoolean(request, "mtgPromptForStatus", asp.getPrompt()));
				asp.setAutoChange(!asp.getPrompt());
				asp.setSharingPrompt(false);
				asp.setSharingAutoChange(false);
			}
			asp.setSelectedMeetingMsg(rvr.trackString(request, "mtgAutoStatusMsg", asp.getSelectedMeetingMsg()));
			
			//now handle the calendar status
			try
			{
				// Reading raw strings with a null default shows which calendar keys were actually
				// supplied, so only those preferences are overwritten.
				String calMtgEnabled = RequestValueReader.getString(request, "calMtgEnabled", null);
				String calMtgPromptForStatus = RequestValueReader.getString(request, "calMtgPromptForStatus", null);
				String calMtgAutoStatusMsg = RequestValueReader.getString(request, "calMtgAutoStatusMsg", null);
				String calMtgPrevStatus = RequestValueReader.getString(request, "calMtgPrevStatus", null);
				String calMtgCheckNotes = RequestValueReader.getString(request, "calMtgCheckNotes", null);
				String calMtgCheckOutlook = RequestValueReader.getString(request, "calMtgCheckOutlook", null);
				String calMtgRefreshInterval = RequestValueReader.getString(request, "calMtgRefreshInterval", null);
				boolean anyCalSettingsAreSet = calMtgEnabled != null || calMtgPromptForStatus != null || calMtgAutoStatusMsg != null 
				|| calMtgPrevStatus != null || calMtgCheckNotes != null || calMtgCheckOutlook != null || calMtgRefreshInterval != null;
				if (anyCalSettingsAreSet)	{
					CalendarPlugin calPlugin = CalendarPlugin.getDefault();
					IPreferenceStore ps = calPlugin.getPreferenceStore();
					// The snapshot lets the calendar config be saved and restarted only when
					// calendar keys added to the tracked count.
					int countBefore = rvr.getCount();
					
					//now begin reading individual settings, overwriting them if a value is given
					if (calMtgEnabled != null) ps.setValue("enabled", rvr.trackString(request, "calMtgEnabled", ps.getString("enabled")));
					if (calMtgPromptForStatus != null) {
						// When no prompt value can be read, prompting defaults to true only if no
						// auto-status message was supplied.
						boolean prompt = RequestValueReader.getBoolean(request, "calMtgPromptForStatus", calMtgAutoStatusMsg == null);
						ps.setValue("promptMe", rvr.trackFlag("calMtgPromptForStatus", prompt, ps.getBoolean("promptMe")));
						ps.setValue("autoChange", rvr.trackFlag("calMtgAutoChangeStatus", !prompt, ps.getBoolean("autoChange")));
					}
					if (calMtgAutoStatusMsg != null) {
						ps.setValue("statusMsg", rvr.trackString(request, "calMtgAutoStatusMsg", ps.getString("statusMsg")));
						//add the message to the current meeting messages list if missing
						List<String> msgs = asp.getMeetingMsgs();
						if (!msgs.contains(calMtgAutoStatusMsg)) {
							msgs.add(calMtgAutoStatusMsg);
							asp.setMeetingMsgs(msgs);
						}
					}
					if (calMtgPrevStatus != null) ps.setValue("setback", rvr.trackString(request, "calMtgPrevStatus", ps.getString("setback")));	
					if (calMtgCheckNotes != null) ps.setValue("notes_enabled", rvr.trackString(request, "calMtgCheckNotes", ps.getString("notes_enabled")));
					if (calMtgCheckOutlook != null) ps.setValue("outlook_enabled", rvr.trackString(request, "calMtgCheckOutlook", ps.getString("outlook_enabled")));
					if (calMtgRefreshInterval != null) {
						// getInt falls back to 0, so a 0 with raw text other than "0" means the
						// text was not a number. Example: "abc" logs E0310, "0" or "90" logs
						// E0312, and "15" is stored. None of these cases sets an error on the
						// response.
						int num = RequestValueReader.getInt(request, "calMtgRefreshInterval", 0);
						if ((num == 0) && !calMtgRefreshInterval.equals("0")) {
		                    MqLogger.getInternalLogger().log(Level.WARNING, "MCP047E0310: Calendar interval is not a number");
						} else {
							if (num > 0 && num <= 60)
								ps.setValue("interval", rvr.trackInt(request, "calMtgRefreshInterval", ps.getInt("interval")));
							else
			                    MqLogger.getInternalLogger().log(Level.WARNING, "MCP047E0312: Calendar interval must be between 1 and 60, given value was " + num);
						}
					}
					
					// After saving, polling starts or its tasks are deleted to match the stored
					// "enabled" value; an IllegalStateException from either call is ignored.
					if (countBefore != rvr.getCount()) {
						calPlugin.saveConfig();
						try {
							if (ps.getBoolean("enabled"))
								calPlugin.startPoll();
							else
								calPlugin.deleteTasks();
						} catch (IllegalStateException e) {
							//ignored
						}							
					}
				}
			} catch (Throwable t) {
                MqLogger.getInternalLogger().log(Level.WARNING, "MCP047E0320: Could not change calendar status settings", t);
            }
			
			// The count also includes tracked calendar keys, so a request with only calendar
			// values still calls saveData on asp.
			if (rvr.getCount() == 0) {
				//nothing to save
                MqLogger.getInternalLogger().log(java.util.logging.Level.FINE, "MCP047E0325: no autostatus settings need to be updated");
				return true;
			} else {
				//finally save the settings
				MqLogger.getInternalLogger().log(
						java.util.logging.Level.FINE,
						"MCP047E0327: autostatus changes: " + rvr.getSummary());			
				AutoStatusStorageMgr.getInstance().saveData(asp);
			}
		} catch (Exception e) {
			response.setError(4440,
					"MCP047E0332: Error setting Sametime autostatus: " + e.getMessage());
			MqLogger.getInternalLogger().log(Level.WARNING,
					response.getErrorMessage(), e);
			return false;
			
		}
		return true;
	}
	
	/**
	 * Returns false only when no communities exist or the outer lookup throws. Errors for
	 * individual communities are set on the response and logged, the loop continues, and the
	 * method still returns true.
	 */
	private static boolean handleSametimeMessages(ActionRequest request, XmlResponse response) {
		
		List<Community> comms = null;
		
		try {
			//again to access the community service
			new SametimeCommunityAction();
			comms = SametimeCommunityAction.getAllCommunities();
			if (comms == null || comms.size() == 0) {
				response.setError(4434,
						"MCP047E0350: No Sametime communities found");
				return false;
			}			
		
			//read the values from the request prior to updating any communities
			String availableMsg = RequestValueReader.getString(request, "availableMsg", null);
			String awayMsg = RequestValueReader.getString(request, "awayMsg", null);
			String inMtgMsg = RequestValueReader.getString(request, "inMeetingMsg", null);
			String dndMsg = RequestValueReader.getString(request, "doNotDisturbMsg", null);
			
			// The cast to the internal service type gives access to updateCommunity, which is
			// called once per changed community.
			CommunityServiceInternal communityService = (CommunityServiceInternal)ServiceHub.getService(CommunityService.SERVICE_TYPE);
			
			//now iterate all communities
			for (Community comm : comms) {
					try {
						// The cast to CommunityImpl is needed for getConfig; a community of
						// another type throws here and is reported with 4438 by the inner catch.
						CommunityConfig config = ((CommunityImpl)comm).getConfig();
						if (config != null) {
							boolean changed = false;
							// A message is added only when it differs from the community's current
							// one, so updateCommunity is skipped for communities where nothing
							// changed.
							if (availableMsg != null && !availableMsg.equals(config.getCurrentActiveMessage())) {
								config.addActiveMessage(availableMsg);
								changed = true;
							}
							if (awayMsg != null && !awayMsg.equals(config.getCurrentAwayMessage())) {
								config.addAwayMessage(awayMsg);
								changed = true;
							}
							if (inMtgMsg != null && !inMtgMsg.equals(config.getCurrentInAMtgMessage())) {
								config.addInAMtgMessage(inMtgMsg);				
								changed = true;
							}
							if (dndMsg != null && !dndMsg.equals(config.getCurrentDndMessage())) {
								config.addDndMessage(dndMsg);
								changed = true;
							}
							if (changed) {
								//now apply to this community.
								try {
									communityService.updateCommunity(config);
								} catch (Exception e) {
									response.setError(4437,
											"MCP047E0395: Error updating Sametime config for" + comm.getHost()
											+ ": " + e.getLocalizedMessage());
									MqLogger.getInternalLogger().log(Level.WARNING,
											response.getErrorMessage(), e);
								}
							}
						}
						else {
							response.setError(4438,
									"MCP047E0401: Sametime config for " + comm.getHost()
									+ " not found");
						}
					} catch (Exception e) {
						response.setError(4438,
								"MCP047E0405: Error resolving Sametime community from list: "
								+ e.getLocalizedMessage());
						MqLogger.getInternalLogger().log(Level.WARNING,
								response.getErrorMessage(), e);					
					}
			} //end for all communities
			return true;
		} catch (Exception e) {
			response.setError(4096,
					"MCP047E0412: Error getting Sametime communities: " + e.getMessage());
			MqLogger.getInternalLogger().log(Level.WARNING,
					response.getErrorMessage(), e);
			return false;
		}
	}
}
