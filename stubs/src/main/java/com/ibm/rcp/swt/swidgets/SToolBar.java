// Stand-in for the client's toolbar widget (the client cannot be had here): only the members this plug-in calls.
package com.ibm.rcp.swt.swidgets;

import org.eclipse.swt.widgets.Composite;

/**
 * The launcher's toolbar control.
 */
public class SToolBar extends Composite
{
	public SToolBar(Composite parent, int style)
	{
		super(parent, style);
	}
}
