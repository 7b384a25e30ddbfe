/*
 * Wraps one configured update site and records its URL text at construction. writeXml writes a
 * site element holding that path, followed by the site's features through
 * ReportWriter.writeFeatures.
 */
package com.drarono.marvelclient.analyze;

import com.drarono.marvelclient.EclipseRuntime;

import java.io.IOException;
import java.io.Writer;

import org.eclipse.update.configuration.IConfiguredSite;

/**
 * Represents a configured update site. The path element holds the URL of the
 * site.
 */
public final class SiteNode extends XmlNode {
	private IConfiguredSite site;

	private String path;

	public SiteNode(IConfiguredSite site) {
		this.site = site;
		this.path = site.getSite().getURL().toString();
	}

	@Override
	public final String getTagName() {
		return "site";
	}

	@Override
	public final void writeXml(Writer xmlWriter, FilterRules filter) {
		EclipseRuntime.writeOpenTag(xmlWriter, "site", true);
		EclipseRuntime.writeElement(xmlWriter, "path", path);
		try {
			xmlWriter.append('\n');
		} catch (IOException e) {
			// passed on unchecked; tryWriteXml handles it
			throw rethrow(e);
		}
		ReportWriter.writeFeatures(xmlWriter, filter, site.getFeatureReferences());
		EclipseRuntime.writeCloseTag(xmlWriter, "site", true);
	}

	/**
	 * The unchecked cast to T is erased, so the original IOException propagates unchanged. The
	 * RuntimeException return type lets callers write throw rethrow(e), which satisfies the
	 * compiler.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
			throws T {
		throw (T) thrown;
	}
}
