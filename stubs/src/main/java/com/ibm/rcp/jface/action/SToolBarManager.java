// Stand-in for the client's toolbar manager (the client cannot be had here): only the members this plug-in calls.
package com.ibm.rcp.jface.action;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.ContributionManager;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.swt.widgets.Control;

import com.ibm.rcp.swt.swidgets.SToolBar;

/**
 * Holds the launcher's items over an SToolBar, which shows the visible ones.
 */
public class SToolBarManager extends ContributionManager
{
	private final SToolBar control;
	private List<IContributionItem> shown = new ArrayList<IContributionItem>();

	public SToolBarManager(SToolBar control)
	{
		this.control = control;
	}

	public Control getControl2()
	{
		return control;
	}

	/** Draws the visible items again when they changed (or when forced); on the UI thread. */
	@Override
	public void update(boolean force)
	{
		List<IContributionItem> visible = new ArrayList<IContributionItem>();
		for (IContributionItem item : getItems())
			if (item.isVisible()) visible.add(item);
		if (control == null || control.isDisposed() || (!force && !isDirty() && visible.equals(shown))) return;
		for (Control child : control.getChildren())
			child.dispose();
		for (IContributionItem item : visible)
			item.fill(control);
		shown = visible;
		setDirty(false);
		control.getShell().layout(true, true);
	}
}
