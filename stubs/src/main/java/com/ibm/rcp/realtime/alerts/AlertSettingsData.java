// Stand-in for the client's IM alert settings (the client cannot be had here): only the members this plug-in calls.
package com.ibm.rcp.realtime.alerts;

/**
 * How the alerts of one event key are shown. The key is null for the default settings.
 */
public class AlertSettingsData {

	private final String key;
	private String alertWindowType;
	private boolean bringToFront;
	private boolean flashWindow;
	private boolean closeAlerts;
	private boolean alertDuration;
	private String alertTransitionEffect;

	public AlertSettingsData(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public String getAlertWindowType() {
		return alertWindowType;
	}

	public void setAlertWindowType(String alertWindowType) {
		this.alertWindowType = alertWindowType;
	}

	public boolean getBringToFront() {
		return bringToFront;
	}

	public void setBringToFront(boolean bringToFront) {
		this.bringToFront = bringToFront;
	}

	public boolean getFlashWindow() {
		return flashWindow;
	}

	public void setFlashWindow(boolean flashWindow) {
		this.flashWindow = flashWindow;
	}

	public boolean getCloseAlerts() {
		return closeAlerts;
	}

	public void setCloseAlerts(boolean closeAlerts) {
		this.closeAlerts = closeAlerts;
	}

	public boolean getAlertDuration() {
		return alertDuration;
	}

	public void setAlertDuration(boolean alertDuration) {
		this.alertDuration = alertDuration;
	}

	public String getAlertTransitionEffect() {
		return alertTransitionEffect;
	}

	public void setAlertTransitionEffect(String alertTransitionEffect) {
		this.alertTransitionEffect = alertTransitionEffect;
	}
}
