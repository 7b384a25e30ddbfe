/*
 * Drives the report. Each write method builds a node, lets tryWriteXml write it to the given
 * writer, and returns it. The writer decides the mode: when it is null nothing is written and the
 * array methods return the built nodes, and when it is open the nodes are written and those
 * methods return an empty array. writeBundles is the shared path for plugin lists; it is used
 * directly and through ActiveBundlesNode and FeatureGroupNode, and it can add signature data
 * before writing.
 */
package com.drarono.marvelclient.analyze;

import com.drarono.marvelclient.EclipseRuntime;
import com.drarono.rpc.logging.MqLogger;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.eclipse.core.runtime.IBundleGroup;
import org.eclipse.core.runtime.IBundleGroupProvider;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.internal.util.BundleUtility;
import org.eclipse.update.configuration.IConfiguredSite;
import org.eclipse.update.configuration.ILocalSite;
import org.eclipse.update.core.IFeatureReference;
import org.eclipse.update.core.IPluginEntry;
import org.eclipse.update.core.SiteManager;
import org.osgi.framework.Bundle;

/**
 * <p>
 * This class is responsible for knowing what to write to the XML doc -- it
 * invokes all the classes that model various nodes and writes their output to
 * the XML document.
 * </p>
 */
public final class ReportWriter {
	/**
	 * Sets up the XML document (it'll be a UTF-8 encoded file) and writes out
	 * the XML header. Returns the XML output stream that can be used by any
	 * subsequent fragments.
	 * 
	 * @param filePath
	 *            the file path to open for write.
	 * @return the XML writer.
	 * @throws IOException
	 *             if there is an error creating the writer.
	 */
	public static Writer openXmlWriter(final String filePath)
			throws IOException {
		// One encoding string names both the stream charset and the declaration, so the two always
		// agree. The caller owns the returned writer and must close it.
		final String encoding = "UTF-8";

		Writer xmlWriter = new OutputStreamWriter(new FileOutputStream(
				filePath), encoding);

		xmlWriter.write("<?xml version=\"1.0\" encoding=\"" + encoding
				+ "\" standalone=\"no\"?>\n");

		return xmlWriter;
	}

	public static ConfigReport writeEnvironment(Writer xmlWriter,
			FilterRules filter) {
		ConfigReport environmentNode = new ConfigReport();

		environmentNode.tryWriteXml(xmlWriter, filter);

		return environmentNode;
	}

	public static PropertiesFileNode writeRcpInstallProperties(
			Writer xmlWriter, FilterRules filter) {
		// The relative segments are joined as plain text, so the install path must end with a
		// separator for the result to point two folders above it.
		String filePath = EclipseRuntime.canonicalPath(EclipseRuntime
				.getInstallPath()
				+ "../../.config/rcpinstall.properties");

		PropertiesFileNode rcpInstallNode = new PropertiesFileNode(filePath);

		rcpInstallNode.tryWriteXml(xmlWriter, filter);

		return rcpInstallNode;
	}

	public static PropertiesFileNode writePluginCustomization(Writer xmlWriter,
			FilterRules filter) {
		String filePath = EclipseRuntime.canonicalPath(EclipseRuntime
				.getFrameworkPath()
				+ "rcp/plugin_customization.ini");

		PropertiesFileNode node = new PropertiesFileNode(filePath);

		node.tryWriteXml(xmlWriter, filter);

		return node;
	}

	public static PropertiesFileNode writeRcpLauncher(Writer xmlWriter,
			FilterRules filter) {
		String filePath = EclipseRuntime.canonicalPath(EclipseRuntime
				.getFrameworkPath()
				+ "rcp/rcplauncher.properties");

		PropertiesFileNode node = new PropertiesFileNode(filePath);
		node.tryWriteXml(xmlWriter, filter);

		return node;
	}

	public static PropertiesFileNode writeJvmProperties(Writer xmlWriter,
			FilterRules filter) {
		String filePath = EclipseRuntime.canonicalPath(EclipseRuntime
				.getFrameworkPath()
				+ "rcp/deploy/jvm.properties");

		PropertiesFileNode node = new PropertiesFileNode(filePath);

		node.tryWriteXml(xmlWriter, filter);

		return node;
	}

	public static PropertiesReport writeJavaProperties(Writer xmlWriter,
			FilterRules filter) {
		PropertiesReport node = new PropertiesReport();
		node.tryWriteXml(xmlWriter, filter);

		return node;
	}

