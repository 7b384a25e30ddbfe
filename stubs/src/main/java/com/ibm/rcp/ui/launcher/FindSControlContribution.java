// Stand-in for the client's launcher search item (the client cannot be had here): the plug-in matches launcher items by this class name.
package com.ibm.rcp.ui.launcher;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * The search box of the launcher; it has no id, so it is known by its class name.
 */
public class FindSControlContribution extends ContributionItem
{
	@Override
	public void fill(Composite parent)
	{
		new Text(parent, SWT.SEARCH).setMessage("Search");
	}
}
