// Stand-in for the client program's launcher (the client cannot be had here): starts Equinox with every
// bundle found in the given folders, runs the stand-in client application (a real Eclipse workbench)
// and passes the remaining arguments on as the client's command line (e.g. -marvelclient disable).
package standin.client;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public final class ClientLauncher {

	/** Bundles started eagerly, with their start level (and the client's own com.ibm.* stand-ins); the plug-in is started by the client application. */
	private static final Map<String, String> STARTED = Map.of("org.apache.felix.scr", "@2:start",
			"org.eclipse.core.runtime", "@4:start", "org.eclipse.equinox.event", "@2:start");

	/** The files of the client's data folder, from the resources data/ next to this class. */
	private static final String[] DATA_FILES = { "framework/rcp/plugin_customization.ini",
			"framework/rcp/rcplauncher.properties", "framework/rcp/deploy/jvm.properties",
			"framework/rcp/deploy/install.xml", "workspace/.config/rcpinstall.properties",
			"framework/rcp/eclipse/features/com.ibm.collaboration.realtime.application.feature_9.0.1/feature.xml",
			"toolbox.xml" };

	/**
	 * Arguments: the data folder, a path list (File.pathSeparator) of folders holding bundle jars,
	 * then the client's own command line.
	 */
	public static void main(String[] args) throws Exception {
		File data = new File(args[0]).getAbsoluteFile();
		List<String> bundles = new ArrayList<>();
		for (String dir : args[1].split(File.pathSeparator)) {
			File[] jars = new File(dir).listFiles((d, n) -> n.endsWith(".jar"));
			Arrays.sort(jars);
			for (File jar : jars) {
				String name = symbolicName(jar);
				if (name != null)
					bundles.add("reference:" + jar.getAbsoluteFile().toURI() + STARTED.getOrDefault(name, name.startsWith("com.ibm.") ? "@4:start" : ""));
			}
		}
		prepareDataFolder(data);
		Map<String, String> props = new HashMap<>();
		props.put("osgi.bundles", String.join(",", bundles));
		// the client runs at start level 10, where the plug-in starts the bundles of features it enables at once
		props.put("osgi.startLevel", "10");
		props.put("osgi.bundles.defaultStartLevel", "4");
		props.put("osgi.install.area", new File(data, "framework/rcp/eclipse").toURI().toString());
		props.put("eclipse.pluginCustomization", new File(data, "framework/rcp/plugin_customization.ini").getPath());
		props.put("osgi.configuration.area", new File(data, "configuration").toURI().toString());
		props.put("osgi.instance.area", new File(data, "workspace").toURI().toString());
		props.put("osgi.user.area", new File(data, "user").toURI().toString());
		props.put("eclipse.application", "com.ibm.notes.client.application");
		props.put("osgi.clean", "true");
		props.put("eclipse.consoleLog", "true");
		props.put("osgi.compatibility.bootdelegation", "true");
		if (System.getProperty("mc.queue.dir") == null)
			System.setProperty("mc.queue.dir", new File(data, "queues").getPath());
		if (System.getProperty("mc.notes.ini") == null)
			System.setProperty("mc.notes.ini", new File(data, "notes.ini").getPath());
		if (System.getProperty("mc.dictionary.dir") == null)
			System.setProperty("mc.dictionary.dir", new File(data, "dictionary").getPath());
		if (System.getProperty("mc.managed.settings") == null)
			System.setProperty("mc.managed.settings", new File(data, "managedsettings.properties").getPath());
		if (System.getProperty("mc.toolbox.file") == null)
			System.setProperty("mc.toolbox.file", new File(data, "toolbox.xml").getPath());
		// the client's program folder and its workspace, as the client names them
		System.setProperty("rcp.home", new File(data, "framework").getPath());
		System.setProperty("rcp.data", new File(data, "workspace").getPath());
		String[] clientArgs = Arrays.copyOfRange(args, 2, args.length);
		EclipseStarter.setInitialProperties(props);
		// the file "stop" in the data folder closes the client as its user would: the application (and so
		// the workbench) stops first (a TERM signal would reset java.util.logging before the plug-in stops)
		File stop = new File(data, "stop");
		stop.delete();
		Thread watcher = new Thread(() -> {
			while (!stop.exists() || !stopApplication())
				sleep();
		});
		watcher.setDaemon(true);
		watcher.start();
		try {
			EclipseStarter.startup(clientArgs, null);
			EclipseStarter.run(null);
		} finally {
			EclipseStarter.shutdown();
		}
		System.exit(0);
	}

	private static void sleep() {
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Stops the running application; false while there is none yet. */
	private static boolean stopApplication() {
		try {
			BundleContext context = EclipseStarter.getSystemBundleContext();
			ServiceReference<?>[] handles = context == null ? null
					: context.getServiceReferences("org.osgi.service.application.ApplicationHandle", null);
			for (ServiceReference<?> ref : handles == null ? new ServiceReference<?>[0] : handles) {
				Object handle = context.getService(ref);
				handle.getClass().getMethod("destroy").invoke(handle);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private static String symbolicName(File jar) throws IOException {
		try (JarFile jf = new JarFile(jar)) {
			if (jf.getManifest() == null)
				return null;
			String bsn = jf.getManifest().getMainAttributes().getValue("Bundle-SymbolicName");
			return bsn == null ? null : bsn.split(";")[0].trim();
		}
	}

	/**
	 * The client's data folder: notes.ini, the message queue folder and the Eclipse areas: the program
	 * (install area) in framework/rcp/eclipse, and the workspace's own update site applications/eclipse,
	 * which the platform configuration (read by the update configurator) lists after the program's;
	 * and the files of DATA_FILES that are not there yet (the program folder's settings, a feature of
	 * the program's site, the saved toolbox).
	 */
	static void prepareDataFolder(File data) throws IOException {
		new File(data, "framework/rcp/eclipse").mkdirs();
		File site = new File(data, "workspace/applications/eclipse");
		site.mkdirs();
		new File(data, "queues").mkdirs();
		File platform = new File(data, "configuration/org.eclipse.update/platform.xml");
		if (platform.getParentFile().mkdirs()) {
			try (Writer w = new FileWriter(platform)) {
				w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<config transient=\"false\" version=\"3.0\">\n"
						+ "<site enabled=\"true\" policy=\"USER-EXCLUDE\" updateable=\"true\" url=\"platform:/base/\"/>\n"
						+ "<site enabled=\"true\" policy=\"USER-EXCLUDE\" updateable=\"true\" url=\"" + site.toURI() + "\"/>\n</config>\n");
			}
		}
		for (String name : DATA_FILES) {
			File file = new File(data, name);
			if (!file.exists()) {
				file.getParentFile().mkdirs();
				try (InputStream in = ClientLauncher.class.getResourceAsStream("data/" + name)) {
					Files.copy(in, file.toPath());
				}
			}
		}
		File ini = new File(data, "notes.ini");
		if (!ini.exists()) {
			try (Writer w = new FileWriter(ini)) {
				w.write("Directory=" + data.getPath() + "\n");
			}
		}
	}
}
