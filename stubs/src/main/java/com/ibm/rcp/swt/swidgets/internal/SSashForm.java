// Stand-in for the client's sash form widget (the client cannot be had here): only the members this plug-in calls.
package com.ibm.rcp.swt.swidgets.internal;

import org.eclipse.swt.widgets.Composite;

/**
 * The client area of a window, next to the launcher toolbar.
 */
public class SSashForm extends Composite
{
	public SSashForm(Composite parent, int style)
	{
		super(parent, style);
	}
}
