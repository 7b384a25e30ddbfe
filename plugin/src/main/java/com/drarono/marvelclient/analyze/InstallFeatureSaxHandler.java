/*
 * A SAX handler that turns installfeature elements of a parsed document into component elements on
 * the writer, keeping only those whose id passes the owner's filter. The matched flag carries the
 * filter decision from the start tag to nested feature tags and to the end tag. So nested features
 * are written only inside an accepted component, and a component is closed only if it was opened.
 * Write failures go to the owner's writeError, and the parse goes on.
 */
package com.drarono.marvelclient.analyze;

import java.io.IOException;
import java.io.Writer;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import com.drarono.marvelclient.EclipseRuntime;

final class InstallFeatureSaxHandler extends DefaultHandler {

	public InstallFeatureSaxHandler(ComponentsNode owner, Writer writer, FilterRules filterOptions) {
		super();
		this.owner = owner;
		this.writer = writer;
		this.options = filterOptions;
	}

	@Override
	public final void startElement(String uri, String localName, String qName, Attributes attributes) {
		try {
			if (qName.equals("installfeature")) {
				String id = getAttributeOrDefault(attributes, "id", "");
				// A missing or empty id becomes the empty string before filtering.
				matched = ComponentsNode.accepts(options, id);
				if (matched) {
					EclipseRuntime.writeOpenTag(writer, "component", true);
					EclipseRuntime.writeElement(writer, "id", id);
					EclipseRuntime.writeElement(writer, "version", getAttributeOrDefault(attributes, "version", ""));
					EclipseRuntime.writeElement(writer, "action",
							getAttributeOrDefault(attributes, "action", "install"));
					writer.append('\n');
				}
			} else if (qName.equals("feature")) {
				if (matched) {
					// Nested features are listed only when there is no filter or the detail level
					// is above zero.
					if (options == null || options.getDetailLevel() > 0) {
						EclipseRuntime.writeOpenTag(writer, "feature", false);
						EclipseRuntime.writeElement(writer, "id", getAttributeOrDefault(attributes, "id", ""));
						EclipseRuntime.writeElement(writer, "version",
								getAttributeOrDefault(attributes, "version", ""));
						EclipseRuntime.writeCloseTag(writer, "feature", true);
					}
				}
			}
		} catch (IOException e) {
			owner.writeError(writer, e);
		}
	}

	/**
	 * Treats an absent attribute and an empty one alike, e.g. version="" yields the default.
	 */
	private static String getAttributeOrDefault(Attributes attributes, String name, String defaultValue) {
		String result = attributes.getValue(name);
		if (result == null || result.length() == 0) {
			result = defaultValue;
		}
		return result;
	}

	@Override
	public final void endElement(String uri, String localName, String qName) {
		try {
			if (qName.equals("installfeature")) {
				if (matched) {
					EclipseRuntime.writeCloseTag(writer, "component", true);
					// Resetting the flag stops feature tags that appear outside any installfeature
					// from being written.
					matched = false;
				}
			}
		} catch (Exception e) { // writeCloseTag rethrows IOException undeclared
			owner.writeError(writer, e);
		}
	}

	private ComponentsNode owner;
	private boolean matched = false;
	private FilterRules options;
	private Writer writer;
}