	public static SystemConfigNode writeSystemConfig(Writer xmlWriter,
			FilterRules filter) {
		SystemConfigNode configNode = new SystemConfigNode();
		configNode.tryWriteXml(xmlWriter, filter);

		return configNode;
	}

	public static ComponentsNode writeComponents(Writer xmlWriter,
			FilterRules filter) {
		ComponentsNode node = new ComponentsNode();
		node.tryWriteXml(xmlWriter, filter);

		return node;
	}

	/**
	 * Sites are keyed by their URL text, so a later configured site with the same URL is skipped.
	 * Any failure is logged and ends the loop, and the nodes gathered so far are returned.
	 */
	public static SiteNode[] writeSites(Writer xmlWriter, FilterRules filter) {
		List localSiteNodes = new ArrayList();
		try {
			ILocalSite localSite = SiteManager.getLocalSite();
			IConfiguredSite[] configuredSites = localSite
					.getCurrentConfiguration().getConfiguredSites();
			Set foundSites = new HashSet();
			for (IConfiguredSite configuredSite : configuredSites) {
				String url = configuredSite.getSite().getURL().toString();
				if (!foundSites.contains(url)) {
					foundSites.add(url);
					SiteNode newSiteNode = new SiteNode(configuredSite);
					// tryWriteXml returns false only for a null writer, so nodes are collected
					// only in that mode.
					if (!newSiteNode.tryWriteXml(xmlWriter, filter)) {
						localSiteNodes.add(newSiteNode);
					}
				}
			}
		} catch (Exception e) {
			MqLogger.getInternalLogger().log(Level.WARNING,
					"MCP201E0138: Error getting local sites", e);
		}
		return (SiteNode[]) localSiteNodes.toArray(new SiteNode[0]);
	}

	public static FeatureReport[] writeFeatures(Writer xmlWriter,
			FilterRules filter, IFeatureReference[] featureRefs) {
		if (featureRefs == null || featureRefs.length == 0) {
			return new FeatureReport[0];
		}

		// The array is sized to the feature count only when there is no writer. With a writer,
		// every tryWriteXml call returns true, so the empty array is never indexed.
		FeatureReport[] nodes = new FeatureReport[xmlWriter == null ? featureRefs.length
				: 0];
		for (int i = 0; i < featureRefs.length; ++i) {
			final FeatureReport featureNode = new FeatureReport(featureRefs[i]);
			if (!featureNode.tryWriteXml(xmlWriter, filter)) {
				nodes[i] = featureNode;
			}
		}

		return nodes;
	}

	public static PluginEntryNode[] writePluginEntries(Writer xmlWriter,
			FilterRules filter, final IPluginEntry[] pluginEntries) {
		if (pluginEntries == null || pluginEntries.length == 0) {
			return new PluginEntryNode[0];
		}

		// Same sizing rule as writeFeatures: slots are filled only when the writer is null.
		PluginEntryNode[] nodes = new PluginEntryNode[xmlWriter == null ? pluginEntries.length
				: 0];
		for (int i = 0; i < pluginEntries.length; ++i) {
			final PluginEntryNode entryNode = new PluginEntryNode(
					pluginEntries[i]);
			if (!entryNode.tryWriteXml(xmlWriter, filter)) {
				nodes[i] = entryNode;
			}
		}

		return nodes;
	}

	public static FeatureGroupNode[] writeFeatureGroups(Writer xmlWriter,
			FilterRules filter) {
		// Groups from all providers are flattened into one list in provider order. A failure is
		// logged, and the groups gathered before it are returned.
		List featureGroupNodes = new LinkedList();
		try {
			IBundleGroupProvider[] providers = Platform
					.getBundleGroupProviders();
			if (providers == null) {
				return new FeatureGroupNode[0];
			}

			for (IBundleGroupProvider provider : providers) {
				for (IBundleGroup bundleGroup : provider.getBundleGroups()) {
					FeatureGroupNode node = new FeatureGroupNode(bundleGroup);
					if (!node.tryWriteXml(xmlWriter, filter)) {
						featureGroupNodes.add(node);
					}
				}
			}
		} catch (Exception e) {
			MqLogger.getInternalLogger().log(Level.WARNING,
					"MCP201E0204: Error getting feature groups", e);
		}
		return (FeatureGroupNode[]) featureGroupNodes
				.toArray(new FeatureGroupNode[0]);
	}

