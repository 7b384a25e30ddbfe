/*
 * Keeps the client's runtime state in one lazily created singleton and offers static helpers for
 * reflection, OSGi bundles, update-site features and URL or path conversion. The state covers
 * several things: workspace readiness with queued actions handed to a thread once ready, a
 * community id-to-host map, activity timing against a 15-second timeout, shutdown timing, a cached
 * Notes client version and per-action request counters. activateFeatures ties the helpers
 * together. It collects plugin paths from features and their included features, installs each
 * bundle, orders the new bundles with BundleDependencyResolver and starts them in that order. Most
 * helpers log failures and return null, false or an empty string. The XML writers,
 * installBundleFromPath and toUrl instead pass the original throwable on unchecked through
 * rethrow. A boolean read from NotesIniConfigHolder switches the URL code between plain
 * java.net.URL parsing and URI-based parsing.
 */
package com.drarono.marvelclient;

import lombok.SneakyThrows;
import com.ibm.collaboration.realtime.im.community.Community;
import com.drarono.marvelclient.sametime.NameMatcher;
import com.drarono.marvelclient.sametime.ServerConfigRegistry;
import com.drarono.marvelclient.sametime.ResetListener;
import com.drarono.marvelclient.updatetools.BundleDependencyResolver;
import com.drarono.marvelclient.updatetools.FeatureEntry;
import com.drarono.marvelclient.updatetools.FeatureInfo;
import com.drarono.marvelclient.updatetools.FeatureVersion;
import com.drarono.rpc.logging.MqLogger;
import com.drarono.rpc.mqrequest.ActionRequest;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.resolver.BundleDescription;
import org.eclipse.osgi.service.resolver.PlatformAdmin;
import org.eclipse.osgi.service.resolver.State;
import org.eclipse.update.configuration.IConfiguredSite;
import org.eclipse.update.configuration.ILocalSite;
import org.eclipse.update.configurator.ConfiguratorUtils;
import org.eclipse.update.configurator.IPlatformConfiguration;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.IFeatureReference;
import org.eclipse.update.core.IIncludedFeatureReference;
import org.eclipse.update.core.IPluginEntry;
import org.eclipse.update.core.ISite;
import org.eclipse.update.core.ISiteFeatureReference;
import org.eclipse.update.core.PluginEntry;
import org.eclipse.update.core.SiteManager;
import org.eclipse.update.internal.core.ConfiguredSite;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.Version;
import org.osgi.service.startlevel.StartLevel;

/*
 * Singleton holding runtime state of the client (workspace readiness, activity, shutdown,
 * communities) together with static helpers for reflection, bundles, update-site features
 * and URL/path conversion.
 */
public class EclipseRuntime {

	private volatile long initTime = 0L;
	private volatile boolean initialized = false;
	private volatile boolean workspaceReady = false;

	/**
	 * Millisecond timestamps used only to build the elapsed-time log line when the workspace first
	 * becomes ready.
	 */
	private volatile long pluginStartTime;
	private volatile long loginTime;
	/**
	 * Stays 0 until the first setWorkspaceReady(true), so a later false-then-true sequence does
	 * not log or run the queued actions a second time.
	 */
	private volatile long workspaceReadyTime;
	
	/**
	 * Raw map from community id to host, created on the first add or remove; a null map is treated
	 * as empty by hasCommunity.
	 */
	private volatile Map communityHosts;
	
	/**
	 * Zero means no activity recorded, or that the last recorded activity has expired in isActive.
	 */
	private volatile long lastActivityTime;
	private volatile boolean activityTracking = true;
	private volatile boolean alwaysActive = false;
	
	private volatile boolean shuttingDown = false;
	private volatile long shutdownStartTime;

	private volatile Version notesVersion;
	/**
	 * Milliseconds of inactivity after which isActive reports false; 15000 is 15 seconds.
	 */
	private volatile int activityTimeout = 15000;
	private volatile ServerConfigRegistry serverConfigRegistry;
	/**
	 * Package-visible raw list of action strings. It is created on the first queued action and
	 * stays null while none is queued, and setWorkspaceReady starts the action thread only when it
	 * is non-null.
	 */
	volatile List workspaceReadyActions;
	
	private volatile String rootPath = "";

	/**
	 * Both maps are keyed by ActionRequest.getActionId() and created on first use by
	 * assignSequence and nextRequestCount respectively.
	 */
	private volatile Map requestSequences;
	private volatile Map requestCounts;

	/**
	 * Package-private so that instances come from getInstance rather than from callers outside the
	 * package.
	 */
	EclipseRuntime() {
	}

	/**
	 * The nested holder class creates INSTANCE the first time it is loaded, so the singleton is
	 * built on the first call without explicit locking.
	 */
	public static EclipseRuntime getInstance() {
		return EclipseRuntimeHolder.INSTANCE;
	}

	public final synchronized boolean isWorkspaceReady() {
		return workspaceReady;
	}

	public final synchronized void setWorkspaceReady(boolean ready) {
		workspaceReady = ready;
		// Only the first transition to true records the time, logs and launches the actions; later
		// calls just update the flag.
		if (ready && workspaceReadyTime == 0L) {
			workspaceReadyTime = System.currentTimeMillis();
			// When the property is absent, eclipseStart stays empty and adds nothing to the log
			// line.
			String eclipseStart = System.getProperty("eclipse.startTime", "");
			if (eclipseStart.length() > 0) {
				try {
					long startTime = Long.parseLong(eclipseStart);
					// Example: a property value of 1000 and a ready time of 4500 append "elapsed
					// time since eclipse start: 3500".
					eclipseStart = "; elapsed time since eclipse start: " + (workspaceReadyTime - startTime);
				} catch (Exception e) {
				}
			}
			MqLogger.getInternalLogger().log(Level.FINE, "MCP012M0054: Workspace is ready. Elapsed time since login: "
					+ (workspaceReadyTime - loginTime) + "; elapsed time since plugin startup: "
					+ (workspaceReadyTime - pluginStartTime) + eclipseStart);
			// The thread starts while this monitor is held, and workspaceReady is already true, so
			// addWorkspaceReadyAction cannot add to the list after the thread has been launched.
			if (workspaceReadyActions != null) {
				Thread thread = new WorkspaceReadyActionThread(this);
				try {
					MqLogger.getInternalLogger().log(Level.FINE, "MCP012M0064: Adding " + workspaceReadyActions.size()
							+ " workspaceReady actions to the queue.");
					thread.start();
				} catch (Exception e) {
					MqLogger.getInternalLogger().log(Level.WARNING, "MCP012M0068: Error running  workspaceReady action thread.", e);
				}
			}
		}
	}

