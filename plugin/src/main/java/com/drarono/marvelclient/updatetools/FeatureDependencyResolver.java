package com.drarono.marvelclient.updatetools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.IFeatureReference;
import org.eclipse.update.core.IImport;
import org.eclipse.update.core.IPluginEntry;
import org.eclipse.update.core.PluginEntry;
import org.osgi.framework.Version;

import com.drarono.rpc.logging.MqLogger;

/**
 * Determine feature installation order for dependencies.<br>
 * Determine a possible circular reference and find previous features to install.<br>
 */
public class FeatureDependencyResolver {

	/**
	 * The resolvers append to this, and each resolve call resets it first.
	 */
	protected String log = ""; //$NON-NLS-1$
	protected Exception lastException;

	public final String getLog() {
		return log;
	}

	/**
	 * Keys are versioned identifier strings in feature order. For each import, a node lists the
	 * features that can satisfy it.
	 */
	private Map buildFeatureDependencyMap(IFeatureReference[] p_features) {

		Map map = new LinkedHashMap();
		List features = new ArrayList();
		List plugins = new ArrayList();

		try {

			for (int i = 0; i < p_features.length; ++i) {
				IFeature feature = p_features[i].getFeature(new NullProgressMonitor());
				features.add(feature);
			}

			//node for each feature and list of all contained plugins
			for (IFeature pfeature : (List<IFeature>) features) {
				String fid = pfeature.getVersionedIdentifier().toString();
				// The patch flag lets cycle breaking avoid pushing patches.
				map.put(fid, new DependencyNode(this, fid, pfeature.isPatch()));

				//add plugins to list for comparison vs. plugin requirements
				try {
					IPluginEntry[] pluginEntries = pfeature.getPluginEntries();
					for (int j = 0; j < pluginEntries.length; j++) {
						PluginEntry entry = (PluginEntry) pluginEntries[j]
								.getAdapter(PluginEntry.class);
						// Each entry is "pluginId_version featureId", and findFeatureImports
						// splits it at the first space.
						plugins.add(entry.getVersionedIdentifier() + " " + fid); //$NON-NLS-1$
					}
				} catch (Exception e) {
					MqLogger.getInternalLogger().log(
							Level.WARNING,
							"MCP153E0182: Error getting plugin entries for " //$NON-NLS-1$
									+ fid, e);
					// A feature whose plugin entries fail still gets its node and its own provider
					// entry.
					lastException = e;
				}

				//the feature itself is also provided by the feature
				plugins.add(fid + " " + fid); //$NON-NLS-1$
			}

			// now collect the import dependencies of each feature
			for (IFeature pfeature : (List<IFeature>) features) {
				String featureid = pfeature.getVersionedIdentifier().toString();

				for (IImport fimp : pfeature.getImports()) {
					List matches = findFeatureImports(featureid, fimp, plugins);
					((DependencyNode) map.get(featureid))
							.addDependencies(
									fimp.getVersionedIdentifier().toString(),
									matches);
				}

			}

		} catch (Exception e) {
			MqLogger.getInternalLogger().log(Level.WARNING,
					"MCP153E0204: Error generating dependency map", e); //$NON-NLS-1$
			lastException = e;
		}

		return map;
	}

	/**
	 * Clears log and lastException. Sorting runs even if map building failed partway.
	 */
	public final List resolveFeatures(IFeatureReference[] p_features) {
		log = ""; //$NON-NLS-1$
		lastException = null;

		Map dependencyMap = buildFeatureDependencyMap(p_features);
		return sortTopologically(dependencyMap);
	}

