package com.drarono.marvelclient.analyze;

import com.drarono.marvelclient.EclipseRuntime;
import com.drarono.marvelclient.updatetools.FeatureVersion;
import com.drarono.rpc.logging.MqLogger;

import java.io.Writer;
import java.util.logging.Level;

import org.eclipse.update.core.IPluginEntry;
import org.eclipse.update.core.VersionedIdentifier;

/**
 * One plugin entry of a feature: the plugin id and version the feature names.
 */
public final class PluginEntryNode extends NamedInfo {

	/**
	 * A failure reading the entry is logged and leaves id, version and key null.
	 */
	public PluginEntryNode(IPluginEntry pluginEntry) {
		try {
			VersionedIdentifier identifier = pluginEntry.getVersionedIdentifier();
			// an entry has no name or vendor of its own
			super.init(null, FeatureVersion.toVersionString(identifier), identifier
					.getIdentifier(), null);
		} catch (Exception e) {
			MqLogger.getInternalLogger().log(Level.WARNING,
					"MCP208E0028: Error getting plugin entry data for " + pluginEntry, e);
		}
	}

	@Override
	public final String getTagName() {
		return "plugin";
	}

	@Override
	public final void writeXml(Writer xmlWriter, FilterRules filter) {
		// filtered by plugin id, as plugins are
		if (accepts(filter, this.id)) {
			EclipseRuntime.writeOpenTag(xmlWriter, getTagName(), false);
			EclipseRuntime.writeElement(xmlWriter, "id", id);
			EclipseRuntime.writeElement(xmlWriter, "version", version);
			EclipseRuntime.writeCloseTag(xmlWriter, getTagName(), true);
		}
	}
}
