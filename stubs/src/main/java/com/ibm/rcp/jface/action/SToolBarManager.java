// Stand-in for the client's toolbar manager (the client cannot be had here): only the members this plug-in calls.
package com.ibm.rcp.jface.action;

import org.eclipse.jface.action.ContributionManager;
import org.eclipse.swt.widgets.Control;

import com.ibm.rcp.swt.swidgets.SToolBar;

/**
 * Holds the launcher's items over an SToolBar.
 */
public class SToolBarManager extends ContributionManager
{
	private final SToolBar control;

	public SToolBarManager(SToolBar control)
	{
		this.control = control;
	}

	public Control getControl2()
	{
		return control;
	}

	@Override
	public void update(boolean force)
	{
		if (!isDirty() && !force) return;
		setDirty(false);
		if (control != null && !control.isDisposed()) control.layout(true);
	}
}
