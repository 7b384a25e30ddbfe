/*
 * Writes one widget from a PaletteItem as a widget element with title, id, provider, description
 * and url children.
 */
package com.drarono.marvelclient.analyze;

import java.io.Writer;

import com.drarono.marvelclient.EclipseRuntime;
import com.drarono.marvelclient.updatetools.PaletteItem;

/**
 * Represents a single widget node
 */
public final class WidgetNode extends XmlNode {
	private PaletteItem widget;

	public WidgetNode(PaletteItem widget) {
		this.widget = widget;
	}

	@Override
	public final String getTagName() {
		return "widget";
	}

	@Override
	public final void writeXml(Writer xmlWriter, FilterRules filter) {
		EclipseRuntime.writeOpenTag(xmlWriter, "widget", true);
		// Title, id, description and url are read by getter name through callStringGetter, while
		// the provider comes from getProviderId. Every widget gets the same five elements.
		EclipseRuntime.writeElement(xmlWriter, "title", widget.callStringGetter("getTitle"));
		EclipseRuntime.writeElement(xmlWriter, "id", widget.callStringGetter("getID"));
		EclipseRuntime.writeElement(xmlWriter, "provider", widget.getProviderId());
		EclipseRuntime.writeElement(xmlWriter, "description", widget
				.callStringGetter("getDescription"));
		EclipseRuntime.writeElement(xmlWriter, "url", widget
				.callStringGetter("getUrl"));
		EclipseRuntime.writeCloseTag(xmlWriter, "widget", true);
	}
}
