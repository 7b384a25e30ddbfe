/*
 * Writes an active_plugins element that holds a plugin entry for each bundle that this plugin's
 * OSGi bundle context knows about. ReportWriter.writeBundles builds, filters and writes those
 * entries.
 */
package com.drarono.marvelclient.analyze;

import com.drarono.marvelclient.Activator;
import com.drarono.marvelclient.EclipseRuntime;

import java.io.Writer;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * This node contains all active bundles.
 */
public final class ActiveBundlesNode extends XmlNode {
	@Override
	public final String getTagName() {
		return "active_plugins";
	}

	/**
	 * Returns every bundle installed in the framework, whatever its state. writeBundles later
	 * keeps only the bundles that BundleUtility.isReady accepts.
	 */
	public static Bundle[] loadBundles() {
		BundleContext context = Activator.getBundleContext();

		return context.getBundles();
	}

	@Override
	public final void writeXml(Writer xmlWriter, FilterRules filter) {
		EclipseRuntime.writeOpenTag(xmlWriter, "active_plugins", true);

		ReportWriter.writeBundles(xmlWriter, filter, loadBundles());

		EclipseRuntime.writeCloseTag(xmlWriter, "active_plugins", true);
	}
}
