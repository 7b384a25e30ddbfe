// Stand-in for the client's automatic status settings (the client cannot be had here): only the members this plug-in calls.
package com.ibm.collaboration.realtime.privacy;

import java.util.ArrayList;
import java.util.List;

/**
 * When the IM status changes by itself: idle, screen locked, in a meeting. The logout-when-idle,
 * logout-when-locked and lock accessors are reached by reflection only.
 */
public class AutoStatusPrefs {

	private boolean avToAway;
	private int minutes;
	private boolean logoutWhenIdle;
	private int statusWhenIdle;
	private String selectedIdleMsg;
	private boolean awayToAv;
	private boolean awayWhenLocked;
	private boolean logoutWhenLocked;
	private int statusWhenLocked;
	private String selectedLockedMsg;
	private boolean backWhenUnlocked;
	private boolean notesLock;
	private int when;
	private boolean prompt;
	private boolean autoChange;
	private boolean sharingPrompt;
	private boolean sharingAutoChange;
	private String selectedMeetingMsg;
	private List<String> meetingMsgs = new ArrayList<String>();

	public AutoStatusPrefs() {
	}

	public boolean getAvToAway() {
		return avToAway;
	}

	public void setAvToAway(boolean avToAway) {
		this.avToAway = avToAway;
	}

	public int getMinutes() {
		return minutes;
	}

	public void setMinutes(int minutes) {
		this.minutes = minutes;
	}

	public boolean logoutWhenIdle() {
		return logoutWhenIdle;
	}

	public void setLogoutWhenIdle(boolean logoutWhenIdle) {
		this.logoutWhenIdle = logoutWhenIdle;
	}

	public int getStatusWhenIdle() {
		return statusWhenIdle;
	}

	public void setStatusWhenIdle(int statusWhenIdle) {
		this.statusWhenIdle = statusWhenIdle;
	}

	public String getSelectedIdleMsg() {
		return selectedIdleMsg;
	}

	public void setSelectedIdleMsg(String selectedIdleMsg) {
		this.selectedIdleMsg = selectedIdleMsg;
	}

	public boolean getAwayToAv() {
		return awayToAv;
	}

	public void setAwayToAv(boolean awayToAv) {
		this.awayToAv = awayToAv;
	}

	public boolean getAwayWhenLocked() {
		return awayWhenLocked;
	}

	public void setAwayWhenLocked(boolean awayWhenLocked) {
		this.awayWhenLocked = awayWhenLocked;
	}

	public boolean logoutWhenLocked() {
		return logoutWhenLocked;
	}

	public void setLogoutWhenLocked(boolean logoutWhenLocked) {
		this.logoutWhenLocked = logoutWhenLocked;
	}

	public int getStatusWhenLocked() {
		return statusWhenLocked;
	}

	public void setStatusWhenLocked(int statusWhenLocked) {
		this.statusWhenLocked = statusWhenLocked;
	}

	public String getSelectedLockedMsg() {
		return selectedLockedMsg;
	}

	public void setSelectedLockedMsg(String selectedLockedMsg) {
		this.selectedLockedMsg = selectedLockedMsg;
	}

	public boolean getBackWhenUnlocked() {
		return backWhenUnlocked;
	}

	public void setBackWhenUnlocked(boolean backWhenUnlocked) {
		this.backWhenUnlocked = backWhenUnlocked;
	}

	public boolean isNotesLock() {
		return notesLock;
	}

	public void setNotesLock(boolean notesLock) {
		this.notesLock = notesLock;
	}

	public int getWhen() {
		return when;
	}

	public void setWhen(int when) {
		this.when = when;
	}

	public boolean getPrompt() {
		return prompt;
	}

	public void setPrompt(boolean prompt) {
		this.prompt = prompt;
	}

	public void setAutoChange(boolean autoChange) {
		this.autoChange = autoChange;
	}

	public boolean getSharingPrompt() {
		return sharingPrompt;
	}

	public void setSharingPrompt(boolean sharingPrompt) {
		this.sharingPrompt = sharingPrompt;
	}

	public void setSharingAutoChange(boolean sharingAutoChange) {
		this.sharingAutoChange = sharingAutoChange;
	}

	public String getSelectedMeetingMsg() {
		return selectedMeetingMsg;
	}

	public void setSelectedMeetingMsg(String selectedMeetingMsg) {
		this.selectedMeetingMsg = selectedMeetingMsg;
	}

	public List<String> getMeetingMsgs() {
		return meetingMsgs;
	}

	public void setMeetingMsgs(List<String> meetingMsgs) {
		this.meetingMsgs = meetingMsgs;
	}

	/**
	 * A copy for the storage manager, so that only saved settings are kept.
	 */
	final AutoStatusPrefs copy() {
		AutoStatusPrefs copy = new AutoStatusPrefs();
		copy.avToAway = avToAway;
		copy.minutes = minutes;
		copy.logoutWhenIdle = logoutWhenIdle;
		copy.statusWhenIdle = statusWhenIdle;
		copy.selectedIdleMsg = selectedIdleMsg;
		copy.awayToAv = awayToAv;
		copy.awayWhenLocked = awayWhenLocked;
		copy.logoutWhenLocked = logoutWhenLocked;
		copy.statusWhenLocked = statusWhenLocked;
		copy.selectedLockedMsg = selectedLockedMsg;
		copy.backWhenUnlocked = backWhenUnlocked;
		copy.notesLock = notesLock;
		copy.when = when;
		copy.prompt = prompt;
		copy.autoChange = autoChange;
		copy.sharingPrompt = sharingPrompt;
		copy.sharingAutoChange = sharingAutoChange;
		copy.selectedMeetingMsg = selectedMeetingMsg;
		copy.meetingMsgs = new ArrayList<String>(meetingMsgs);
		return copy;
	}
}
