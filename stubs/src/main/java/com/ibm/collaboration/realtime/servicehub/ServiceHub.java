// Stand-in for the client's IM service registry (the client cannot be had here): only the members this plug-in calls.
package com.ibm.collaboration.realtime.servicehub;

import com.ibm.collaboration.realtime.community.internal.CommunityServiceImpl;
import com.ibm.collaboration.realtime.im.community.CommunityService;

import java.util.HashMap;
import java.util.Map;

/**
 * Services by type. The community service is the one this plug-in asks for; it is created once
 * and lives as long as the class.
 */
public class ServiceHub {

	private static final Map<String, Object> services = new HashMap<String, Object>();

	static {
		services.put(CommunityService.SERVICE_TYPE, new CommunityServiceImpl());
	}

	/**
	 * Returns the service registered for the type, or null when there is none.
	 */
	public static Object getService(String serviceType) {
		synchronized (services) {
			return services.get(serviceType);
		}
	}
}
