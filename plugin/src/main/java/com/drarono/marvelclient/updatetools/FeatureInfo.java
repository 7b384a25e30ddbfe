/*
 * Captures a feature's identifier and its version string from an update-site feature reference, so
 * callers can read them separately or print them together as "id_version".
 */
package com.drarono.marvelclient.updatetools;

import java.util.logging.Level;

import org.eclipse.update.core.IFeatureReference;

import com.drarono.rpc.logging.MqLogger;

/**
 * Container class for retrieving feature information relevant to installation<br>
 */
public final class FeatureInfo {

	private String featureId;
	private String featureVersion;

	public static FeatureInfo fromReference(IFeatureReference p_ifr) {
		// A null reference, or any failure while reading the identifier, gives null instead of an
		// instance; the failure is only logged at FINE.
		if (p_ifr == null) {
			return null;
		}
		try {
			FeatureInfo featureInfo = new FeatureInfo();
			featureInfo.featureId = p_ifr.getVersionedIdentifier()
					.getIdentifier();

			featureInfo.featureVersion = FeatureVersion
					.toVersionString(p_ifr.getVersionedIdentifier());
			return featureInfo;
		} catch (Exception e) {
			MqLogger.getInternalLogger().log(
					Level.FINE,
					"MCP142E0040: Cannot get feature information from ifr", //$NON-NLS-1$
					e);
		}

		return null;
	}

	@Override
	public final String toString() {
		// An instance made with the default constructor has no id and prints as an empty string.
		if (featureId == null) {
			return ""; //$NON-NLS-1$
		}
		return featureId + "_" + featureVersion; //$NON-NLS-1$
	}

	public final String getFeatureId() {
		return featureId;
	}

	public final String getFeatureVersion() {
		return featureVersion;
	}

}
