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
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.views.IViewDescriptor;

import com.ibm.rcp.ui.internal.shelf.ShelfViewDescriptor;

/**
 * A sidebar page of a workbench window, shown in the control the client gives it, with one toggle
 * action per com.ibm.rcp.ui.shelfViews extension. Mode 1 is collapsed, 2 icons only, 3 expanded.
 */
public class ShelfPage
{
	private static final Map<IWorkbenchWindow, List<ShelfPage>> instances = new WeakHashMap<IWorkbenchWindow, List<ShelfPage>>();

	private final Control control;
	private final ToggleShelfPanelAction[] actions;
	private int mode = 3;

	public ShelfPage(IWorkbenchWindow window, Control control)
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

	public ToggleShelfPanelAction[] getShelfActions()
	{
		return actions;
	}

	/**
	 * Shows or hides one sidebar panel; checked means shown.
	 */
	public static class ToggleShelfPanelAction extends Action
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
		}
	}
}
