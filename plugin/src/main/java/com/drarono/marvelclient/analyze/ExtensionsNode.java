package com.drarono.marvelclient.analyze;

import com.drarono.marvelclient.EclipseRuntime;
import com.drarono.marvelclient.workbench.SidebarManager;
import com.drarono.marvelclient.workbench.SidebarPluginInfo;
import com.drarono.rpc.logging.MqLogger;

import java.io.Writer;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

/**
 * Lists the sidebar apps declared in the extension registry. The registry is read, not the
 * sidebar itself, so this works off the UI thread.
 */
public final class ExtensionsNode extends XmlNode {
	@Override
	public final String getTagName() {
		return "sidebar_apps";
	}

	/**
	 * Returns one node per shelf view extension. If reading fails, the error is logged and the
	 * nodes collected so far are returned, possibly none.
	 */
	public static ExtensionNode[] loadExtensions() {
		List nodes = new LinkedList();
		try {
			for (SidebarPluginInfo app : SidebarManager.getExtensionViewItems()) {
				nodes.add(new ExtensionNode(app));
			}
		} catch (Exception e) {
			MqLogger.getInternalLogger().log(Level.WARNING,
					"MCP217E0036: Error getting sidebar app data", e);
		}
		return (ExtensionNode[]) nodes.toArray(new ExtensionNode[0]);
	}

	@Override
	public final void writeXml(Writer xmlWriter, FilterRules filter) {
		EclipseRuntime.writeOpenTag(xmlWriter, getTagName(), true);

		for (ExtensionNode node : loadExtensions()) {
			node.writeXml(xmlWriter, filter);
		}

		EclipseRuntime.writeCloseTag(xmlWriter, getTagName(), true);
	}
}
