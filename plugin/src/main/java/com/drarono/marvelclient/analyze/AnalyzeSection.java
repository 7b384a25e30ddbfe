package com.drarono.marvelclient.analyze;

import java.io.Writer;
import java.util.Locale;

/**
 * The parts of an analyze report. The constant order is the order in which the sections of a
 * combined report are written (EnumSet iterates in this order).
 */
public enum AnalyzeSection {
	PLUGIN_CUSTOMIZATION,
	RCP_LAUNCHER,
	RCP_INSTALL,
	JVM_PROPERTIES,
	ECLIPSE_PREFS,
	JAVA_PROPERTIES,
	LOCAL_SITES,
	BUNDLE_GROUPS,
	ACTIVE_BUNDLES,
	COMPONENTS,
	SIDEBAR_APPS,
	WIDGETS;

	/**
	 * The file name of a report holding only this section, e.g. "jvm_properties.xml". A custom
	 * analyze scope naming this file selects the section.
	 */
	public final String getFileName() {
		return name().toLowerCase(Locale.ENGLISH) + ".xml";
	}

	/**
	 * Writes this section's elements into the open report. Each writer guards its own failures
	 * and records them as error elements.
	 */
	public final void writeSection(Writer out, FilterRules filter) {
		switch (this) {
		case PLUGIN_CUSTOMIZATION:
			ReportWriter.writePluginCustomization(out, filter);
			break;
		case RCP_LAUNCHER:
			ReportWriter.writeRcpLauncher(out, filter);
			break;
		case RCP_INSTALL:
			ReportWriter.writeRcpInstallProperties(out, filter);
			break;
		case JVM_PROPERTIES:
			ReportWriter.writeJvmProperties(out, filter);
			break;
		case ECLIPSE_PREFS:
			// the client environment entries, then the preference tree
			ReportWriter.writeEnvironment(out, filter);
			ReportWriter.writeSystemConfig(out, filter);
			break;
		case JAVA_PROPERTIES:
			ReportWriter.writeJavaProperties(out, filter);
			break;
		case LOCAL_SITES:
			ReportWriter.writeSites(out, filter);
			break;
		case BUNDLE_GROUPS:
			ReportWriter.writeFeatureGroups(out, filter);
			break;
		case ACTIVE_BUNDLES:
			ReportWriter.writeActiveBundles(out, filter);
			break;
		case COMPONENTS:
			ReportWriter.writeComponents(out, filter);
			break;
		case SIDEBAR_APPS:
			ReportWriter.writeExtensions(out, filter);
			break;
		case WIDGETS:
			ReportWriter.writeWidgets(out, filter);
			break;
		}
	}
}