	/**
	 * Empties p_depmap as it goes. Returns null for a null or empty map, and the original key
	 * order if an error occurs.
	 */
	protected final List sortTopologically(Map p_depmap) {
		if (p_depmap == null || p_depmap.size() == 0) {
			return null;
		}

		int totalFeatures = p_depmap.size();
		List sortedKeys = new ArrayList();
		//fallback if sorting fails
		List originalKeys = new ArrayList();
		for (Object key : p_depmap.keySet()) {
			originalKeys.add((String) key);
		}

		try {

			//keep count of keys added this pass
			int keysAddedThisPass = 0;
			//to prevent an infinite loop
			int passCount = 0;

			// Each pass sorts every node that has no entries left. If C needs B and B needs A,
			// this takes three passes.
			while (p_depmap.size() > 0) {
				keysAddedThisPass = 0;
				//count how often each key is depended on
				HashMap nodeHitCounter = new LinkedHashMap();

				for (Object key : p_depmap.keySet()) {
					if (((DependencyNode) p_depmap.get(key)).dependencyCount() == 0) {
						//no dependencies left, sort next
						sortedKeys.add((String) key);
						++keysAddedThisPass;
					} else {
						List deps = ((DependencyNode) p_depmap.get(key))
								.collectDependencies();
						for (String compKey : (List<String>) deps) {
							int hits = (nodeHitCounter.containsKey(compKey)) ? ((Integer) nodeHitCounter
									.get(compKey)).intValue() : 0;
							nodeHitCounter.put(compKey, ++hits);
						}
					}
				}

				if (keysAddedThisPass == 0) {
					//found circular reference(s). push the most needed node to break the cycle and keep sorting
					String mostNeededNode = null;
					int mostDependents = 0;
					//find the most needed feature in map
					for (Object key : nodeHitCounter.keySet()) {
						// Ties go to the first key seen, since the comparison is strict.
						if (((Integer) nodeHitCounter.get(key)).intValue() > mostDependents) {
							mostDependents = ((Integer) nodeHitCounter.get(key))
									.intValue();
							mostNeededNode = (String) key;
						}
					}

					// instead of a patch, prefer pushing an unsorted non-patch dependency of it
					if (((DependencyNode) p_depmap.get(mostNeededNode))
							.isPatch()) {
						// The last unsorted non-patch dependency in the list wins.
						List deps = ((DependencyNode) p_depmap
								.get(mostNeededNode)).collectDependencies();
						for (String compKey : (List<String>) deps) {
							if (!sortedKeys.contains(compKey)
									&& !((DependencyNode) p_depmap.get(compKey)).isPatch()) {
								mostNeededNode = compKey;
							}
						}
					}
					sortedKeys.add(mostNeededNode);
					log += "\n  possible circular reference found; pushing " //$NON-NLS-1$
							+ mostNeededNode + " (" + mostDependents + " dependents)"; //$NON-NLS-1$ //$NON-NLS-2$
				}

				//remove sorted elements from next pass and mark them resolved
				for (String prevSortedKey : (List<String>) sortedKeys) {
					// This removes every key sorted so far, not just those from this pass.
					// Repeated removals find nothing to remove.
					p_depmap.remove(prevSortedKey);
					for (DependencyNode node : (Collection<DependencyNode>) p_depmap
							.values()) {
						node.removeResolved(prevSortedKey);
					}
				}

				//a last ditch effort to prevent an infinite loop
				if (passCount++ > totalFeatures) {
					// With totalFeatures = 3, the check throws on the fifth pass even if that pass
					// emptied the map. The catch then returns the original order.
					throw new Exception(
							"forced break out of sorting loop, too many iterations"); //$NON-NLS-1$
				}

			}

			return sortedKeys;

		} catch (Exception e) {
			MqLogger.getInternalLogger().log(Level.WARNING,
					"MCP153E0326: Error sorting dependencies", e); //$NON-NLS-1$
			lastException = e;
		}

		return originalKeys;
	}

	//find the features providing the given import
	private List findFeatureImports(String p_dependent, IImport p_import,
			List plugins) {
		List matches = new ArrayList();
		// The rule decides which provider versions count. Every rule except perfect also needs the
		// provider version to be at least the required one.
		int matchRule = p_import.getRule();

		String importId = p_import.getVersionedIdentifier().getIdentifier();

		Version requiredVersion = new FeatureVersion(p_import.getVersionedIdentifier())
				.getOsgiVersion();

		// scan all plugins for this id, could have several version matches
		for (String provided : (List<String>) plugins) {

			if (provided.startsWith(importId + '_')) {
				String id = provided.substring(0, provided.indexOf(" ")); //$NON-NLS-1$
				String fid = provided.substring(id.length() + 1);
				Version providedVersion = Version.parseVersion(id.substring(importId
						.length() + 1));

				// Stays null when no rule matches. Perfect compares strings, so the id must equal
				// the import id plus the OSGi form of the required version.
				String matchedFeature = null;

				//perfect: exact version
				if (matchRule == IImport.RULE_PERFECT
						&& id.equals(importId + '_' + requiredVersion)) {
					matchedFeature = fid;
				}

				//greater or equal / none: any version at least the required one
				if (matchRule == IImport.RULE_GREATER_OR_EQUAL
						|| matchRule == IImport.RULE_NONE) {

					if (providedVersion.compareTo(requiredVersion) >= 0) {
						matchedFeature = fid;
					}
				}

				//compatible: same major version
				if (matchRule == IImport.RULE_COMPATIBLE) {
					// E.g. for required 2.1, version 2.3 matches, but 3.0 and 2.0 do not.
					if (providedVersion.getMajor() == requiredVersion.getMajor()
							&& providedVersion.compareTo(requiredVersion) >= 0) {
						matchedFeature = fid;
					}
				}

				//equivalent: same major and minor version
				if (matchRule == IImport.RULE_EQUIVALENT) {
					// E.g. for required 2.1.0, version 2.1.5 matches, but 2.2.0 does not.
					if (providedVersion.getMajor() == requiredVersion.getMajor()
							&& providedVersion.getMinor() == requiredVersion.getMinor()
							&& providedVersion.compareTo(requiredVersion) >= 0) {
						matchedFeature = fid;
					}
				}

				// A self-match discards all matches for this import, including earlier ones.
				if (p_dependent.equals(matchedFeature)) {
					log += "\n  possible self-dependency: " + p_dependent + "  =>  " + id; //$NON-NLS-1$ //$NON-NLS-2$
					matches = null;
					break;
				}
				if (matchedFeature != null) {
					matches.add(matchedFeature);
				}

			}
		}

		return matches;
	}

}
