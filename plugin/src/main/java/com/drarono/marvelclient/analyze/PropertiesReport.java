/*
 * Writes the JVM system properties, sorted by key, as key/value pairs inside a java_properties
 * element, skipping keys the filter rejects and eclipse.startTime. A failure partway is reported
 * through writeError, and the closing tag is still written.
 */
package com.drarono.marvelclient.analyze;

import java.io.Writer;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import com.drarono.marvelclient.EclipseRuntime;

public final class PropertiesReport extends XmlNode {

	@Override
	public final String getTagName() {
		return "java_properties";
	}

	@Override
	public final void writeXml(Writer writer, FilterRules filterOptions) {
		EclipseRuntime.writeOpenTag(writer, getTagName(), true);

		try {
			Properties props = System.getProperties();
			// Copying the keys into a TreeSet sorts them, so the output order does not depend on
			// the hash order of Properties.
			Set propKeys = new TreeSet(props.keySet());
			for (String key : (Set<String>) propKeys) {
				// property filter
				if (!accepts(filterOptions, key) || key == null || key.equals("eclipse.startTime")) {
					continue;
				}

				// getProperty returns null when the stored value is not a String.
				String value = props.getProperty(key);
				EclipseRuntime.writeOpenTag(writer, "prop", false);
				EclipseRuntime.writeElement(writer, "key", key);
				EclipseRuntime.writeElement(writer, "value", value);
				EclipseRuntime.writeCloseTag(writer, "prop", true);
			}
		} catch (Exception e) {
			writeError(writer, e);
		}

		EclipseRuntime.writeCloseTag(writer, getTagName(), true);
	}
}
