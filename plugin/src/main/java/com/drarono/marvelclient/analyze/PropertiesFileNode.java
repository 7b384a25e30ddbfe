package com.drarono.marvelclient.analyze;

import com.drarono.marvelclient.EclipseRuntime;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Writer;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Lists the entries of one properties (or ini) file, read the way the platform reads it.
 */
public final class PropertiesFileNode extends XmlNode {
	private String path;

	/**
	 * The file is read only when written. A missing or unreadable file shows up as an error
	 * element inside properties_file.
	 */
	public PropertiesFileNode(String path) {
		this.path = path;
	}

	@Override
	public final String getTagName() {
		return "properties_file";
	}

	@Override
	public final void writeXml(Writer xmlWriter, FilterRules filter) {
		EclipseRuntime.writeOpenTag(xmlWriter, getTagName(), true);
		EclipseRuntime.writeElement(xmlWriter, "file", path);

		try {
			xmlWriter.append('\n');

			Properties props = new Properties();
			InputStream in = new FileInputStream(path);
			try {
				props.load(in);
			} finally {
				in.close();
			}

			// sorted, so the output order is the same on every run
			Set propKeys = new TreeSet(props.keySet());
			for (String key : (Set<String>) propKeys) {
				if (!accepts(filter, key)) {
					continue;
				}
				EclipseRuntime.writeOpenTag(xmlWriter, "prop", false);
				EclipseRuntime.writeElement(xmlWriter, "key", key);
				EclipseRuntime.writeElement(xmlWriter, "value", props.getProperty(key));
				EclipseRuntime.writeCloseTag(xmlWriter, "prop", true);
			}
		} catch (Exception e) {
			// the closing tag below is still written
			writeError(xmlWriter, e);
		}

		EclipseRuntime.writeCloseTag(xmlWriter, getTagName(), true);
	}
}
