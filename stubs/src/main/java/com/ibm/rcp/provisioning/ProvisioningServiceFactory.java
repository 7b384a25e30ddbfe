// Stand-in for the client's provisioning service factory (the client cannot be had here): only the members this plug-in calls.
package com.ibm.rcp.provisioning;

public class ProvisioningServiceFactory
{
	private static final ProvisioningService service = new ProvisioningService();

	@Deprecated
	public static ProvisioningService getInstance()
	{
		return service;
	}
}
