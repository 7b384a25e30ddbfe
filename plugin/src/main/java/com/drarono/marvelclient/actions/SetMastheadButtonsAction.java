package com.drarono.marvelclient.actions;

import java.util.ArrayList;
import java.util.logging.Level;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.osgi.framework.Version;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.drarono.marvelclient.EclipseRuntime;
import com.drarono.marvelclient.parsers.RequestValueReader;
import com.drarono.marvelclient.workbench.MenuItems;
import com.drarono.marvelclient.workbench.WorkbenchSidebar;
import com.drarono.rpc.logging.MqLogger;
import com.drarono.rpc.mqrequest.ActionHandler;
import com.drarono.rpc.mqrequest.ActionRequest;
import com.drarono.rpc.mqrequest.XmlResponse;

/**************************************************************************************************
 * Handles the <setMastheadButtons> action, showing or hiding masthead buttons.
 */
public class SetMastheadButtonsAction extends ActionHandler {
  /**
   * Apply the masthead button changes. Returns an error for any Notes version below 9.
   */
  @Override
  public final XmlResponse execute(final ActionRequest request) {
    XmlResponse response = new XmlResponse(request, this);
    if (request.getActionType().equalsIgnoreCase("setMastheadButtons")) {
      final Version notesVersion = EclipseRuntime.getInstance().getNotesVersion();

      // An unknown Notes version is treated as version 9 or later and allowed through.
      if ((notesVersion == null) || (notesVersion.getMajor() >= 9)) {
        /*
         * If the major version is 9 or later (or unknown), apply the buttons in the UI thread
         */
        // syncExec blocks until the task has run on the UI thread, so the response is fully filled
        // before it is returned below. The boolean result of applyButtons is dropped, so its
        // outcome is carried only in the response.
        Display.getDefault().syncExec(new MastheadButtonsTask(this, request, response));
      }
      else {
        response.setError(8193,
          "MCP051E0046: Masthead buttons can only be set in Notes version 9 or higher. Current version is "
                  + notesVersion);
      }
      return response;
    }

    // Unlike other handlers, a mismatched action type returns null rather than an empty response.
    return null;
  }

  /***********************************************************************************************
   * Add or hide buttons on the masthead. This code will be executed in the UI thread.
   */

  final boolean applyButtons(final ActionRequest request, final XmlResponse response) {
    String buttonId = null;
    final IWorkbenchWindow mainWindow = WorkbenchSidebar.getActiveWindow();
    if (mainWindow == null) {
      response.setError(4593, "MCP051E0052: Workspace not ready.");
      return false;
    }

    IContributionItem menu =
      MenuItems.findMenuItem("com.ibm.rcp.ui.viewmenu/com.ibm.rcp.ui.ShowShortcutBtnMenu");
    if (menu == null) {
      /*
       * The menu may not exist yet, so the request is put into a retry state and
       * attempted again.
       */
      RequestValueReader.scheduleRetry(request, response, 4000L, 5,
        "Shortcut menu not ready yet, will try again shortly.");
      return false;
    }
    final ArrayList<String> showList = new ArrayList<String>();
    final ArrayList<String> hideList = new ArrayList<String>();

    try {
      // Only direct child elements are read. Each showButton or hideButton node carries one ID,
      // and any number of them may appear.
      final NodeList requestNodes = request.getActionElement().getChildNodes();
      for (int i = 0; i < requestNodes.getLength(); i++) {
        if (requestNodes.item(i) instanceof Element) {
          Element childElement = (Element) requestNodes.item(i);
          if (childElement.getNodeName().toLowerCase().equals("showbutton")) {
            // The text is lowercased before it is resolved, so an ID that is not a known shortcut
            // name is passed on in lowercase.
            buttonId = RequestValueReader.getText(childElement).trim().toLowerCase();
            if (buttonId.length() > 0) {
              showList.add(resolveButtonId(buttonId));
            }
          }
          if (childElement.getNodeName().toLowerCase().equals("hidebutton")) {
            buttonId = RequestValueReader.getText(childElement).trim().toLowerCase();
            if (buttonId.length() > 0) {
              hideList.add(resolveButtonId(buttonId));
            }
          }
        }
      }
    }
    catch (Exception e) {
      response.setError(4099,
        "MCP051E0084: Error parsing message for setMastheadButton nodes: "
                + e.getLocalizedMessage());
      return false;
    }
    // Blank nodes are skipped above, so a request with only empty nodes also ends here.
    if ((showList.size() == 0) && (hideList.size() == 0)) {
      response.setError(4099,
        "MCP051E0090: Action parameters 'showButton' and 'hideButton' were both empty");
      return false;
    }

    boolean nothingChanged = true;

    // Show runs before hide, so an ID in both lists is first checked and then unchecked again, and
    // ends up hidden.
    try {
      if (showList.size() > 0) {
        String buttonsShown = toggleButtons(showList, true, response);
        // An empty result means nothing was toggled. The button may already have been in that
        // state or not been found. It is also empty when the menu was missing; that error is set
        // in the response without an exception, so processing continues and true is still
        // returned.
        if (buttonsShown.length() > 0) {
          nothingChanged = false;
          MqLogger.getInternalLogger().log(Level.FINE,
            "MCP051M0100: Buttons shown: " + buttonsShown);

        }
        response.appendElement("buttonsShown", buttonsShown);
      }
    }
    catch (Exception e) {
      response.setError(4096,
        "MCP051E0106: Error showing masthead buttons: " + e.getLocalizedMessage());
      MqLogger.getInternalLogger().log(Level.WARNING, response.getErrorMessage(), e);
      return false;
    }

    try {
      if (hideList.size() > 0) {
        String buttonsHidden = toggleButtons(hideList, false, response);
        if (buttonsHidden.length() > 0) {
          nothingChanged = false;
          MqLogger.getInternalLogger().log(Level.FINE,
            "MCP051M0117: Buttons hidden: " + buttonsHidden);
        }
        response.appendElement("buttonsHidden", buttonsHidden);
      }
    }
    catch (Exception e) {
      response.setError(4096,
        "MCP051E0123: Error hiding masthead buttons: " + e.getLocalizedMessage());
      MqLogger.getInternalLogger().log(Level.WARNING, response.getErrorMessage(), e);
      return false;
    }

    // Having no changes is only logged and is not an error.
    if (nothingChanged) {
      MqLogger.getInternalLogger().log(Level.FINE, "MCP051M0127: no buttons changed");
    }

    return true;
  }

