/*
 * Wraps one platform bundle group. The constructor copies the group's name, version, id and
 * provider into the shared NamedInfo fields. writeXml writes them as a feature_group element and
 * nests the group's bundles when detail is requested.
 */
package com.drarono.marvelclient.analyze;

import com.drarono.marvelclient.EclipseRuntime;
import com.drarono.rpc.logging.MqLogger;

import java.io.Writer;
import java.util.logging.Level;

import org.eclipse.core.runtime.IBundleGroup;

/**
 * Represents a feature group (a bundle group of the platform).
 */
public final class FeatureGroupNode extends NamedInfo {
	private IBundleGroup bundleGroup;

	public FeatureGroupNode(IBundleGroup bundleGroup) {
		this.bundleGroup = bundleGroup;
		// If any getter fails, the error is logged and init is skipped, so name, id, version,
		// vendor and key all stay null.
		try {
			String name = bundleGroup.getName();
			String version = bundleGroup.getVersion();
			String id = bundleGroup.getIdentifier();
			String vendorId = bundleGroup.getProviderName();
			super.init(name, version, id, vendorId);
		} catch (Exception e) {
			MqLogger.getInternalLogger()
					.log(Level.WARNING,
							"MCP204E0024: Error getting info for "
									+ bundleGroup,
							e);
		}
	}

	public final String getTagName() {
		return "feature_group";
	}

	public final void writeXml(Writer xmlWriter, FilterRules filter) {
		// Groups are filtered by their display name, not by their id.
		if (accepts(filter, this.name)) {
			EclipseRuntime.writeOpenTag(xmlWriter, "feature_group", true);
			EclipseRuntime.writeElement(xmlWriter, "name", name);
			EclipseRuntime.writeElement(xmlWriter, "id", id);
			EclipseRuntime.writeElement(xmlWriter, "version", version);
			EclipseRuntime.writeElement(xmlWriter, "vendor", vendor);

			// The bundles are written with empty rules, which accept every id, so a group that
			// passes the filter lists all of its bundles.
			if (filter == null || filter.getDetailLevel() > 0) {
				ReportWriter.writeBundles(xmlWriter, new FilterRules(), bundleGroup
						.getBundles());
			}

			EclipseRuntime.writeCloseTag(xmlWriter, "feature_group", true);
		}
	}

}
