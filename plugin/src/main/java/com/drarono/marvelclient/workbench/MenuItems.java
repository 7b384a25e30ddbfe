/*
 * Helpers that find menu contributions in the active workbench window by path or by id, unwrapping
 * SubContributionItem wrappers so callers get the inner item, and that toggle an action's checked
 * state while running it.
 */
package com.drarono.marvelclient.workbench;

import com.drarono.rpc.logging.MqLogger;

import java.util.logging.Level;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.SubContributionItem;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.internal.WorkbenchWindow;

public final class MenuItems
{
	public static IContributionItem findMenuItem(String menu) {
		IContributionItem res = null;

		IWorkbenchWindow window = WorkbenchSidebar.getActiveWindow();
		if (window == null) return null;

		// Casts to the internal WorkbenchWindow class to reach its menu bar manager, so a window
		// of another IWorkbenchWindow type throws here.
		MenuManager menuManager = ((WorkbenchWindow)window).getMenuManager();
		if (menuManager == null) {
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP176M0080: Menu not found"); //$NON-NLS-1$
			return null;
		}

		// Path segments are separated by slashes, as in a menu id followed by an item id.
		res = menuManager.findUsingPath(menu);
		if (res == null) return null;
		if ((res instanceof SubContributionItem)) {
			res = ((SubContributionItem)res).getInnerItem();
		}
		return res;
	}
	
	public IContributionItem findItemById(IContributionItem ci, String id) {
		if (ci == null || id == null) return null;
		if (ci instanceof SubContributionItem) {
			ci = ((SubContributionItem)ci).getInnerItem();
		}
		
		// Managers are never matched themselves; only their descendants are compared, depth-first
		// in item order.
		if (ci instanceof IContributionManager) {
			IContributionManager manager = (IContributionManager)ci;
			
			for (IContributionItem item : manager.getItems()) {
				IContributionItem ret = findItemById(item, id);
				if (ret != null) {
					return ret;
				}
			}
		} else {
			String itemId = ci.getId();
			if (itemId == null) {
				//maybe it's an action-item without explicitly set id?
				if (ci instanceof ActionContributionItem) {
					IAction action = ((ActionContributionItem)ci).getAction();
					if (action != null) {
						// An action item without an id matches by its action's canonical class
						// name.
						itemId = action.getClass().getCanonicalName();
					}
				}
			}
			
			if (id.equals(itemId)) {
				return ci;
			}
		}

		return null;
	}

	public static boolean runToggleAction(IAction currentAction, boolean revertCheck) {
		boolean result = false;

		if (currentAction == null) return false;
		try
		{
			// The checked state flips before run, so the action sees its new state; for example
			// false becomes true, and if run throws with revertCheck set it goes back to false.
			currentAction.setChecked(!currentAction.isChecked());
			currentAction.run();
			result = true;
		} catch (Exception e) {
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP176M0285: Error running action for " + currentAction.getId(), e); //$NON-NLS-1$
			if (revertCheck) currentAction.setChecked(!currentAction.isChecked());
		}

		return result;
	}
}
