// Stand-in for the client's toolbox store (the client cannot be had here): the plug-in loads it by name from the toolbox bundle and calls it through reflection.
package com.ibm.rcp.toolbox;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.ui.XMLMemento;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.ibm.rcp.toolbox.prov.provider.ProvisioningPalleteItem;
import com.ibm.rcp.toolbox.prov.provider.ToolboxProvisioning;

/**
 * The toolbox items, in the order added; an item replaces one with the same id. The items are kept
 * in the file mc.toolbox.file (one item element each), read at start and written on each change.
 */
public class PalleteStore
{
	private static final PalleteStore instance = new PalleteStore();
	private final List<IPalleteItem> items = new ArrayList<IPalleteItem>();
	private final String file = System.getProperty("mc.toolbox.file");

	private PalleteStore()
	{
		if (file == null || !new File(file).exists()) return;
		try
		{
			ToolboxProvisioning provider = (ToolboxProvisioning) ProviderRegistry.getInstance().getProvider(ToolboxProvisioning.class.getName());
			NodeList saved = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(file)).getElementsByTagName("item");
			for (int i = 0; i < saved.getLength(); i++)
			{
				Element e = (Element) saved.item(i);
				ProvisioningPalleteItem item = provider.loadPalleteItem(e.getAttribute("id"), e.getAttribute("url"), e.getAttribute("title"), e.getAttribute("description"), e.getAttribute("imageUrl"));
				item.loadData(e);
				items.add(item);
			}
		}
		catch (Exception e)
		{
			throw new IllegalStateException("toolbox file " + file, e);
		}
	}

	public static PalleteStore getInstance()
	{
		return instance;
	}

	public synchronized void addPalleteItem(IPalleteItem item)
	{
		removePalleteItems(new String[] { item.getID() });
		items.add(item);
		save();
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
		save();
	}

	private void save()
	{
		if (file == null) return;
		XMLMemento root = XMLMemento.createWriteRoot("toolbox");
		for (IPalleteItem item : items)
		{
			ProvisioningPalleteItem saved = (ProvisioningPalleteItem) item;
			XMLMemento child = (XMLMemento) root.createChild("item");
			child.putString("id", saved.getID());
			child.putString("url", saved.getUrl());
			child.putString("title", saved.getTitle());
			child.putString("description", saved.getDescription());
			child.putString("imageUrl", saved.getImageUrl());
			saved.save(child);
		}
		try (Writer out = new FileWriter(file))
		{
			root.save(out);
		}
		catch (Exception e)
		{
			throw new IllegalStateException("toolbox file " + file, e);
		}
	}
}
