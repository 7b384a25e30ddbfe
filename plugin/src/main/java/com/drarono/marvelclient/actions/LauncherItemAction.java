/*
 * Handles the launcherItemHide and launcherItemBypass actions by turning the request's item
 * elements into enum values and applying them. Hidden items are added to the LauncherBar, which is
 * then refreshed; bypassed items go to the ThemeWrapper, which is refreshed with false. parseItems
 * does the shared parsing, choosing the enum by its itemType argument, and reports invalid names
 * through the log and the response. Both actions are refused on Notes 8.0.
 */
package com.drarono.marvelclient.actions;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.osgi.framework.Version;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.drarono.marvelclient.EclipseRuntime;
import com.drarono.marvelclient.parsers.RequestValueReader;
import com.drarono.marvelclient.workbench.BookmarkType;
import com.drarono.marvelclient.workbench.LauncherBar;
import com.drarono.marvelclient.workbench.LauncherItem;
import com.drarono.marvelclient.workbench.ThemeWrapper;
import com.drarono.rpc.logging.MqLogger;
import com.drarono.rpc.mqrequest.ActionHandler;
import com.drarono.rpc.mqrequest.ActionRequest;
import com.drarono.rpc.mqrequest.XmlResponse;

public class LauncherItemAction extends ActionHandler {

	@Override
	public final XmlResponse execute(ActionRequest request) {
		XmlResponse response = new XmlResponse(request, this);

		Version notesVersion = EclipseRuntime.getInstance().getNotesVersion();
		// Only major 8 with minor 0 is refused, so 8.0.2 fails while 8.5 or an unknown (null)
		// version passes.
		if (notesVersion != null && notesVersion.getMajor() == 8 && notesVersion.getMinor() == 0) {
			response
					.setError(
							8193,
							"MCP054E0065: Launcher items can only be set in Notes version 8.5 or higher. Current version is "
									+ notesVersion);
			MqLogger.getInternalLogger().log(Level.WARNING,
					response.getErrorMessage());
			return response;
		}

		if (request.getActionType().equalsIgnoreCase("launcherItemHide")) {
			hideItems(request, response);
			return response;
		}
		if (request.getActionType().equalsIgnoreCase("launcherItemBypass")) {
			bypassItems(request, response);
			return response;
		}

		// Any other action type gets null instead of a response.
		return null;
	}

	@SuppressWarnings("unchecked")
	private boolean hideItems(ActionRequest request, XmlResponse response) {
		List<LauncherItem> items = null;
		boolean result = true;

		try {
			// Type 1 parses launcher labels; parseItems never returns null, and for an empty list
			// it has already set the error.
			items = parseItems(request, response, 1);
			if (items.size() == 0) {
				return false;
			}

			LauncherBar launcherBar = LauncherBar.getInstance();

			for (LauncherItem item : items) {
				// Items are all added first, and the launcher is refreshed once afterwards.
				launcherBar.addItem(item);
			}

			// apply changes
			launcherBar.refreshLauncher();
		} catch (Exception e) {
			response.setError(4096,
					"MCP054E0100: Error hiding launcher items: "
							+ e.getLocalizedMessage());
			MqLogger.getInternalLogger().log(Level.WARNING,
					response.getErrorMessage(), e);
			result = false;
		}

		return result;
	}

	@SuppressWarnings("unchecked")
	private boolean bypassItems(ActionRequest request, XmlResponse response) {
		List<BookmarkType> items = null;
		boolean result = true;

		try {
			// Type 0 parses bookmark type names.
			items = parseItems(request, response, 0);
			if (items.size() == 0) {
				return false;
			}

			ThemeWrapper wrapper = ThemeWrapper.getInstance();

			for (BookmarkType item : items) {
				wrapper.bypass(item);
			}

			// apply changes
			wrapper.refresh(false);
		} catch (Exception e) {
			response.setError(4096,
					"MCP054E0125: Error bypassing launcher items: "
							+ e.getLocalizedMessage());
			MqLogger.getInternalLogger().log(Level.WARNING,
					response.getErrorMessage(), e);
			result = false;
		}

		return result;
	}

	/**
	 * Collects the text of each direct child element named item (the name compared in lower case),
	 * trimmed and lower-cased, skipping empty texts, so " Mail " becomes "mail". itemType 0
	 * resolves names with BookmarkType.fromName and any other value with LauncherItem.fromLabel; a
	 * null result counts as invalid. The returned raw list holds only resolved enums and is empty
	 * when none were valid or parsing failed.
	 */
	@SuppressWarnings("unchecked")
	private static List parseItems(ActionRequest request, XmlResponse response, int itemType) {

		List itemStrings = new ArrayList();
		List items = new ArrayList();
		
		try {
			NodeList nodes = request.getActionElement().getChildNodes();

			for (int j = 0; j < nodes.getLength(); j++) {
				if (nodes.item(j) instanceof Element
						&& ((Element) nodes.item(j)).getNodeName()
								.toLowerCase().equals("item")) {
					Element element = (Element) nodes.item(j);
					String item =
					         RequestValueReader.getText(element)
					                 .trim().toLowerCase();
					if (item.length() > 0) {
						itemStrings.add(item);
					}
				}
			}

			// invalid items to display them later to the user
			// if any of the entered values in the XML source was invalid
			String invalidItems = "";
			// valid items to display them later to the user
			String validItems = "";

			for (Object itemString : itemStrings) {

				Enum item = null;

				if (itemType == 0) {
					item = BookmarkType
							.fromName((String) itemString);
				} else {
					item = LauncherItem.fromLabel((String) itemString);
				}

				if (item == null) {
					// Names are joined with a trailing "; ", e.g. "foo; bar; "; valid ones are
					// listed by enum name rather than by the input text.
					invalidItems += itemString + "; ";
				} else {
					items.add(item);
					validItems += item.name() + "; ";
				}
			}

			// if there was an invalid item inside the XML source
			// write this to the log
			if (invalidItems.length() > 0) {
				// Invalid names are only noted at FINE level and in the response log; the valid
				// items are still applied.
				String message = "MCP054M0165: Invalid action options: "
						+ invalidItems;
				MqLogger.getInternalLogger().log(Level.FINE, message);
				response.addLog(message, null);
			}

			// Error 4099 here makes both callers return false without touching the UI.
			if (items.size() == 0) {
				response.setError(4099,
						"MCP054E0175: No valid items in action request");
				MqLogger.getInternalLogger().log(Level.WARNING,
						response.getErrorMessage());
			} else {
				String message = "MCP054M0180: Action items: " + validItems;
				MqLogger.getInternalLogger().log(Level.FINE, message);
				response.addLog(message, null);
			}
		} catch (Exception e) {
			response.setError(4099,
					"MCP054E0185: Error parsing message: "
							+ e.getLocalizedMessage());
			MqLogger.getInternalLogger().log(Level.WARNING,
					response.getErrorMessage(), e);
		}
		return items;
	}
}
