/*
 * Holds the name, version, id and vendor shared by plugin and feature group nodes. init also
 * derives a key from id and version, for example "org.foo_1.2.0", which ReportWriter uses to drop
 * duplicate plugins.
 */
package com.drarono.marvelclient.analyze;

public abstract class NamedInfo extends XmlNode {
	protected String name;

	protected String version;

	protected String id;

	protected String vendor;

	private String key;

	public final void init(String name, String version, String id, String vendor) {
		this.name = name;
		this.version = version;
		this.id = id;
		this.vendor = vendor;
		this.key = id + "_" + version;
	}

	public final String getId() {
		return id;
	}

	public final String getKey() {
		return key;
	}
}