	// queues the action until the workspace is ready; returns false if it is ready already
	public final synchronized boolean addWorkspaceReadyAction(String action) {
		// A null or empty action is not queued but is reported as true, the same answer as a
		// queued one.
		if (action == null || action.length() == 0)
			return true;
		if (!workspaceReady) {
			if (workspaceReadyActions == null)
				workspaceReadyActions = new ArrayList();
			workspaceReadyActions.add(action);
		}
		return !workspaceReady;
	}

	public final long getPluginStartTime() {
		return pluginStartTime;
	}

	public final void setPluginStartTime(long pluginStartTime) {
		this.pluginStartTime = pluginStartTime;
	}

	public final void setLoginTime(long loginTime) {
		this.loginTime = loginTime;
	}

	/**
	 * The map is created even for a null community; a second add with the same id replaces the
	 * stored host.
	 */
	public final synchronized void addCommunity(Community community) {
		if (communityHosts == null)
			initCommunityHosts();
		if (community != null)
			communityHosts.put(community.getId(), community.getHost());
	}

	/**
	 * Presence is judged by a non-null stored host, so a community added while its getHost()
	 * returned null reads as absent.
	 */
	public final synchronized boolean hasCommunity(Community community) {
		if (communityHosts == null || community == null)
			return false;
		return communityHosts.get(community.getId()) != null;
	}

	/**
	 * Creating the map here means a later hasCommunity consults an empty map rather than the null
	 * shortcut.
	 */
	public final synchronized void removeCommunity(Community community) {
		if (communityHosts == null)
			initCommunityHosts();
		if (community != null)
			communityHosts.remove(community.getId());
	}

	/**
	 * Synchronized like its callers; the monitor is reentrant, so calling it from inside them does
	 * not block.
	 */
	private synchronized void initCommunityHosts() {
		communityHosts = new HashMap();
	}

	public final synchronized void recordActivity() {
		lastActivityTime = System.currentTimeMillis();
	}

	/**
	 * Switching tracking from off to on clears the last activity time, so activity recorded before
	 * the switch does not count.
	 */
	public final synchronized void setActivityTracking(boolean tracking) {
		if (!this.activityTracking && tracking)
			lastActivityTime = 0L;
		this.activityTracking = tracking;
	}

	// active if forced or if the last recorded activity lies within the timeout
	public final synchronized boolean isActive() {
		if (activityTracking)
			return false;
		if (alwaysActive)
			return true;
		if (lastActivityTime == 0L)
			return false;
		// A negative timestamp is treated the same as no activity.
		if (lastActivityTime < 0L)
			return false;
		long elapsed = System.currentTimeMillis() - lastActivityTime;
		// Example: last activity at 100000 and now 116000 gives 16000 > 15000, so the time is
		// cleared and false is returned; exactly 15000 elapsed still counts as active.
		if (elapsed > activityTimeout) {
			lastActivityTime = 0L;
			return false;
		}
		return true;
	}

	public final synchronized boolean isShuttingDown() {
		return shuttingDown;
	}

	public final synchronized void setShuttingDown(boolean flag) {
		shuttingDown = true;
		// The start time is taken only on the first call, so repeated calls keep measuring from
		// the original shutdown start.
		if (shutdownStartTime == 0L)
			shutdownStartTime = System.currentTimeMillis();
	}

	/**
	 * Returns 0 before shutdown has begun; otherwise returns milliseconds since the first
	 * setShuttingDown call.
	 */
	public final synchronized long getShutdownElapsedTime() {
		if (shutdownStartTime == 0L)
			return 0L;
		return System.currentTimeMillis() - shutdownStartTime;
	}

	public final void setAlwaysActive(boolean alwaysActive) {
		this.alwaysActive = alwaysActive;
	}

	public static ResetListener getSametimeListener() {
		Activator activator = Activator.getInstance();
		// Reads the listener field straight from the Activator singleton; whatever it holds,
		// including null, is returned.
		return activator.sametimeListener;
	}

	public final Version getNotesVersion() {
		// The version is looked up lazily. A missing bundle or unparsable Bundle-Version header is
		// caught and logged, leaving null so the next call tries again.
		if (notesVersion == null) {
			try {
				Bundle bundle = findLoadableBundle("com.ibm.notes.client");
				String version = bundle.getHeaders().get("Bundle-Version").toString();
				notesVersion = new Version(version);
			} catch (Exception e) {
				MqLogger.getInternalLogger().log(Level.WARNING, "MCP012E0216: Error getting Notes client version", e);
			}
		}
		return notesVersion;
	}

	public final synchronized ServerConfigRegistry getServerConfigRegistry() {
		// Created lazily under this monitor, so all callers share one registry.
		if (serverConfigRegistry == null)
			serverConfigRegistry = new ServerConfigRegistry();
		return serverConfigRegistry;
	}

	public final String getRootPath() {
		return rootPath;
	}

