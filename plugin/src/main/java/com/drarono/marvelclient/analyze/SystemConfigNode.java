package com.drarono.marvelclient.analyze;

import com.drarono.marvelclient.EclipseRuntime;

import java.io.Writer;
import java.util.Arrays;

import org.eclipse.core.runtime.Platform;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * Lists the platform's preferences, every scope and node below the root, as one pref element per
 * key. Keys are filtered by their full path, e.g. "/instance/org.x.ui/showTips". The platform's
 * internal scope bundle_defaults is left out: the default scope already holds its keys.
 */
public final class SystemConfigNode extends XmlNode {
	@Override
	public final String getTagName() {
		return "eclipse_prefs";
	}

	@Override
	public final void writeXml(Writer xmlWriter, FilterRules filter) {
		EclipseRuntime.writeOpenTag(xmlWriter, getTagName(), true);

		try {
			writeNode(xmlWriter, filter, Platform.getPreferencesService().getRootNode());
		} catch (Exception e) {
			// ends the listing, but the closing tag below is still written
			writeError(xmlWriter, e);
		}

		EclipseRuntime.writeCloseTag(xmlWriter, getTagName(), true);
	}

	/**
	 * Writes the node's own keys, then its children, both sorted by name.
	 */
	private static void writeNode(Writer xmlWriter, FilterRules filter, Preferences node)
			throws BackingStoreException {
		String nodePath = node.absolutePath();
		String[] keys = node.keys();
		Arrays.sort(keys);
		for (String key : keys) {
			String keyPath = nodePath.endsWith("/") ? nodePath + key : nodePath + "/" + key;
			if (accepts(filter, keyPath)) {
				EclipseRuntime.writeOpenTag(xmlWriter, "pref", false);
				EclipseRuntime.writeElement(xmlWriter, "node", nodePath);
				EclipseRuntime.writeElement(xmlWriter, "key", key);
				EclipseRuntime.writeElement(xmlWriter, "value", node.get(key, null));
				EclipseRuntime.writeCloseTag(xmlWriter, "pref", true);
			}
		}

		String[] children = node.childrenNames();
		Arrays.sort(children);
		for (String child : children) {
			if (!nodePath.equals("/") || !child.equals("bundle_defaults")) {
				writeNode(xmlWriter, filter, node.node(child));
			}
		}
	}
}
