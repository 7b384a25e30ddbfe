package com.drarono.marvelclient.updatetools;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import com.drarono.rpc.logging.MqLogger;

import org.eclipse.osgi.service.resolver.BundleDescription;
import org.eclipse.osgi.service.resolver.BundleSpecification;
import org.eclipse.osgi.service.resolver.ExportPackageDescription;
import org.eclipse.osgi.service.resolver.ImportPackageSpecification;
import org.eclipse.osgi.service.resolver.VersionRange;
import org.osgi.framework.Version;

/**
 * Determines the installation order of bundles from their required bundles and imported packages.
 */
public final class BundleDependencyResolver extends FeatureDependencyResolver {

	/**
	 * Key format is "name_version", e.g. "org.a_1.2.0". The finders split these keys at the "_"
	 * that follows a known name, so keys must be built only here.
	 */
	public static String bundleKey(BundleDescription p_bundle) {
		return p_bundle.getSymbolicName() + "_" + p_bundle.getVersion(); //$NON-NLS-1$
	}

	/**
	 * Clears the log and last error, then sorts with the inherited sortTopologically, which
	 * returns null when there are no bundles.
	 */
	public final List resolveBundles(BundleDescription[] p_bundles) {
		log = ""; //$NON-NLS-1$
		lastException = null;

		Map dependencyMap = buildBundleDependencyMap(p_bundles);
		return sortTopologically(dependencyMap);
	}

	private Map buildBundleDependencyMap(BundleDescription[] p_bundles) {

		Map map = new LinkedHashMap();
		List bundles = new ArrayList();
		List packages = new ArrayList();

		try {

			//node for each bundle and list of all exported packages
			for (BundleDescription pbundle : p_bundles) {
				String bundleKey = bundleKey(pbundle);
				// A later bundle with the same key replaces the earlier node.
				map.put(bundleKey, new DependencyNode(this, bundleKey, false));
				bundles.add(bundleKey);

				//entries in the form "package_version bundle"
				for (ExportPackageDescription packdesc : pbundle
						.getExportPackages()) {
					// The text before the first space is "package_version" and the rest is the
					// exporting bundle key; findImportMatches splits at that space.
					packages.add(packdesc.getName() + "_" //$NON-NLS-1$
							+ packdesc.getVersion() + " " + bundleKey); //$NON-NLS-1$
				}
			}

			// now collect the dependencies of each bundle
			for (BundleDescription pbundle : p_bundles) {
				String bundleid = bundleKey(pbundle);

				//require-bundle dependencies
				for (BundleSpecification bspec : pbundle.getRequiredBundles()) {
					List matches = findRequiredMatches(bundleid, bspec, bundles);
					//one dependency entry per required name
					((DependencyNode) map.get(bundleid)).addDependencies(bspec.getName(), matches);
				}

				//import-package dependencies
				for (ImportPackageSpecification pspec : pbundle
						.getImportPackages()) {
					List matches = findImportMatches(bundleid, pspec, packages);
					//one dependency entry per imported package name
					((DependencyNode) map.get(bundleid)).addDependencies(pspec.getName(), matches);
				}

			}

		} catch (Exception e) {
			// Map building stops at the first error, and the partial map is still sorted.
			MqLogger.getInternalLogger().log(Level.WARNING,
					"MCP153E0204: Error generating dependency map", e); //$NON-NLS-1$
			lastException = e;
		}

		return map;
	}

	private List findImportMatches(String p_bundle,
			ImportPackageSpecification p_import, List packages) {
		List matches = new ArrayList();
		String packageName = p_import.getName();
		VersionRange versionRange = p_import.getVersionRange();

		for (String pkg : (List<String>) packages) {

			// Version.parseVersion throws IllegalArgumentException if the text after the prefix is
			// not a version, which ends map building.
			if (pkg.startsWith(packageName + "_")) { //$NON-NLS-1$
				String id = pkg.substring(0, pkg.indexOf(" ")); //$NON-NLS-1$
				String bun = pkg.substring(id.length() + 1);
				Version version = Version.parseVersion(id.substring(packageName
						.length() + 1));

				//we've got a match, check range
				if (versionRange.isIncluded(version)) {
					if (p_bundle.equals(bun)) {
						log += "\n  possible self-dependency: " + id + "  =>  " + p_bundle; //$NON-NLS-1$ //$NON-NLS-2$
						// A self-match discards every match for this import, including earlier
						// ones, because addDependencies ignores null.
						matches = null;
						break;
					}
					matches.add(bun);
				}
			}
		}
		return matches;
	}

	private List findRequiredMatches(String p_bundle,
			BundleSpecification p_require, List p_bundles) {
		// A null result means no dependency entry is stored.
		if (p_require.isOptional()) {
			//optional requirements are not treated as dependencies
			return null;
		}

		List matches = new ArrayList();
		String name = p_require.getName();
		VersionRange range = p_require.getVersionRange();

		//scan all bundles, could have several version matches
		for (String bun : (List<String>) p_bundles) {
			if (bun.startsWith(name + "_")) { //$NON-NLS-1$
				Version version = Version.parseVersion(bun.substring(name
						.length() + 1));

				//we've got a match, check range
				if (range.isIncluded(version)) {
					if (p_bundle.equals(bun)) {
						log += "\n  possible self-dependency: " + bun + "  =>  " + p_bundle; //$NON-NLS-1$ //$NON-NLS-2$
						matches = null;
						break;
					}
					matches.add(bun);
				}
			}
		}

		return matches;
	}

}
