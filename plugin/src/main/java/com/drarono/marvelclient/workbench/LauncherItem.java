/*
 * Enumerates launcher entries that can be hidden, each matched by contribution id or class name;
 * enum constants are shared, so their hide counters are global.
 */
package com.drarono.marvelclient.workbench;

import com.drarono.rpc.logging.MqLogger;

import java.util.logging.Level;

import org.eclipse.jface.action.IContributionItem;

public enum LauncherItem
{
	SEARCH("Search", "com.ibm.rcp.ui.launcher.FindSControlContribution"),
	COMP_APPS("Composite Apps", "com.ibm.rcp.portal.catalog.ui.perspectives.CatalogPerspective.Catalog");

	private String label;
	private String itemClassName;
	private boolean hidden = false;
	private int hideCount = 0;

	LauncherItem(String label, String itemClassName)
	{
		this.label = label;
		this.itemClassName = itemClassName;
	}

	public final boolean hideItems(IContributionItem[] items)
	{
		// hideCount grows only on a successful hide, so each item is hidden at most 11 times, at
		// counts 0 through 10, before this returns false for good.
		if (this.hideCount > 10) return false;
		boolean result = false;

		for (IContributionItem item : items)
		{
			if (item == null) continue;
			String id = item.getId();
			if (id == null) {
				id = item.getClass().getName();
			}
			
			// Comparison ignores case, and only the first matching item is handled because of the
			// break below.
			if (!id.equalsIgnoreCase(this.itemClassName))
				continue;
			try
			{
				if (item.isVisible()) {
					MqLogger.getInternalLogger().log(Level.FINE, "MCP177M0060: " + "hiding launcher item " + this.label); //$NON-NLS-1$ //$NON-NLS-2$
					item.setVisible(false);
					result = true;
				}
			} catch (Exception e) {
				MqLogger.getInternalLogger().log(Level.WARNING, "MCP177E0070: error setting visibility for launcher item " + this.label, e); //$NON-NLS-1$
			}
			
			break;
		}

		if (result) {
			this.hideCount += 1;
		}
		return result;
	}

	public final static LauncherItem fromLabel(String label) {
		for (LauncherItem item : values()) {
			// Case-insensitive match; an unknown or null label yields null.
			if (item.label.equalsIgnoreCase(label)) {
				return item;
			}
		}
		return null;
	}
}
