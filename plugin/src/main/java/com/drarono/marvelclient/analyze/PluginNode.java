/*
 * Captures one OSGi bundle as a plugin entry. The constructor reads the bundle's name, id, version
 * and vendor, setters later add file path and signature data, and writeXml writes them as a plugin
 * element when the id passes the filter. Only the bundle id is kept, so getBundle fetches the live
 * bundle from the context when signatures are loaded.
 */
package com.drarono.marvelclient.analyze;

import com.drarono.marvelclient.Activator;
import com.drarono.marvelclient.EclipseRuntime;
import com.drarono.rpc.logging.MqLogger;

import java.io.Writer;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.logging.Level;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Represents a single plugin to Eclipse (this is a "bundle" name in OSGi jargon
 * speak).
 */
public final class PluginNode extends NamedInfo {
	private int state;

	private long bundleId;

	private String filePath;

	private boolean signed;

	private String signerName;

	private String signingDate;

	public PluginNode(Bundle bundle) {
		try {
			Dictionary headers;
			String version = "";

			// When os.name contains "mac", the manifest headers are not read. Name and vendor then
			// stay null, and the version is taken from the bundle location instead.
			if (System.getProperty("os.name", "").toLowerCase().contains("mac")) {
				headers = new Hashtable();

				// the version is taken from the bundle location after the last '_'
				String location = bundle.getLocation();
				// For the location "plugins/org.foo_1.2.3.jar", the cut falls after the last '_',
				// giving "1.2.3.jar" and then "1.2.3". If there is no '_', or '_' is the last
				// character, the version stays empty.
				int cutPos = location.lastIndexOf('_') + 1;

				if (cutPos > 0 && cutPos < location.length()) {
					version = location.substring(cutPos);
					if (version.endsWith("/")) {
						version = version.substring(0, version.length() - 1);
					}
					if (version.toLowerCase().endsWith(".jar"))
						version = version.substring(0, version.length() - 4);
				}
			} else {
				headers = bundle.getHeaders();
				version = (String) headers.get("Bundle-Version");
			}

			String name = (String) headers.get("Bundle-Name");
			String id = bundle.getSymbolicName();
			String vendor = (String) headers.get("Bundle-Vendor");
			super.init(name, version, id, vendor);

			this.state = bundle.getState();
			// Only the id is kept. getBundle looks the bundle up again through the context.
			this.bundleId = bundle.getBundleId();
		} catch (Exception e) {
			MqLogger
					.getInternalLogger()
					.log(
							Level.WARNING,
							"MCP203E0043: Error getting plugin data for "
									+ bundle, e);
		}
	}

	public final String getTagName() {
		return "plugin";
	}

	public final void writeXml(Writer xmlWriter, FilterRules filter) {
		// Plugins are filtered by symbolic id, and the signer elements appear only after
		// setSigned(true) has been called.
		if (accepts(filter, this.id)) {
			EclipseRuntime.writeOpenTag(xmlWriter, "plugin", false);
			EclipseRuntime.writeElement(xmlWriter, "name", name);
			EclipseRuntime.writeElement(xmlWriter, "id", id);
			EclipseRuntime.writeElement(xmlWriter, "version", version);
			EclipseRuntime.writeElement(xmlWriter, "vendor", vendor);
			if (this.filePath != null) {
				EclipseRuntime.writeElement(xmlWriter, "filepath", filePath);
			}
			if (signed) {
				EclipseRuntime.writeElement(xmlWriter, "signed", "true");
				EclipseRuntime.writeElement(xmlWriter, "signer_name", signerName);
				EclipseRuntime.writeElement(xmlWriter, "signer_date", signingDate);
			}
			EclipseRuntime.writeCloseTag(xmlWriter, "plugin", true);
		}
	}

	public final Bundle getBundle() {
		BundleContext context = Activator.getBundleContext();

		return context.getBundle(bundleId);
	}

	public final void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public final void setSigned(boolean signed) {
		this.signed = signed;
	}

	public final void setSigningDate(String signingDate) {
		this.signingDate = signingDate;
	}

	public final void setSignerName(String signerName) {
		this.signerName = signerName;
	}
}
