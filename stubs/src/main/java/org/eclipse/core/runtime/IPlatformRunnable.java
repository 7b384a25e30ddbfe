// Stand-in for the Eclipse 3.x interface IPlatformRunnable, which the 4.x core.runtime no longer has: the
// served update manager (org.eclipse.update.core 3.2) loads it on its failure path. Packaged as a fragment
// of org.eclipse.core.runtime (bundles/org.eclipse.core.runtime.platformrunnable.MF).
package org.eclipse.core.runtime;

public interface IPlatformRunnable {

	public static final Integer EXIT_OK = Integer.valueOf(0);

	public static final Integer EXIT_RESTART = Integer.valueOf(23);

	public static final Integer EXIT_RELAUNCH = Integer.valueOf(24);

	public Object run(Object args) throws Exception;
}
