// Stand-in for the client's toolbox provider registry (the client cannot be had here): the plug-in loads it by name from the toolbox bundle and calls it through reflection.
package com.ibm.rcp.toolbox;

import java.util.HashMap;
import java.util.Map;

import com.ibm.rcp.toolbox.prov.provider.ToolboxProvisioning;

/**
 * The item providers by id; the toolbox's own provisioning provider is always there.
 */
public class ProviderRegistry
{
	private static final ProviderRegistry instance = new ProviderRegistry();
	private final Map<String, Object> providers = new HashMap<String, Object>();

	private ProviderRegistry()
	{
		ToolboxProvisioning provisioning = new ToolboxProvisioning();
		providers.put(provisioning.getId(), provisioning);
	}

	public static ProviderRegistry getInstance()
	{
		return instance;
	}

	public synchronized Object getProvider(String id)
	{
		return providers.get(id);
	}
}