  /***********************************************************************************************
   * Parse a named shortcut for an expected button identifier. Otherwise return
   * the input value.
   */

  private static String resolveButtonId(String buttonId) {
    // A known shortcut name maps to its menu item ID; anything else is returned unchanged.
    if (buttonId == null) {
      return "";
    }
    final String idName = buttonId.toLowerCase();
    if (idName.equals("mail")) {
      return "100";
    }
    if (idName.equals("calendar")) {
      return "101";
    }
    if (idName.equals("contacts")) {
      return "102";
    }
    if (idName.equals("home")) {
      return "com.ibm.workplace.noteswc.views.NotesHomepage";
    }
    if (idName.equals("workspace")) {
      return "com.ibm.notes.client.workspaceshortcut";
    }
    if (idName.equals("discover")) {
      return "com.ibm.notes.client.discoverpageshortcut";
    }
    if (idName.equals("thumbnails")) {
      return "com.ibm.rcp.platform.personality.DefaultWorkbenchWindowAdvisor.ShowThumbnailsButtonAction";
    }
    return buttonId;
  }

  /***********************************************************************************************
   * Collect a list of named buttons that are valid and about to be turned on or off.
   * @param buttonList List of button names (or IDs)
   * @param show If true, the buttons are expected to be OFF; if false, ON
   * @return A list of the buttons that have actually been turned on or off,
   *    separated by "; ".
   */
  private static String toggleButtons(
    final ArrayList<String> buttonList,
    boolean show,
    final XmlResponse response) {
    IContributionItem menu;
    IContributionItem item;
    IAction itemAction;
    String toggledNames = "";
    String separator = "";

    try {
      MenuItems menuItems = new MenuItems();
      // The menu is looked up again because the lookup in applyButtons is not passed in.
      menu = MenuItems
        .findMenuItem("com.ibm.rcp.ui.viewmenu/com.ibm.rcp.ui.ShowShortcutBtnMenu");
      {
        if (menu == null) {
          /*
           * Can't do anything if we can't access the menu. Return an empty result.
           */
          response.setError(4096,
            "MCP051E0169: Could not access masthead button list");
          MqLogger.getInternalLogger().log(Level.WARNING, response.getErrorMessage());
          return toggledNames;
        }
        for (String buttonName : buttonList) {
          /*
           * First, find the matching menu item for this id.
           */
          item = menuItems.findItemById(menu, buttonName);
          if (item == null) {
            MqLogger.getInternalLogger().log(Level.FINE,
              "MCP051E0177: masthead button " + buttonName + " not found");
            continue;
          }

          if (!(item instanceof ActionContributionItem)) {
            MqLogger.getInternalLogger().log(Level.FINE,
              "MCP051E0179: masthead button " + buttonName + " is not an action");
            continue;
          }

          itemAction = ((ActionContributionItem) item).getAction();
          if (itemAction == null) {
            MqLogger.getInternalLogger().log(Level.FINE,
              "MCP051E0184: masthead button " + buttonName + " has no action");
            continue;
          }

          // Only buttons whose checked state differs from the target are toggled. A button counts
          // as changed only if runToggleAction reports success.
          if (itemAction.isChecked() != show) {
            if (MenuItems.runToggleAction(itemAction, true)) {
              toggledNames +=
                (separator + (itemAction.getText() != null
                                                            ? itemAction.getText().replace("&", "")
                                                            : buttonName));
              separator = "; ";
            }
          }

        }
      }
    }
    catch (Exception e) {
      // Buttons toggled before the exception stay in the returned list.
      response.setError(4096,
        "MCP051E0199: Error accessing masthead buttons: " + e.getLocalizedMessage());
      MqLogger.getInternalLogger().log(Level.WARNING, response.getErrorMessage(), e);
    }
    return toggledNames;
  }

}
