// Stand-in for the client's toolbox item that installs features (the client cannot be had here): the plug-in calls it through reflection.
package com.ibm.rcp.toolbox.prov.provider;

import org.eclipse.ui.IMemento;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.ibm.rcp.toolbox.IPalleteItem;

/**
 * A toolbox item with its install manifest (the text of the installManifest element given to
 * loadData), which save writes back as the text of an installManifest child.
 */
public class ProvisioningPalleteItem implements IPalleteItem
{
	private final ToolboxProvisioning provider;
	private final String id;
	private final String url;
	private final String title;
	private final String description;
	private final String imageUrl;
	private String installManifest;

	ProvisioningPalleteItem(ToolboxProvisioning provider, String id, String url, String title, String description, String imageUrl)
	{
		this.provider = provider;
		this.id = id;
		this.url = url;
		this.title = title;
		this.description = description;
		this.imageUrl = imageUrl;
	}

	public String getID()
	{
		return id;
	}

	public String getTitle()
	{
		return title;
	}

	public String getDescription()
	{
		return description;
	}

	public String getUrl()
	{
		return url;
	}

	public String getImageUrl()
	{
		return imageUrl;
	}

	public ToolboxProvisioning getProvider()
	{
		return provider;
	}

	/** False when the element holds no installManifest. */
	public boolean loadData(Element data)
	{
		NodeList manifests = data.getElementsByTagName("installManifest");
		if (manifests.getLength() == 0) return false;
		installManifest = manifests.item(0).getTextContent();
		return true;
	}

	public void save(IMemento memento)
	{
		if (installManifest != null) memento.createChild("installManifest").putTextData(installManifest);
	}
}
