// Stand-in for the client's IM product version (the client cannot be had here): only the members this plug-in calls.
package com.ibm.collaboration.realtime.util;

import java.util.Properties;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.Version;

/**
 * The version of the bundle holding this class: its name is the product name, its
 * major.minor.micro the release and its qualifier the build. Outside a framework all are unknown
 * (null) and there are no build properties.
 */
public class ProductVersion {

	private static Properties buildProperties;

	private static synchronized Properties buildProperties() {
		if (buildProperties == null) {
			Properties properties = new Properties();
			Bundle bundle = FrameworkUtil.getBundle(ProductVersion.class);
			if (bundle != null) {
				Version version = bundle.getVersion();
				String name = bundle.getHeaders().get("Bundle-Name");
				properties.setProperty("productName", name != null ? name : bundle.getSymbolicName());
				properties.setProperty("release", version.getMajor() + "." + version.getMinor() + "." + version.getMicro());
				properties.setProperty("build", version.getQualifier());
			}
			buildProperties = properties;
		}
		return buildProperties;
	}

	public static String getBuild() {
		return buildProperties().getProperty("build");
	}

	public static String getProductName() {
		return buildProperties().getProperty("productName");
	}

	public static String getRelease() {
		return buildProperties().getProperty("release");
	}

	/**
	 * A copy of the build properties; every value is a String.
	 */
	public static Properties getBuildProperties() {
		Properties copy = new Properties();
		copy.putAll(buildProperties());
		return copy;
	}
}
