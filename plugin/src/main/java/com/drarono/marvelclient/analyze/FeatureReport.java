/*
 * Captures one installed feature's name, id, version and provider at construction, and writes them
 * as a feature element that can be followed by its plugin entries. If the feature fails to load,
 * the constructor logs a warning and feature stays null, and writeXml then writes nothing for it.
 */
package com.drarono.marvelclient.analyze;

import java.io.Writer;
import java.util.logging.Level;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.IFeatureReference;

import com.drarono.marvelclient.EclipseRuntime;
import com.drarono.marvelclient.updatetools.FeatureVersion;
import com.drarono.rpc.logging.MqLogger;

public final class FeatureReport extends NamedInfo {

	public FeatureReport(IFeatureReference featureReference) {
		try {
			// The feature is fetched before init, so a failure here skips init entirely.
			feature = featureReference.getFeature(new NullProgressMonitor());
			super.init(featureReference.getName(),
					FeatureVersion.toVersionString(featureReference.getVersionedIdentifier()),
					featureReference.getVersionedIdentifier().getIdentifier(), feature.getProvider());
		} catch (Exception e) {
			MqLogger.getInternalLogger().log(Level.WARNING,
					"MCP207E0030: Error getting feature data from " + featureReference, e);
		}
	}

	@Override
	public final String getTagName() {
		return "feature";
	}

	@Override
	public final void writeXml(Writer writer, FilterRules filterOptions) {
		try {
			// a feature that could not be loaded is skipped
			if (feature != null && accepts(filterOptions, id)) {
				EclipseRuntime.writeOpenTag(writer, getTagName(), true);

				EclipseRuntime.writeElement(writer, "name", this.name);
				EclipseRuntime.writeElement(writer, "id", this.id);
				EclipseRuntime.writeElement(writer, "version", this.version);
				EclipseRuntime.writeElement(writer, "vendor", this.vendor);

				writer.append('\n');

				// Plugin entries are listed when no filter is given or the detail level is above
				// zero. They are written with a new FilterRules, not filterOptions, so the id
				// filter that selected this feature is not passed on to its plugins.
				if (filterOptions == null || filterOptions.getDetailLevel() > 0) {
					ReportWriter.writePluginEntries(writer, new FilterRules(), feature
							.getPluginEntries());
				}

				EclipseRuntime.writeCloseTag(writer, getTagName(), true);
			}
		} catch (Throwable e) {
			// Write failures reach the caller unchecked and unwrapped.
			throw sneakyThrow(e);
		}
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	private IFeature feature;
}
