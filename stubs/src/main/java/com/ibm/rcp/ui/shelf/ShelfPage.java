// Stand-in for the client's sidebar page (the client cannot be had here): only the members this plug-in calls.
package com.ibm.rcp.ui.shelf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.views.IViewDescriptor;

import com.ibm.rcp.ui.internal.shelf.ShelfViewDescriptor;

/**
 * A sidebar page of a workbench window, shown in the composite the client gives it, with one toggle
 * action per com.ibm.rcp.ui.shelfViews extension. Mode 1 is collapsed (a handle only), 2 icons only
 * (a panel's initial), 3 expanded (the panels with their names); only the panels whose action is
 * checked are shown.
 */
public class ShelfPage
{
	private static final Map<IWorkbenchWindow, List<ShelfPage>> instances = new WeakHashMap<IWorkbenchWindow, List<ShelfPage>>();

	private final Composite control;
	private final ToggleShelfPanelAction[] actions;
	private int mode = 3;

	public ShelfPage(IWorkbenchWindow window, Composite control)
	{
		this.control = control;
		List<ToggleShelfPanelAction> list = new ArrayList<ToggleShelfPanelAction>();
		IExtensionPoint point = Platform.getExtensionRegistry().getExtensionPoint("com.ibm.rcp.ui.shelfViews");
		if (point != null)
		{
			for (IConfigurationElement element : point.getConfigurationElements())
			{
				ShelfViewDescriptor desc = new ShelfViewDescriptor(element);
				String text = desc.getViewId();
				IViewDescriptor view = desc.getViewId() == null || !PlatformUI.isWorkbenchRunning() ? null : PlatformUI.getWorkbench().getViewRegistry().find(desc.getViewId());
				if (view != null) text = view.getLabel();
				list.add(new ToggleShelfPanelAction(desc, text));
			}
		}
		this.actions = list.toArray(new ToggleShelfPanelAction[list.size()]);
		synchronized (instances)
		{
			List<ShelfPage> pages = instances.get(window);
			if (pages == null) instances.put(window, pages = new ArrayList<ShelfPage>());
			pages.add(this);
		}
		render();
	}

	public static ShelfPage[] getInstances(IWorkbenchWindow window)
	{
		synchronized (instances)
		{
			List<ShelfPage> pages = instances.get(window);
			if (pages == null) return new ShelfPage[0];
			return pages.toArray(new ShelfPage[pages.size()]);
		}
	}

	public Control getControl()
	{
		return control;
	}

	public int getMode()
	{
		return mode;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
		render();
	}

	public ToggleShelfPanelAction[] getShelfActions()
	{
		return actions;
	}

	/** Draws the page for its mode and panels; on the UI thread. */
	private void render()
	{
		if (control.isDisposed()) return;
		for (Control child : control.getChildren())
			child.dispose();
		if (mode == 1) new Label(control, SWT.NONE).setText("<");
		for (ToggleShelfPanelAction action : actions)
		{
			if (mode == 1 || !action.isChecked()) continue;
			if (mode == 2)
			{
				new Label(control, SWT.BORDER).setText(action.getText().substring(0, 1));
				continue;
			}
			Group panel = new Group(control, SWT.NONE);
			panel.setText(action.getText());
			panel.setLayoutData(new GridData(160, 80));
		}
		control.getShell().layout(true, true);
	}

	/**
	 * Shows or hides one sidebar panel; checked means shown.
	 */
	public class ToggleShelfPanelAction extends Action
	{
		private final ShelfViewDescriptor desc;

		ToggleShelfPanelAction(ShelfViewDescriptor desc, String text)
		{
			super(text, IAction.AS_CHECK_BOX);
			this.desc = desc;
			setId(desc.getId());
			setChecked(true);
		}

		@Override
		public void run()
		{
			setChecked(!isChecked());
			render();
		}
	}
}
