// Stand-in for the client's tab switcher (the client cannot be had here): only the members this plug-in calls.
package com.ibm.rcp.platform.personality.widgets;

import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbenchPage;

import com.ibm.rcp.ui.launcher.SwitcherService;

/**
 * Registered as the OSGi service com.ibm.rcp.ui.launcher.SwitcherService; closes tabs
 * (perspectives) of a page.
 */
public class TabbedPerspectiveSwitcher implements SwitcherService
{
	public void closePerspective(IWorkbenchPage page, String perspectiveId)
	{
		IPerspectiveDescriptor descriptor = page.getWorkbenchWindow().getWorkbench().getPerspectiveRegistry().findPerspectiveWithId(perspectiveId);
		if (descriptor == null) throw new IllegalArgumentException("No such perspective: " + perspectiveId);
		page.closePerspective(descriptor, true, true);
	}
}
