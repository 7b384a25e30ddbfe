/*
 * Keeps one shared set of launcher items to hide and reapplies the hiding whenever the launcher
 * toolbar paints, its menu opens or, before the toolbar is known, the client sash form resizes.
 * refreshLauncher is the hub: it finds the launcher's contribution manager, hides matching items,
 * registers itself once as menu listener, schedules FindLauncherJob while launcherBar is null and
 * schedules UpdateLauncherJob when something was hidden. FindLauncherJob writes launcherBar and
 * clientControl directly, and the listeners it adds go to the static instance.
 */
package com.drarono.marvelclient.workbench;

import com.ibm.rcp.swt.swidgets.SToolBar;
import com.ibm.rcp.swt.swidgets.internal.SSashForm;
import com.ibm.rcp.ui.launcher.LauncherManager;
import com.drarono.rpc.logging.MqLogger;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;

import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.IMenuListener2;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.progress.UIJob;

public final class LauncherBar implements IMenuListener2, ControlListener, PaintListener
{
	/**
	 * Holds LauncherItem values; it is added to and iterated under this object's lock.
	 */
	private Set launcherItems = new HashSet();
	SToolBar launcherBar = null;
	private IMenuManager menuManager = null;
	Composite clientControl = null;
	static LauncherBar instance;
	
	private LauncherBar()
	{}

	public synchronized static LauncherBar getInstance() {
		if (instance == null) {
			instance = new LauncherBar();
		}
		return instance;
	}
	
	public synchronized void addItem(LauncherItem item)
	{
		this.launcherItems.add(item);
	}

	public final void dispose()
	{
		// Each removal has its own try, so a field that was never set and is still null does not
		// stop the other removals.
		try
		{
			clientControl.removeControlListener(this);
		} catch (Exception e) {
			//ignore
		}
		try
		{
			launcherBar.removePaintListener(this);
		} catch (Exception e) {
			//ignore
		}
		try
		{
			menuManager.removeMenuListener(this);
		} catch (Exception e) {
			//ignore
		}
	}

	public final void menuAboutToShow(IMenuManager manager)
	{
		if (this.launcherItems.size() > 0) {
			hideLauncherItems(manager);
		}
	}

	public final void menuAboutToHide(IMenuManager manager)
	{
		//nothing to do here
	}

	public final void controlResized(ControlEvent event) {
		// Scans the sash form's siblings for the toolbar; once found, it gets the paint listener
		// and resize listening on the sash form stops.
		for (Control control : this.clientControl.getParent().getChildren()) {
			if ((control instanceof SToolBar)) {
				MqLogger.getInternalLogger().log(Level.FINE, "MCP178M0100: found launcher bar"); //$NON-NLS-1$
				this.launcherBar = ((SToolBar)control);
				this.launcherBar.addPaintListener(this);
				this.clientControl.removeControlListener(this);
			}
		}
	}

	public final void controlMoved(ControlEvent event)
	{
		//nothing to do here
	}

	public final void paintControl(PaintEvent event)
	{
		if (this.launcherItems.size() > 0)
			refreshLauncher();
	}

	synchronized boolean hideLauncherItems(IContributionManager manager) {
		boolean result = false;
		IContributionItem[] items;

		if ((manager != null) && ((items = manager.getItems()) != null))
		{
			for (Iterator it = this.launcherItems.iterator(); it.hasNext();)
			{
				LauncherItem item = (LauncherItem)it.next();
				// Uses |= rather than || so every item gets its hideItems call even after an
				// earlier one returned true.
				result |= item.hideItems(items);
			}
		}

		return result;
	}

	static IContributionManager findLauncherManager()
	{
		try
		{
			LauncherManager launcher = LauncherManager.getInstance();
			IContributionItem[] items = launcher.getItems();
			// The first GroupMarker's parent is taken as the container holding the launcher items;
			// with no marker, or on error, null is returned.
			for (IContributionItem item : items) {
				if (item instanceof GroupMarker) {
					return ((GroupMarker)item).getParent();
				}
			}
			
		} catch (Exception e) {
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP178E0160: error getting launcher items", e); //$NON-NLS-1$
		}
		
		return null;
	}

	public synchronized void refreshLauncher() {
		try
		{
			IContributionManager manager = findLauncherManager();
			// A null manager makes this false, so nothing is hidden and no update is scheduled.
			boolean update = hideLauncherItems(manager);

			// The menu listener is added at most once, guarded by menuManager still being null.
			if (((manager instanceof IMenuManager)) && (this.menuManager == null)) {
				this.menuManager = ((IMenuManager)manager);
				this.menuManager.addMenuListener(this);
			}

			if (this.launcherBar == null) {
				UIJob findJob = new FindLauncherJob(this, "mc launcher job 1");
				findJob.setSystem(true);
				findJob.schedule();
			}

			if (update) {
				UIJob updateJob = new UpdateLauncherJob(this, "mc launcher job 2");
				updateJob.setSystem(true);
				updateJob.schedule();
			}
		} catch (Exception e) {
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP178E0260: error running launcher jobs", e); //$NON-NLS-1$
		}
	}

	Composite findSashForm(Control[] controls) {
		if (controls != null) {
			// Depth-first: a composite's whole subtree is searched before its next sibling, and
			// the first SSashForm reached wins.
			for (Control control : controls) {
				if ((control instanceof SSashForm)) {
					return (Composite)control;
				}
				if ((control instanceof Composite)) {
					Composite ret = findSashForm(((Composite)control).getChildren());
					if (ret != null) {
						return ret;
					}
				}
			}
		}
		return null;
	}
}