	public final void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}

	// the first request of a key keeps its own sequence, later ones get the next number
	public final void assignSequence(ActionRequest request) {
		if (requestSequences == null)
			requestSequences = new HashMap();
		if (request == null)
			return;
		// Example: the first request for action "A" with sequence 5 stores 5 and is left
		// unchanged. The next "A" request is set to 6, and 6 is stored.
		String key = request.getActionId();
		if (!requestSequences.containsKey(key)) {
			requestSequences.put(key, request.getSequence());
			return;
		}
		int sequence = (Integer) requestSequences.get(key);
		sequence++;
		request.setSequence(sequence);
		requestSequences.put(key, sequence);
	}

	/**
	 * Returns 1 for the first request of an action id, then 2, 3 and so on; a null request returns
	 * 0 and stores nothing, though the map is still created.
	 */
	public final int nextRequestCount(ActionRequest request) {
		if (requestCounts == null)
			requestCounts = new HashMap();
		if (request == null)
			return 0;
		String key = request.getActionId();
		int count = 0;
		if (requestCounts.containsKey(key))
			count = (Integer) requestCounts.get(key);
		count++;
		requestCounts.put(key, count);
		return count;
	}
	
	public static void writeElement(Writer out, String name, String value) {
		try {
			writeOpenTag(out, name, false);
			// A null or empty value writes an empty element such as <name></name>. Only the value
			// is escaped; the tag name is written as given.
			if (value != null && value.length() != 0) {
				char[] chars = value.toCharArray();

				for (int i = 0; i < chars.length; ++i) {
					char c = chars[i];
					if (c == '&')
						out.append("&amp;");
					else if (c == '<')
						out.append("&lt;");
					else if (c == '>')
						out.append("&gt;");
					else if (c == '\"')
						out.append("&quot;");
					else
						out.append(c);
				}
			}

			writeCloseTag(out, name, false);
		} catch (Throwable e1) {
			// rethrow's return type lets this be written as a throw statement, but rethrow itself
			// throws the original throwable, so an IOException escapes unwrapped and undeclared.
			throw rethrow(e1);
		}
	}

	public static void writeOpenTag(Writer writer, String name, boolean newLine) {
		try {
			// The tag is written with no attributes and no escaping of the name; newLine only adds
			// a trailing newline for readability.
			writer.append('<').append(name).append('>');
			if (newLine)
				writer.append('\n');
		} catch (Throwable e1) {
			throw rethrow(e1);
		}
	}

	public static void writeCloseTag(Writer writer, String name, boolean newLine) {
		try {
			writer.append('<').append('/').append(name).append('>');
			if (newLine)
				writer.append('\n');
		} catch (Throwable e1) {
			throw rethrow(e1);
		}
	}

	public static String invokeStringMethod(Object target, String methodName,
			String defaultValue) {
		String result = defaultValue;
		Object o = invokeNoArgMethod(target, methodName);
		// A result that is not a String gives the default value.
		if (o instanceof String) {
			result = (String) o;
		}
		return result;
	}

	/**
	 * getMethod finds only public methods, inherited ones included. A null target, a missing
	 * method or a throwing method all yield null, which cannot be told apart from a void method or
	 * a null result.
	 */
	public static Object invokeNoArgMethod(Object target, String methodName) {
		Object result = null;
	
		try {
			Class[] paramTypes = {};
			Object[] args = { };
			Method m = target.getClass().getMethod(methodName, paramTypes);
			result = m.invoke(target, args);
		} catch (NoSuchMethodException e) {
			MqLogger.getInternalLogger().log(Level.FINEST, "MCP038M2157: " + methodName + " not found");
		} catch (Exception e) {
			MqLogger.getInternalLogger().log(Level.FINE, "MCP038M2159: Unexpected error running " + methodName, e);
		}
	
		return result;
	}
	
	/**
	 * True means the method was found and returned normally; its return value is discarded. args
	 * must match the types listed in params.
	 */
	public static boolean invokeMethod(Object target, String methodName, Object[] args, Class[] params) {
		boolean result = false;
	
		try {
			Method m = target.getClass().getMethod(methodName, params);
			m.invoke(target, args);
			result = true;
		} catch (NoSuchMethodException e) {
			MqLogger.getInternalLogger().log(Level.FINEST, "MCP038M2183: " + methodName + " not found");
		} catch (Exception e) {
			MqLogger.getInternalLogger().log(Level.FINE, "MCP038M2185: Unexpected error running " + methodName, e);
		}
	
		return result;
	}

	public static Object getFieldValue(Object target, String fieldName) {
		Object result = null;
		
		try {
		    Class cls = target.getClass();
		    // getDeclaredFields covers only the runtime class itself, so fields declared in
		    // superclasses are never found and give null.
		    Field[] fields = cls.getDeclaredFields();
		    for(int i=0; i<fields.length; i++) {
		        String fname = fields[i].getName();
		        if (fieldName.equals(fname)) {
		            try {
		                // setAccessible lets private fields be read; field names are unique within
		                // one class, so at most one iteration matches.
		                fields[i].setAccessible( true );
		                result = fields[i].get( target );
		            } catch (IllegalAccessException e) {
		            	MqLogger.getInternalLogger().log(Level.WARNING, "MCP048E0748: Error getting field value");
		            }
		        }
		    }
		} catch (Exception e) {
			MqLogger.getInternalLogger().log(Level.FINEST, "MCP048E0752: error getting object info", e);
		}
		
		return result;
	}
	
	private volatile boolean sametimeInitialized = false;
	
	public static Bundle findBundleBySymbolicName(String symbolicName) {
		Bundle result = null;
		
		// Returns the first installed bundle with that name in whatever state it is in, or null
		// when none matches.
		BundleContext context = Activator.getBundleContext();
		Bundle[] installedBundles = context.getBundles();
		for (int i=0; i<installedBundles.length; i++) {
			if (installedBundles[i].getSymbolicName().equals(symbolicName)) {
				result = installedBundles[i];
				break;
			}
		}
		
		return result;
	}

	public static String describeBundleState(Bundle bundle) {
		if (bundle == null)
			return "NULL";
		String state = "UNKNOWN";
		// Maps the OSGi state constants to their names; any other value gives "UNKNOWN" and a null
		// bundle gives "NULL".
		switch (bundle.getState()) {
			case Bundle.ACTIVE:
				state = "ACTIVE";
				break;
			case Bundle.INSTALLED:
				state = "INSTALLED";
				break;
			case Bundle.RESOLVED:
				state = "RESOLVED";
				break;
			case Bundle.STARTING:
				state = "STARTING";
				break;
			case Bundle.STOPPING:
				state = "STOPPING";
				break;
			case Bundle.UNINSTALLED:
				state = "UNINSTALLED";
				break;				
		}
		
		return state;
	}
	
	/**
	 * Every installed bundle's symbolic name is passed to the matcher; the result is an empty
	 * array, not null, when nothing matches.
	 */
	public static Bundle[] findBundlesMatching(NameMatcher matcher) {
		ArrayList result = new ArrayList();
		BundleContext context = Activator.getBundleContext();
		Bundle[] installedBundles = context.getBundles();
		for (int i=0; i<installedBundles.length; i++) {
			if (matcher.matches(installedBundles[i].getSymbolicName())) {
				result.add(installedBundles[i]);
			}
		}
		return (Bundle[])result.toArray(new Bundle[0]);
	}
	
	public static Bundle findActiveBundle(String symbolicName) {
		Bundle result = null;
		
		BundleContext context = Activator.getBundleContext();
		Bundle[] installedBundles = context.getBundles();
		for (int i=0; i<installedBundles.length; i++) {
			// A same-named bundle in another state is skipped and the search goes on, so a later
			// ACTIVE or STARTING copy can still be found.
			if (installedBundles[i].getSymbolicName().equals(symbolicName)) {
				// only a bundle that is ACTIVE or STARTING counts
				if (installedBundles[i].getState() == Bundle.ACTIVE ||
						installedBundles[i].getState() == Bundle.STARTING) {
					result = installedBundles[i];
					break;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the first bundle with the given symbolic name that is ACTIVE, STARTING or RESOLVED,
	 * i.e. one that is ready to load classes from.
	 */
	public static Bundle findLoadableBundle(String symbolicName) {
		Bundle result = null;
		
		BundleContext context = Activator.getBundleContext();
		Bundle[] installedBundles = context.getBundles();
		for (int i=0; i<installedBundles.length; i++) {
			if (installedBundles[i].getSymbolicName().equals(symbolicName)) {
				if (installedBundles[i].getState() == Bundle.ACTIVE ||
						installedBundles[i].getState() == Bundle.STARTING ||
						installedBundles[i].getState() == Bundle.RESOLVED) {
					result = installedBundles[i];
					break;
				}
			}
		}
		
		return result;
	}
	
	
	public static Bundle installBundleFromPath(String path) {
		Bundle result = null;
		
		try {
			// if the file name (up to the last '_') matches an existing bundle, return null
			// instead of installing it again
			try {
				// Example: "../plugins/com.a.b_1.0.0.jar" puts j at the last '_' and i at the '/'
				// before it, giving "com.a.b". Without any '_' the substring call throws; that is
				// logged here and the install still goes ahead.
				int j = path.lastIndexOf('_');
				int i = Math.max(path.lastIndexOf('/', j), path.lastIndexOf('\\', j));
				String bundleName = path.substring(i+1, j);
				Bundle b = findBundleBySymbolicName(bundleName);
				if (b != null) {
					MqLogger.getInternalLogger().log(Level.FINE, "MCP140M0132: bundle " + bundleName + " already installed");
					// Returning null signals "already present", so activateFeatures neither
					// records nor starts such a plugin.
					return null;
				}
			} catch (Exception ex) {
				MqLogger.getInternalLogger().log(Level.FINE, "MCP140M0135: Could not parse filepath", ex);
			}
			
			// relative paths and paths with a leading slash get no extra slash

			String refPath = (path.startsWith("..") || path.startsWith("/")) ? "reference:file:" : "reference:file:/";
			// Example: "C:/x/a.jar" becomes "reference:file:/C:/x/a.jar", while "../plugins/a.jar"
			// becomes "reference:file:../plugins/a.jar". The bundle location is "update@" plus the
			// path, which activateFeatures later matches through getLocation.
			URL url = toUrl(refPath + path);
			result = Activator.getBundleContext().installBundle("update@" + path, url.openStream());
		} catch (Throwable e) {
			// Install failures, including a location already in use, propagate to the caller
			// unchecked.
			throw rethrow(e);
		}
		
		return result;
	}
	
	public static String startBundle(Bundle bundle) {
		String result = null;
		
		// Null bundles and fragments are not started and give null; otherwise the symbolic name is
		// returned even when starting failed, since failures are only logged.
		if (bundle == null || Platform.isFragment(bundle))
			return result;
		
		ServiceReference reference = Activator.getBundleContext().getServiceReference(
				StartLevel.class.getName());
		StartLevel sl = (StartLevel)Activator.getBundleContext().getService(reference);
		// The bundle's start level is set to 10 through the StartLevel service before any start
		// attempt.
		sl.setBundleStartLevel(bundle, 10);
		
		try {
		    // start(int) with the activation policy; falls back to start() where it is missing
		    Class[] paramTypes = {Integer.TYPE};
		    // START_ACTIVATION_POLICY asks the framework to honour the bundle's declared
		    // activation policy, such as lazy activation.
		    Object[] args = new Object[] { new Integer(Bundle.START_ACTIVATION_POLICY) };
			Method m = bundle.getClass().getMethod("start", paramTypes);
			m.invoke(bundle, args);
		} catch (NoSuchMethodException e) {
			MqLogger.getInternalLogger().log(Level.FINE, "MCP140M0044: start(int) not found. Trying old 8.0 method");
			try {
				bundle.start();
			} catch (Exception e1) {
				MqLogger.getInternalLogger().log(Level.FINE, "MCP140M0048: Error starting plugin (8.0)", e1);
			}
		} catch (Exception e) {
			// Exceptions from Method.invoke wrap the real error, so the cause is logged when there
			// is one.
			Throwable relevant = e.getCause() == null ? e : e.getCause();
			MqLogger.getInternalLogger().log(Level.FINE, "MCP140M0050: Error starting plugin", relevant);
		}
		
		result = bundle.getSymbolicName();
		
		return result;
	}
	
	/* loads a class from the bundle (starting it if only resolved) and invokes a static no-arg method */
	public static Object invokeBundleStaticMethod(String bundleName, String className, String methodName, boolean trySleep) {
		Object result = null;
		
		Class cls = null;
	
		try {
			Bundle installedBundle = findLoadableBundle(bundleName);

			if (installedBundle == null) {
				MqLogger.getInternalLogger().log(Level.WARNING, "MCP140M0265: bundle not found");
				return result;
			}
			
			// Bundles already ACTIVE or STARTING are used as they are. A RESOLVED one is started
			// and must end up ACTIVE, otherwise null is returned.
			if (installedBundle.getState() == Bundle.RESOLVED) {
				installedBundle.start();
				if (installedBundle.getState() != Bundle.ACTIVE) {
					MqLogger.getInternalLogger().log(Level.WARNING, "MCP140M0271: bundle could not be started");
					return result;
				}				
			}

			try {
				cls = installedBundle.loadClass(className);
			} catch (ClassNotFoundException e1) {
				MqLogger.getInternalLogger().log(Level.WARNING, "MCP140M0283: class not found");
				return result;
			}
			
		} catch(Throwable e) {
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP140E0287: error getting class", e);
			return result;
		}
		
		try {
		    Method method = cls.getMethod(methodName);
		    // The method must be public, static and take no arguments; an instance method or a
		    // failure in the call is logged and gives null.
		    result = method.invoke(null); // invoke as static
		} catch (Exception e) {
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP140E0296: error initializing class", e);
			return result;
		}
		
		return result;
	}	
	
	public static PlatformAdmin getPlatformAdmin() {
		PlatformAdmin platformAdmin = null;
		try {
			BundleContext context = Activator.getBundleContext();
			// Returns null when the service is not registered or the lookup fails; callers such as
			// activateFeatures then fail on first use.
			ServiceReference admin = context.getServiceReference(PlatformAdmin.class.getName());
			if (admin == null) {
				MqLogger.getInternalLogger().log(Level.WARNING, "MCP140E0315: Platform admin service not available.");  		
			} else {
				platformAdmin = (PlatformAdmin)context.getService(admin );
			}
		} catch (Exception e) {
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP140E0320: Error getting Platform admin service", e);  		
		}
		return platformAdmin; 
	}
	
	/**
	 * A null reference or any error in formatting the identifier gives null.
	 */
	public static String getFeatureVersionString(IFeatureReference f) {
		String result = null;
		try {
			if ( f != null) {
				result = FeatureVersion.toVersionString(f.getVersionedIdentifier());
			}
		}catch (Exception e) { }
		return result;
	}

	// version strings of features; call findInstalledFeature or findConfiguredFeature for the reference itself
	public static String getInstalledFeatureVersion(String fname) {
		return getFeatureVersion(fname, false);
	}
	
	public static String getConfiguredFeatureVersion(String fname) {
		return getFeatureVersion(fname, true);
	}

	private static String getFeatureVersion(String fname, boolean configured) {
		return getFeatureVersionString(findFeatureReference(fname, configured));
	}

	public static IFeatureReference findInstalledFeature(String fname) {
		return findFeatureReference(fname, false);
	}

	
	public static IFeatureReference findConfiguredFeature(String fname) {
		return findFeatureReference(fname, true);
	}

	/**
	 * Scans every configured site and matches ids case-insensitively, keeping the newest version
	 * across all sites; on equal versions the earlier one wins because isNewerThan is strict.
	 * Example: x 1.0 on the first site and x 1.2 on the second returns the 1.2 reference. Errors
	 * are logged and whatever was found so far is returned.
	 */
	private static IFeatureReference findFeatureReference(String fname, boolean configured) {
		IFeatureReference result = null;

		try {
			ILocalSite site = SiteManager.getLocalSite();
			IConfiguredSite[] sites = site.getCurrentConfiguration().getConfiguredSites();

			for (int i = 0; i < sites.length; ++i) {
				IConfiguredSite configSite = sites[i];

				FeatureVersion maxVersion = null;

				if (result != null)
					maxVersion = new FeatureVersion(result
							.getVersionedIdentifier());

				if (configSite != null) {
					fname = fname.toLowerCase();
					IFeatureReference[] features = configSite.getSite()
							.getFeatureReferences();
					// With configured set, only the site's configured features are searched;
					// otherwise all feature references the site lists are searched.
					if (configured)
						features = configSite.getConfiguredFeatures();

					for (int j = 0; j < features.length; ++j) {
						String id = features[j].getVersionedIdentifier()
								.getIdentifier().toLowerCase();
						if (id.equals(fname)) {
							FeatureVersion otherVersion = new FeatureVersion(
									features[j].getVersionedIdentifier());

							// choose whichever is newer
							if (maxVersion == null
									|| otherVersion.isNewerThan(maxVersion)) {
								result = features[j];
								maxVersion = otherVersion;
							}
						}

						// check for relative path, which is a hint that platform.xml
						// is internally inconsistent
						if (id.startsWith("file:")) {
							MqLogger
									.getInternalLogger()
									.log(Level.WARNING,
											"MCP143M0105: WARNING possibly misconfigured feature "
													+ id
													+ ". You might need to compare your platform.xml file with your installed plugins. This could cause new plugin installs, uninstalls, or updates to fail.");
						}
					}
				}
			}
		} catch (Exception ex) {
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP143E0045: Error getting features from local sites", ex);
		}

		return result;
	}
	
	/**
	 * Returns the first feature whose id matches case-insensitively and whose formatted version
	 * string equals the given one exactly; only site feature references are searched, not the
	 * configured list.
	 */
	public static IFeatureReference findFeatureByVersion(String fname, String version) {
		IFeatureReference result = null;
		
		try {
			fname = fname.toLowerCase();
			ILocalSite site = SiteManager.getLocalSite();
			IConfiguredSite[] sites = site.getCurrentConfiguration()
					.getConfiguredSites();

			for (int i = 0; i < sites.length; ++i) {
				ISiteFeatureReference[] features = sites[i].getSite()
						.getFeatureReferences();
				for (int j = 0; j < features.length; ++j) {
					String id = features[j].getVersionedIdentifier()
							.getIdentifier().toLowerCase();
					if (id.equals(fname)) {
						String v = getFeatureVersionString(features[j]);
						if (v.equals(version)) {
							result = features[j];
							return result;
						}
					}
				}
			}
		} catch (Exception ex) {
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP143E0085: Error getting features from local sites", ex);
		}
		
		return result;
	}
	
	@SneakyThrows
	public static IFeatureReference pickFeatureReference(IFeatureReference[] refs, String fname, String version) {
		IFeatureReference result = null;
		
		// An empty or null version picks the newest matching reference by FeatureVersion
		// comparison. Otherwise the first reference whose FeatureInfo version string equals the
		// given one is taken, and null is returned if none does.
		if (version == null || version.length() == 0) {
			// find the max version
			FeatureVersion maxVersion = null;
			for (int i=0; i<refs.length; i++) {
				FeatureInfo inf = FeatureInfo.fromReference(refs[i]);
				if (inf.getFeatureId().equalsIgnoreCase(fname)) {
					FeatureVersion refVersion = new FeatureVersion(refs[i].getVersionedIdentifier());
					if (maxVersion == null || refVersion.isNewerThan(maxVersion)) {
						maxVersion = refVersion;
						result = refs[i];
					}
				}
			}
		} else {
			for (int i=0; i<refs.length; i++) {
				FeatureInfo inf = FeatureInfo.fromReference(refs[i]);
				if (inf.getFeatureId().equalsIgnoreCase(fname) && inf.getFeatureVersion().equals(version)) {
					result = refs[i];
					break;
				}
			}
		}
		
		return result;
	}		
		
	// installs the plugins of the given features (and their included features) and starts them
	// in dependency order
	public static boolean activateFeatures(ArrayList fv) {
		boolean result = false;
		
		try {
			// A null workspace site, or a null PlatformAdmin further down, raises an exception
			// that the outer catch logs, and false is returned.
			IConfiguredSite site = findWorkspaceSite();
			IFeatureReference[] refs = site.getFeatureReferences();

		    LinkedHashMap plugins = new LinkedHashMap();
		    LinkedHashMap fragmentPlugins = new LinkedHashMap();
		    
		    Iterator i = fv.iterator();
		    while(i.hasNext()) {
		    	FeatureEntry fe = (FeatureEntry)i.next();
		    	String fname = fe.getFeatureId();
		    	String version = fe.getVersion();
				for (int j=0; j<refs.length; j++) {
					// Here the id and the version string must match exactly, case included, unlike
					// the case-insensitive finders above.
					if (refs[j].getVersionedIdentifier().getIdentifier().equals(fname) &&
							FeatureVersion.toVersionString(refs[j].getVersionedIdentifier()).equals(version)) {
						collectFeaturePlugins(fname, refs[j], site, plugins, fragmentPlugins, "");
						break;
					}
				}
		    }
		    
		    /* fragments are installed together with the plugins */
		    plugins.putAll(fragmentPlugins);
		    
		    if (plugins.size() == 0) {
				MqLogger.getInternalLogger().log(Level.FINE, "MCP143E0405: No plugins found to activate");
		    	return result;
		    }
		    
		    PlatformAdmin pa = EclipseRuntime.getPlatformAdmin();
			// getState(false) asks PlatformAdmin for a read-only resolver state, used only to turn
			// bundle ids into BundleDescriptions.
			State pstate = pa.getState(false);
			BundleDependencyResolver resolver = new BundleDependencyResolver();
				    
		    // install all bundles first and map their descriptions for ordering
			HashMap pluginDescriptionMap = new HashMap();
		    Set pluginPaths = plugins.keySet();
		    // The keys are copied to an array first because the loop adds location keys to
		    // plugins; iterating the live key set while putting would throw
		    // ConcurrentModificationException.
		    Object[] pluginPathArray = new String[pluginPaths.size()];
		    pluginPaths.toArray(pluginPathArray);

		    for (int j=0; j<pluginPathArray.length; ++j) {
		    	try {
		    		// fragments are installed but not started
		    		Bundle installedBundle = installBundleFromPath((String)pluginPathArray[j]);
		    		// Only bundles that this call newly installed, that are still in the INSTALLED
		    		// state and that are not fragments go on to be ordered and started. A failed
		    		// install is logged and the loop moves on to the next path.
		    		if ( installedBundle != null && 
		    				installedBundle.getState() == Bundle.INSTALLED &&
		    				!fragmentPlugins.containsKey(pluginPathArray[j])) {
		    			// From here on, plugins also maps the bundle location to the Bundle. The
		    			// start loop below looks bundles up by desc.getLocation() through this entry, while the
		    			// path keys keep null values.
		    			plugins.put(installedBundle.getLocation(), installedBundle);
		    			
		    			// convert bundle ids to descriptions and start from the list of descriptions
		    		    BundleDescription desc = pstate.getBundle(installedBundle.getBundleId());
		    		    pluginDescriptionMap.put(BundleDependencyResolver.bundleKey(desc), desc);
		    		}
		    	} catch (Exception e) {
		    		Throwable cause = e.getCause() == null ? e : e.getCause();
		    		MqLogger.getInternalLogger().log(Level.FINE, "MCP143E0420: Early install failed for " + pluginPathArray[j], cause);
		    	}
		    }
		    
		    if (pluginDescriptionMap.size() == 0) {
				MqLogger.getInternalLogger().log(Level.FINE, "MCP143E0425: No plugins are ready to start");
		    	return result;
		    }
		    
		    BundleDescription[] descriptions = new BundleDescription[pluginDescriptionMap.size()];
		    pluginDescriptionMap.values().toArray(descriptions);
		    
		    // The resolver returns the keys of the given descriptions in the order they should be
		    // started.
		    List output = resolver.resolveBundles(descriptions);
		    
		    if (resolver.getLog().length() > 0) {
				MqLogger.getInternalLogger().log(Level.WARNING, "MCP143M0435: potential sorting issues: " + resolver.getLog());
		    }

		    Iterator iter = output.iterator();
		    while (iter.hasNext()) {
		    	String key = (String)iter.next();
		    	BundleDescription desc = (BundleDescription)pluginDescriptionMap.get(key);
		    	// The description's location equals the installed bundle's "update@" location,
		    	// which is the key put into plugins above.
		    	String path = desc.getLocation();
				MqLogger.getInternalLogger().log(Level.FINEST, "MCP143E0440: activating " + key);
				startBundle((Bundle)plugins.get(path));
		    }
		    
			// True means the ordering and start loop ran; individual start failures are only
			// logged by startBundle.
			result = true;
		} catch (Exception ex) {
			Throwable cause = ex.getCause() == null ? ex : ex.getCause();
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP143E0445: Cannot activate features", cause);
		}

		return result;
	}

	private static String relativePluginPath(IConfiguredSite configSite,
		    IPluginEntry entry) {
		String result = null;
		if (configSite != null && entry != null) {
			try {
				PluginEntry pe = entry.getAdapter(PluginEntry.class);
				// Example: id com.a with version 1.0.0 gives "com.a_1.0.0.jar", or "com.a_1.0.0/"
				// when the entry is unpacked.
				String fileName = pe.getPluginIdentifier() + "_" + pe.getPluginVersion();
				fileName += pe.isUnpack() ? "/" : ".jar";
				URL siteUrl = configSite.getSite().getURL();
				URL absPath;

				// The legacy flag resolves with java.net.URL. Otherwise the URL is built by string
				// joining with exactly one slash, and checkUrlMismatch only logs when the two
				// forms differ.
				if (NotesIniConfigHolder.INSTANCE.getBoolean("MC_PluginUseOldUrlParsing", false)) {
					absPath = new URL(siteUrl, "plugins/" + fileName);
				} else {
				    String base = siteUrl.toString();
				    String path = "plugins/" + fileName;

				    path = path.replace('\\', '/');

				    if (!base.endsWith("/") && !path.startsWith("/")) {
				        base = base + "/";
				    } 
				    absPath = EclipseRuntime.toUrl(base + path);
				    checkUrlMismatch(absPath, new URL(siteUrl, "plugins/" + fileName));
				}

				URL baseUrl = Platform.getInstallLocation().getURL();
				IPath configPath = Path.fromOSString(absPath.getFile());
				IPath platformPath = Path.fromOSString(baseUrl.getFile());
				
				// A differing device, such as another drive letter, gives an absolute portable
				// path. On systems without devices, platformPath has a null device, so this branch
				// is never taken.
				if (platformPath.getDevice() != null && !platformPath.getDevice().equalsIgnoreCase(configPath.getDevice())) { 
					// cross drive or network location- return as full path
					result = configPath.toPortableString();
				} else {
					// Example: a platform path /opt/app (2 segments) and a plugin at
					// /opt/other/plugins/a.jar share 1 segment. One "../" is added, giving
					// "../other/plugins/a.jar", which installBundleFromPath treats as relative.
					int upsNeeded = platformPath.segmentCount();
					int match =  platformPath.matchingFirstSegments(configPath);
					String relPath = "";
					for (int i=0; i<upsNeeded - match; ++i) {
						relPath += "../";
					}
					IPath upPath = new Path(relPath);
					upPath = upPath.append(configPath.removeFirstSegments(match));
					result = upPath.toPortableString();
				}

			} catch (Exception ex) {
				// On any error null is returned and a warning is logged.
				MqLogger.getInternalLogger().log(Level.WARNING, "MCP143E0280: Cannot get relative file path for " + entry.getVersionedIdentifier().toString(), ex);
			}
		}
		return result;
	}

	/*
	 * check if the platform.xml is in a consistent state
	 */
	public static String reportSiteConsistency(int fix) {
		// A fix value above 0 also removes configured feature references whose feature is not
		// installed; the returned report is empty when nothing is found.
		IConfiguredSite site = findWorkspaceSite();
		return checkSiteConsistency(site, fix);
	}
	
	private static String checkSiteConsistency(IConfiguredSite site, int fix) {
		String result = "";
		if (site == null)
			return "Site is null";
		
		try {
			// Both sides are keyed by the versioned identifier's string form.
			// Installed-but-unconfigured features are only reported, while configured-but-missing
			// ones may be removed.
			IFeatureReference[] configured = site.getConfiguredFeatures();
			HashMap configuredHash = new HashMap();
			for (IFeatureReference ref : configured)
				configuredHash.put(ref.getVersionedIdentifier().toString(), ref);				

			ISiteFeatureReference[] installed = site.getSite().getRawFeatureReferences();
			HashMap installedHash = new HashMap();
			for (ISiteFeatureReference ref : installed) {
				String key = ref.getVersionedIdentifier().toString();
				installedHash.put(key, ref);			
				if (!configuredHash.containsKey(key)) {
					result += "possibly unconfigured or uninstalled feature " + key + "\n";
				}
			}
			
			boolean changed = false;
			for (Object key : configuredHash.keySet()) {
				if (!installedHash.containsKey(key)) {
					String ending = fix > 0 ? ". Updating references.\n" : "\n";
					result += "Feature not found for " + key + ending;
					if (fix > 0) {
						((ConfiguredSite)site).getConfigurationPolicy().removeFeatureReference((IFeatureReference)configuredHash.get(key));
						changed = true;
					}
				}
			}
			
			// The platform configuration is refreshed once after all removals; a failure there is
			// added to the report rather than thrown.
			if (changed == true) {
				try {
					IPlatformConfiguration config = ConfiguratorUtils.getCurrentPlatformConfiguration();
					config.refresh();
				}catch(Throwable t) {
					result = result + "ERROR updating config: " + t.getLocalizedMessage();
				}
			}
		} catch (Exception ex) {
			result = result + "ERROR: " + ex.getLocalizedMessage();
		}
		return result;
	}
	
	// enumerate plugins of a feature and, recursively, of its included features
	private static void collectFeaturePlugins(String fname, IFeatureReference ref, IConfiguredSite configSite, HashMap plugins, HashMap fragmentPlugins, String previousDeps) {

		// features already followed are skipped
		String marker = "|" + fname + "|";
		if (previousDeps.contains(marker))
			return;
		String newDeps = previousDeps + marker;

		try {
			MqLogger.getInternalLogger().log(Level.FINE, "MCP143E0720: Getting feature plugins for " + fname);

			// ref.getFeature loads the feature; the NullProgressMonitor means no progress is
			// reported.
			IFeature feature = ref.getFeature(new NullProgressMonitor());
			// find included features

			try {
				IIncludedFeatureReference[] included = feature.getIncludedFeatureReferences();
				if (included != null) {
					IFeatureReference[] allInstalled = configSite.getFeatureReferences();

					for (int i = 0; i < included.length; ++i) {
						// follow the included feature if the installed version is the same or newer
						String name = included[i].getVersionedIdentifier()
								.getIdentifier();
						for (int j=0; j<allInstalled.length; j++) {
							if (allInstalled[j].getVersionedIdentifier().getIdentifier().equals(name)) {
								FeatureVersion otherVer = new FeatureVersion(allInstalled[j].getVersionedIdentifier());
								FeatureVersion dependVersion = new FeatureVersion(included[i].getVersionedIdentifier());
								// The included feature is followed only when an installed feature
								// with its id is the same version or newer. The included
								// reference, not the installed one, is then walked.
								if (otherVer.isNewerThan(dependVersion) || otherVer.equals(dependVersion)) {
									collectFeaturePlugins(name, included[i],
											configSite, plugins, fragmentPlugins, newDeps);
									break;
								}
							}
						}
					}
				}
			} catch (Exception ex) {
				Throwable cause = ex.getCause() == null ? ex : ex.getCause();
				MqLogger.getInternalLogger().log(Level.FINE, "MCP143E0750: Error getting feature dependencies for " + fname, cause);
			}

			IPluginEntry[] entries = feature.getPluginEntries();
			for (int i = 0; i < entries.length; ++i) {
				String relativePath = relativePluginPath(configSite, entries[i]);
				if (entries[i].isFragment() == true)
					fragmentPlugins.put(relativePath,  null);
				else
					plugins.put(relativePath,  null);
			}
		} catch (Exception ex) {
			Throwable cause = ex.getCause() == null ? ex : ex.getCause();
			MqLogger.getInternalLogger().log(Level.FINE, "MCP143E0770: Error getting feature plugins for " + fname, cause);
		}

	}

	/* string conversion routines */

	// convert a file to a file:// url string
	private static String fileToUrlString(File file) {
		String result = "";
		try {
			StringBuilder sb = new StringBuilder();
				URL url;
				if (NotesIniConfigHolder.INSTANCE.getBoolean("MC_PluginUseOldUrlParsing", false)) {
					url = file.toURL();
				} else {
					URI uri = file.toURI();
					url = uri.toURL();
					checkUrlMismatch(url, file.toURL());
				}
			sb.append("file://");
			
			sb.append(url.getFile());
			result = sb.toString();
		} catch (Exception ex) {
			// On failure the empty result is returned, and toUrlString then falls back to its
			// input.
			MqLogger.getInternalLogger().log(Level.WARNING,
					"MCP144E0044: getting file URL for: " + file, ex);
		}

		return result;
	}

	// given a local file path or a file:// url or a remote uri, convert it to a
	// UNC url
	public static String toUrlString(String s) {
		String source = s;
		String remote = source;
		String result = "";

		if (source == null)
			return result;

		String lc = source.toLowerCase();
		// get out early if it looks like a url, not a file
		if (lc.startsWith("http://"))
			return source;
		if (lc.startsWith("https://"))
			return source;
		if (lc.startsWith("jar:"))
			return source;
		if (lc.startsWith("nrpc:"))
			return source;

		try {
			remote = source;
			if (source.toLowerCase().startsWith("file:///")) {
				remote = remote.substring(8);
			}

			if (remote.toLowerCase().startsWith("file:/")) {
				remote = remote.substring(6);
			}
			// an absolute path on Unix keeps its leading '/'
			if (File.separatorChar == '/' && lc.startsWith("file:/"))
				remote = "/" + remote;

			// File.toURI makes the path absolute, so a relative input resolves against the working
			// directory.
			File file = new File(remote);
			result = fileToUrlString(file);
			if (result.length() <= 0)
				result = source;
		} catch (Exception ex) {
			MqLogger.getInternalLogger().log(Level.WARNING,
					"MCP144E0074: converting path: " + s, ex);
			result = source;
		}

		return result;
	}

	// figure out the workspace site
	public static IConfiguredSite findWorkspaceSite() {
		IConfiguredSite result = null;

		try {

			ILocalSite site = SiteManager.getLocalSite();
			IConfiguredSite[] sites = site.getCurrentConfiguration()
					.getConfiguredSites();

			for (int i = 0; i < sites.length; ++i) {
				String lc = sites[i].getSite().getURL().toString().toLowerCase();
				if (lc.endsWith("/applications/eclipse/")) {
					result = sites[i];
					break;
				}
			}

			if (result == null) {
				MqLogger.getInternalLogger().log(Level.WARNING,
						"MCP144E0094: Workspace not found in " + sites.length
								+ " sites: " + Arrays.toString(sites));
			}
		} catch (Exception ex) {
			MqLogger.getInternalLogger().log(Level.WARNING,
					"MCP144E0096: Error getting workspace site", ex);
		}

		return result;
	}

	// gets the workspace or platform path
	public static String getInstallPath() {
		String result = null;
		// The default is built from the instance location and is replaced by the workspace site's
		// file path when that site is found.
		URL installUrl = Platform.getInstanceLocation().getURL();
		result = installUrl.getPath() + "/applications/eclipse/";
		
		String msg = "\nplatform install path: " + result; 

		try {
			IConfiguredSite site = findWorkspaceSite();
			if (site != null) {
				result = site.getSite().getURL().getFile();
				msg += "\nworkspace install path: " + result; 
			}
		} catch (Exception ex) {
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP144E0121: Error getting install path", ex);
		}
		
		msg = "MCP144E0127: Install paths: " + msg;
		MqLogger.getInternalLogger().log(Level.FINEST, msg);
		return result;
	}

	// get path for the site as url string
	public static String getSitePath(ISite site) {

		// return "" instead of null
		String result = "";

		try {
			if (site != null) {
				result = site.getURL().getFile();
				result = toUrlString(result);
			}
		} catch (Exception ex) {
			MqLogger.getInternalLogger().log(Level.WARNING,
					"MCP144E0148: Error getting path from site", ex);
		}

		return result;
	}

	// return app install folder, which depends on flavor
	public static String getFrameworkPath() {
		String result = "";

		try {
			// rcp.home is preferred; otherwise "../" is appended to osgi.install.area. A trailing
			// separator is then ensured, so "C:\app" becomes "C:\app/".
			result = System.getProperty("rcp.home");
			if (result == null)
				result = System.getProperty("osgi.install.area") + "../";
			if (result.startsWith("file:"))
				result = result.substring(6);

			if (!result.endsWith("/") && !result.endsWith("\\"))
				result += "/";
		} catch (Exception ex) {
			MqLogger.getInternalLogger().log(Level.WARNING,
					"MCP144E0171: Error getting framework path", ex);
		}

		return result;
	}

	public static String canonicalPath(String source) {
		String result = source;

		try {
			// getCanonicalPath resolves "." and ".." and, where the file system allows, links; on
			// an IOException the input is returned unchanged.
			File file = new File(source);
			result = file.getCanonicalPath();
		} catch (IOException ex) {
			MqLogger.getInternalLogger().log(Level.WARNING,
					"MCP144E0191: Error normalizing file path " + source, ex);
		}

		return result;
	}
	
	/* return a url from a string fixing relative paths if needed */
	public static URL toUrl(String input) {
		String location = input;

		URL result = null;
		
		try {
			// quick exit for old string-based methods
			if (NotesIniConfigHolder.INSTANCE.getBoolean("MC_PluginUseOldUrlParsing", false)) {
				return new URL(location);
			}

			URI uri = null;
	
			try {
				if (location.toLowerCase().startsWith("file:/")) {
					try {
						// Spaces are escaped first because java.net.URI rejects a raw space. Any
						// other syntax error falls back to rebuilding the URI from a File.
						uri = new URI(location.replace(" ", "%20"));
					} catch (Exception ex) {
						// rebuild the path without the scheme and leading slashes
						location = location.substring(6);
						while (location.startsWith("/")) {
							location = location.substring(1);
						}

						if (File.separatorChar == '/') {
							location = "/" + location;
						} else {
							// without a drive letter, treat it as a UNC path
							if (location.indexOf(':') < 0) {
								location = "//" + location;
								location = location.replace("/", "\\");
							}
						}
						File file = new File(location);
						uri = file.toURI();
					}
					
					// The trailing slash is put back when the input ended with a separator.
					// File.toURI adds one only for existing directories, so without this step a
					// trailing slash could be lost.
					if (!uri.toString().endsWith("/") && (location.endsWith("/") || location.endsWith("\\"))) {
						uri = new URI(uri + "/");
					}
				} else if (location.toLowerCase().startsWith("jar:file:/")) {
					// Example: "jar:file:/C:/a b.jar!/x" converts the inner "file:/C:/a b.jar!/x"
					// through the file branch, then puts "jar:" back in front.
					URL fileUrl = toUrl(location.substring(4));
					uri = new URI("jar:" + fileUrl.toString());
				} else if (location.toLowerCase().startsWith("nrpc:/")) {
					// escape spaces and backslashes explicitly
					location = location.replace(" ", "%20");
					location = location.replace("\\", "%5C");
					uri = new URI(location);
				} else if (location.toLowerCase().startsWith("reference:file:")) {
					uri = new URI(location);
				} else {
					location = location.replace(" ", "%20");
					uri = new URI(location);
				}
			} catch (URISyntaxException e) {
				MqLogger.getInternalLogger().log(Level.FINEST, "MCP143E9000: bad url syntax for " + location, e);
				// The syntax error becomes a MalformedURLException, which the outer catch then
				// passes on unchecked.
				throw new MalformedURLException(e.getLocalizedMessage());
			}
	
			result = uri.toURL();
			// The result is compared with plain java.net.URL parsing of the original input only
			// for FINEST logging; it is not changed.
			checkUrlMismatch(result, new URL(input));
		} catch (Throwable e) {
			throw rethrow(e);
		}

		return result;

	}
	
	private static void checkUrlMismatch(URL manualUrl, URL platformUrl) {
		String manualString = manualUrl.toString();
		if (manualString.toLowerCase().startsWith("file:") || manualString.toLowerCase().startsWith("jar:")) {
			// %20 is turned back into a space for file and jar URLs so that they compare equal to
			// java.net.URL output, which keeps spaces raw.
			manualString = manualString.replace("%20", " ");
		}
		if (!manualString.equals(platformUrl.toString())) {
			MqLogger.getInternalLogger().log(Level.FINEST, "MCP143E9001: url mismatch: " + manualUrl + " != " + platformUrl);
		}
	}
	
	/**
	 * T is erased, so the cast does nothing at run time and the original throwable, checked or
	 * not, is thrown unwrapped; the RuntimeException return type only lets callers write "throw
	 * rethrow(e)".
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T
	{
		throw (T)t;
	}	
	
	/* end converters */

}
