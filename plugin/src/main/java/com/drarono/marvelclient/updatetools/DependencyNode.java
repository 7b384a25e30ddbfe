package com.drarono.marvelclient.updatetools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A single dependency node tracking the dependencies of one feature or bundle.<br>
 */
final class DependencyNode {

	private String id;
	private boolean patch;
	/**
	 * Maps a requirement name to its candidate providers. Sorting any one candidate satisfies that
	 * requirement.
	 */
	private Map dependencies;
	private FeatureDependencyResolver owner;

	public DependencyNode(FeatureDependencyResolver p_owner, String p_id,
			boolean p_patch) {
		owner = p_owner;
		id = p_id;
		patch = p_patch;
		dependencies = new HashMap();
	}

	//number of unresolved dependency entries
	public final int dependencyCount() {
		return dependencies.size();
	}

	public final void addDependencies(String p_key, List p_deps) {
		//empty dependency lists are not stored
		if (p_deps == null || p_deps.size() == 0) {
			return;
		}
		// If the same key is given twice, only the later list is kept.
		dependencies.put(p_key, p_deps);
	}

	public final void removeResolved(String p_id) {
		if (dependencies.size() == 0) {
			return;
		}

		// Keys are copied to an array so entries can be removed while looping.
		String[] requirementKeys = (dependencies.size() == 0) ? null
				: ((String[]) dependencies.keySet().toArray(
						new String[dependencies.size()]));

		//each subkey
		for (int i = 0; i < requirementKeys.length; ++i) {
			if (((List) dependencies.get(requirementKeys[i])).contains(p_id)) {
				//clear resolved
				dependencies.remove(requirementKeys[i]);
			}
		}
	}

	//this is used in the final dependency resolution sort to determine resolved deps
	public final List collectDependencies() {
		// Returns the union of all candidates without repeats, in map iteration order.
		List dependencyList = new ArrayList();

		for (Object deps : dependencies.values()) {
			for (String dep : (List<String>) deps) {
				//no repeats!
				if (!dependencyList.contains(dep)) {
					dependencyList.add(dep);
				}
			}
		}

		return dependencyList;
	}

	public final boolean isPatch() {
		return patch;
	}

	@Override
	public final String toString() {
		String os = id;
		if (patch) {
			os += " (patch)"; //$NON-NLS-1$
		}
		os += " => " + collectDependencies(); //$NON-NLS-1$
		return os;
	}

}
