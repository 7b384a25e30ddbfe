// Stand-in for the client's toolbox provisioning provider (the client cannot be had here): the plug-in calls it through reflection.
package com.ibm.rcp.toolbox.prov.provider;

/**
 * Makes toolbox items that install features.
 */
public class ToolboxProvisioning
{
	public String getId()
	{
		return ToolboxProvisioning.class.getName();
	}

	public ProvisioningPalleteItem loadPalleteItem(String id, String url, String title, String description, String imageUrl)
	{
		return new ProvisioningPalleteItem(this, id, url, title, description, imageUrl);
	}
}
