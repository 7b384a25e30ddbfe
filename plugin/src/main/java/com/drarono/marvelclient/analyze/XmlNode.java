/*
 * Base for report nodes. Subclasses supply a tag name and write themselves, while tryWriteXml and
 * writeError turn write failures into an error element in the report.
 */
package com.drarono.marvelclient.analyze;

import com.drarono.marvelclient.EclipseRuntime;
import com.drarono.rpc.logging.MqLogger;

import java.io.IOException;
import java.io.Writer;
import java.util.logging.Level;

public abstract class XmlNode {
	public abstract String getTagName();

	public abstract void writeXml(Writer xmlWriter, FilterRules filter)
			throws IOException;

	/**
	 * Returns false only for a null writer, which means nothing was written. An IOException still
	 * counts as written, because an error element is appended in its place. ReportWriter relies on
	 * this result to decide whether to collect nodes.
	 */
	public final boolean tryWriteXml(Writer xmlWriter, FilterRules filter) {
		if (xmlWriter == null) {
			return false;
		}

		try {
			writeXml(xmlWriter, filter);
		} catch (IOException e) {
			writeError(xmlWriter, e);
		}
		return true;
	}

	/**
	 * A null filter accepts every id.
	 */
	protected static boolean accepts(FilterRules filter, String id) {
		if (filter == null) {
			return true;
		} else {
			return filter.isAccepted(id);
		}
	}

	public final void writeError(Writer xmlWriter, Throwable e) {
		try {
			// lets the catch below handle an IOException that writeElement
			// throws without declaring it
			if (false) {
				throw (IOException) null;
			}
			MqLogger
					.getInternalLogger()
					.log(
							Level.WARNING,
							"MCP200E0050: Error writing XML for "
									+ getTagName(), e);
			// A null message is replaced by the exception class name, for example
			// "java.io.IOException <null message>".
			String errorMessage = e.getLocalizedMessage();
			if (errorMessage == null) {
				errorMessage = e.getClass().getName() + " <null message>";
			}
			EclipseRuntime.writeElement(xmlWriter, "error", errorMessage);
		} catch (IOException e2) {
			// a failure while reporting an error is ignored
		}
	}
}
