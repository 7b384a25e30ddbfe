/*
 * Reports the installed components by parsing install.xml under the framework's rcp/deploy folder.
 * A SAX handler does the parsing and writes to the same report writer. The file path is fixed when
 * the node is built, and writeXml puts the path first, then wraps whatever the handler writes in a
 * components element.
 */
package com.drarono.marvelclient.analyze;

import com.drarono.marvelclient.EclipseRuntime;

import java.io.File;
import java.io.IOException;
import java.io.Writer;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Represents the installed components.
 */
public final class ComponentsNode extends XmlNode {
	private String file;

	public ComponentsNode() {
		String frameworkPath = EclipseRuntime.getFrameworkPath();
		this.file = EclipseRuntime.canonicalPath(frameworkPath
				+ "rcp/deploy/install.xml");
	}

	@Override
	public final String getTagName() {
		return "components";
	}

	@Override
	public final void writeXml(Writer xmlWriter, FilterRules filter)
			throws IOException {
		EclipseRuntime.writeOpenTag(xmlWriter, "components", true);
		EclipseRuntime.writeElement(xmlWriter, "file", file);
		xmlWriter.append('\n');

		// Any failure in setup or parsing, such as a missing file or bad XML, is written as an
		// error element, and the close tag below is still written.
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(false);
			// external entities are not resolved
			factory.setFeature(
					"http://xml.org/sax/features/external-general-entities",
					false);
			factory.setFeature(
					"http://xml.org/sax/features/external-parameter-entities",
					false);
			SAXParser parser = factory.newSAXParser();
			InstallFeatureSaxHandler handler = new InstallFeatureSaxHandler(
					this, xmlWriter, filter);
			parser.parse(new File(file), handler);
		} catch (Exception e) {
			writeError(xmlWriter, e);
		}

		EclipseRuntime.writeCloseTag(xmlWriter, "components", true);
	}
}
