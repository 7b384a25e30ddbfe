/*
 * Lists the installed widgets. loadWidgets asks a new ToolboxWidgetManager for its widgets and
 * wraps each one in a PaletteItem and a WidgetNode. writeXml loads them afresh on each call and
 * writes them inside a widgets element.
 */
package com.drarono.marvelclient.analyze;

import java.io.Writer;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import com.drarono.marvelclient.EclipseRuntime;
import com.drarono.marvelclient.updatetools.PaletteItem;
import com.drarono.marvelclient.updatetools.ToolboxWidgetManager;
import com.drarono.rpc.logging.MqLogger;

/**
 * Lists the installed widgets.
 */
public final class WidgetsNode extends XmlNode {
	@Override
	public final String getTagName() {
		return "widgets";
	}

	public static WidgetNode[] loadWidgets() {
		List widgetNodes = new LinkedList();
		// A failure is logged and the widgets wrapped before it are still returned, so a manager
		// that fails at once yields an empty widgets element.
		try {
			ToolboxWidgetManager manager = new ToolboxWidgetManager();
			for (Object widget : manager.getWidgets()) {
				PaletteItem item = new PaletteItem(widget);

				widgetNodes.add(new WidgetNode(item));
			}
		} catch (Exception e) {
			MqLogger
					.getInternalLogger()
					.log(
							Level.WARNING,
							"MCP219E0040: Error getting widget data",
							e);
		}
		return (WidgetNode[]) widgetNodes.toArray(new WidgetNode[0]);
	}

	@Override
	public final void writeXml(Writer xmlWriter, FilterRules filter) {
		EclipseRuntime.writeOpenTag(xmlWriter, "widgets", true);

		WidgetNode[] nodes = loadWidgets();
		for (WidgetNode node : nodes) {
			node.writeXml(xmlWriter, filter);
		}

		EclipseRuntime.writeCloseTag(xmlWriter, "widgets", true);
	}
}
