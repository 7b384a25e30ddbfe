package com.drarono.marvelclient.updatetools;

import java.util.logging.Level;

import org.eclipse.core.runtime.PluginVersionIdentifier;
import org.eclipse.update.core.VersionedIdentifier;
import org.osgi.framework.Version;

import com.drarono.rpc.logging.MqLogger;

/**
 * Wrapper class for a feature version that uses OSGi library to
 * convert the version string and adds consistent compareTo() and tostring()...
 * 
 */

public final class FeatureVersion implements Comparable {

	private Version osgiVersion;
	private PluginVersionIdentifier pluginVersion;
	
	public FeatureVersion (VersionedIdentifier vi){
		pluginVersion = vi.getVersion();
		// the OSGi version is parsed from the version part of the identifier string
		osgiVersion = Version.parseVersion(vi.toString().substring(vi.getIdentifier().length() + 1));
		// a difference between both representations is only logged
		if (!pluginVersion.toString().equals(osgiVersion.toString()))
			MqLogger.getInternalLogger().log(
					Level.FINEST, "MCP143E0001: version mismatch: "
					+ pluginVersion.toString()
					+ " != " + osgiVersion.toString());
	}
	
	public static String toVersionString (VersionedIdentifier vi){
		return (new FeatureVersion(vi)).toString();
	}
	
	public Version getOsgiVersion() {
		return osgiVersion;
	}

	private int compareVersions(FeatureVersion fv) {
		// Any version sorts after null.
		if (fv == null)
			return 1;
		return osgiVersion.compareTo(fv.osgiVersion);
	}
	
	public boolean isNewerThan(FeatureVersion version){
		// Only the OSGi comparison decides the result; the plugin-version check below only logs.
		boolean result = compareVersions(version) > 0;
		
		// cross-check against the plugin version comparison and log differences
		boolean pluginVersionTest =  pluginVersion.isGreaterThan(version.pluginVersion);
		if (result != pluginVersionTest)
			MqLogger.getInternalLogger().log(
					Level.FINEST, "MCP143E0002: isGreaterThan mismatch: "
					+ result + " != " + pluginVersionTest + " for "
					+ toString() + " and "
					+ version.toString());
		return result;
	}

	/**
	 * Equality and hashCode both use only the OSGi version, so they stay consistent.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof FeatureVersion)
			return osgiVersion.equals(((FeatureVersion)obj).osgiVersion);
		return false;
	}

	public String toString() {
		return osgiVersion.toString();
	}
	
	// equals has been overridden above, so:
	public int hashCode(){
		return osgiVersion.hashCode();
	}

	public int compareTo(Object o) {
		return compareVersions((FeatureVersion) o);
	}
}
