// Stand-in for the client's toolbox store (the client cannot be had here): the plug-in loads it by name from the toolbox bundle and calls it through reflection.
package com.ibm.rcp.toolbox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The toolbox items, in the order added; an item replaces one with the same id.
 */
public class PalleteStore
{
	private static final PalleteStore instance = new PalleteStore();
	private final List<IPalleteItem> items = new ArrayList<IPalleteItem>();

	public static PalleteStore getInstance()
	{
		return instance;
	}

	public synchronized void addPalleteItem(IPalleteItem item)
	{
		removePalleteItems(new String[] { item.getID() });
		items.add(item);
	}

	public synchronized IPalleteItem getPalleteItem(String id)
	{
		for (IPalleteItem item : items)
		{
			if (item.getID() != null && item.getID().equals(id)) return item;
		}
		return null;
	}

	public synchronized IPalleteItem[] getPalleteItems()
	{
		return items.toArray(new IPalleteItem[items.size()]);
	}

	public synchronized void removePalleteItems(String[] ids)
	{
		List<String> list = Arrays.asList(ids);
		items.removeIf(item -> list.contains(item.getID()));
	}
}