	public static PluginNode[] writeActiveBundles(Writer xmlWriter,
			FilterRules filter) {
		ActiveBundlesNode node = new ActiveBundlesNode();
		PluginNode[] nodes = new PluginNode[0];
		// With a writer, the whole active_plugins element is written. Without one, the bundles are
		// converted into nodes and returned instead.
		if (!node.tryWriteXml(xmlWriter, filter)) {
			nodes = writeBundles(xmlWriter, filter, ActiveBundlesNode
					.loadBundles());
		}

		return nodes;
	}

	public static ExtensionNode[] writeExtensions(Writer xmlWriter,
			FilterRules filter) {
		ExtensionsNode node = new ExtensionsNode();
		ExtensionNode[] nodes = new ExtensionNode[0];
		// Extension nodes are loaded only when there is no writer. Otherwise only the node's own
		// writeXml runs and an empty array is returned.
		if (!node.tryWriteXml(xmlWriter, filter)) {
			nodes = ExtensionsNode.loadExtensions();
		}

		return nodes;
	}

	public static WidgetNode[] writeWidgets(Writer xmlWriter, FilterRules filter) {
		WidgetsNode node = new WidgetsNode();
		WidgetNode[] nodes = new WidgetNode[0];
		// Same as writeExtensions: widgets are loaded as nodes only when there is no writer to
		// write them to.
		if (!node.tryWriteXml(xmlWriter, filter)) {
			nodes = WidgetsNode.loadWidgets();
		}

		return nodes;
	}

	/**
	 * Writes the collection of bundles to the XML file by converting them to
	 * nodes and letting the nodes write their XML.
	 * 
	 * @param xmlWriter
	 *            the open document to write to.
	 * @param bundles
	 *            the list of bundles that need processing.
	 * @return the plugin nodes if no writer was given, otherwise an empty
	 *         array
	 */
	public static PluginNode[] writeBundles(Writer xmlWriter,
			FilterRules filter, Bundle[] bundles) {
		// Null or empty input returns at once, before any signature lookup.
		if (bundles == null || bundles.length == 0) {
			return new PluginNode[0];
		}

		// Keyed by id and version, so the first bundle with a given pair wins and later duplicates
		// are dropped. Because this is a HashMap, plugins come out in no fixed order.
		Map pluginNodes = new HashMap();
		// A failure while building nodes is logged and ends the loop; the nodes already in the map
		// are still signed and written.
		try {
			for (Bundle bundle : bundles) {
				if (BundleUtility.isReady(bundle)) {
					PluginNode pluginNode = new PluginNode(bundle);
					if (!pluginNodes.containsKey(pluginNode.getKey())) {
						pluginNodes.put(pluginNode.getKey(), pluginNode);
					}
				}
			}
		} catch (Exception e) {
			MqLogger.getInternalLogger().log(Level.WARNING,
					"MCP201E0254: Error getting plugin data", e);
		}

		PluginNode[] nodes = (PluginNode[]) pluginNodes.values().toArray(
				new PluginNode[0]);

		// Signatures are loaded before writing so that the signed, signer_name and signer_date
		// elements can appear. This step stays off unless setSignatureEnabled(true) was called.
		if (signatureEnabled) {
			try {
				SignatureSource source = createSignatureSource();
				source.loadSignatures(nodes);
			} catch (Exception e) {
				MqLogger.getInternalLogger().log(Level.WARNING,
						"MCP201E0264: Error getting signature data", e);
			}
		}

		if (xmlWriter != null) {
			for (PluginNode node : nodes) {
				node.tryWriteXml(xmlWriter, filter);
			}
		}

		// Nodes are returned only to callers without a writer; with a writer they have already
		// been written.
		if (xmlWriter == null) {
			return nodes;
		}

		return new PluginNode[0];
	}

	/**
	 * Any Throwable while constructing SignatureLoader, such as a linkage error from its
	 * signed-content imports, falls back to a plain SignatureSource.
	 */
	private static SignatureSource createSignatureSource() {
		try {
			return new SignatureLoader();
		} catch (Throwable t) {
			// fall back to the source without signer service support
		}

		return new SignatureSource();
	}

	/**
	 * This flag is static, so one setting applies to every writeBundles call in the process.
	 */
	private static boolean signatureEnabled = false;

	public static void setSignatureEnabled(boolean signatureEnabled) {
		ReportWriter.signatureEnabled = signatureEnabled;
	}
}
