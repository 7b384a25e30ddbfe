/*
 * Writes one sidebar app as a sidebar_app element holding its name, id and view_id, but only when
 * the filter accepts the app's id. ExtensionsNode creates one node per shelf view extension and
 * writes each inside its sidebar_apps element.
 */
package com.drarono.marvelclient.analyze;

import com.drarono.marvelclient.EclipseRuntime;
import com.drarono.marvelclient.workbench.SidebarPluginInfo;

import java.io.Writer;

/**
 * One sidebar app, as declared by a shelf view extension.
 */
public final class ExtensionNode extends XmlNode {
	/**
	 * Supplies all three written values, read again on every writeXml call.
	 */
	private SidebarPluginInfo app;

	public ExtensionNode(SidebarPluginInfo app) {
		this.app = app;
	}

	@Override
	public final String getTagName() {
		return "sidebar_app";
	}

	@Override
	public final void writeXml(Writer xmlWriter, FilterRules filter) {
		// filtered by the shelf view id
		if (accepts(filter, app.getId())) {
			EclipseRuntime.writeOpenTag(xmlWriter, getTagName(), false);
			EclipseRuntime.writeElement(xmlWriter, "name", app.getViewName());
			EclipseRuntime.writeElement(xmlWriter, "id", app.getId());
			EclipseRuntime.writeElement(xmlWriter, "view_id", app.getViewId());
			EclipseRuntime.writeCloseTag(xmlWriter, getTagName(), true);
		}
	}
}
