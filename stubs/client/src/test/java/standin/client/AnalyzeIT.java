package standin.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The analyze job in the running client: the report files hold what the client has. */
public class AnalyzeIT {

	private static String file(String scope, String more) {
		return "<file><scope>" + scope + "</scope><filePath>OUT</filePath>" + more + "</file>";
	}

	private static String read(File dir, String name) throws IOException {
		return Files.readString(new File(dir, name).toPath());
	}

	@Test
	public void everyScopeWritesItsReport() throws Exception {
		try (RunningClient client = new RunningClient("", Map.of(), List.of()).awaitListener()) {
			File out = new File(client.data, "reports");
			String body = (file("analyzeAll", "") + file("analyzeAll", "<singleFile>true</singleFile><checkSignatures>true</checkSignatures>"
					+ "<accept><regex>org\\.eclipse\\.ui</regex><regex>com\\.ibm\\.notes\\.client</regex></accept>")
					+ file("analyzeConfigFiles", "") + file("analyzeEclipseSettings", "") + file("analyzePluginData", "<detailLevel>1</detailLevel>")
					+ file("analyzeWidgets", "") + file("Widgets.xml", "<fileName>toolbox.xml</fileName>")).replace("OUT", out.getPath());
			String answer = client.send(ClientIT.request("analyze", body), 90, 1).get(0);
			assertEquals(answer, "0", ClientIT.element(answer, "errorCode"));
			assertEquals(answer, 18, answer.split("<elapsed>").length - 1);
			assertEquals(18, out.list().length);

			String bundles = read(out, "active_bundles.xml");
			assertTrue(bundles, bundles.contains("<id>com.drarono.marvelclient</id><version>1.0.0</version>"));
			assertTrue(bundles, bundles.contains("<id>org.eclipse.core.runtime</id>"));
			assertFalse(bundles, bundles.contains("<signed>"));
			// filtered: only the two accepted bundles, the Eclipse one signed
			String all = read(out, "eclipse_all.xml");
			assertEquals(all, 2, all.split("<plugin><name>").length - 1);
			assertTrue(all, all.matches("(?s).*<id>org.eclipse.ui</id><version>3\\.207[^<]*</version><vendor>Eclipse.org</vendor>"
					+ "<signed>true</signed><signer_name>CN=Eclipse.org Foundation.*"));
			assertTrue(all, all.contains("<id>com.ibm.notes.client</id><version>9.0.1</version><vendor></vendor></plugin>"));
			assertTrue(all, all.contains("<filter_reject>.*</filter_reject></allEclipseData>"));

			String data = client.data.getCanonicalPath();
			String ini = read(out, "eclipse_ini.xml");
			for (String props : new String[] { "framework/rcp/plugin_customization.ini</file>\n<prop><key>org.eclipse.ui.workbench/RUN_IN_BACKGROUND",
					"framework/rcp/rcplauncher.properties</file>\n<prop><key>eclipse.application",
					"workspace/.config/rcpinstall.properties</file>\n<prop><key>install.provisioning",
					"framework/rcp/deploy/jvm.properties</file>\n<prop><key>vm.name" })
				assertTrue(ini, ini.contains("<file>" + data + "/" + props));
			data = client.data.getAbsolutePath();
			String settings = read(out, "eclipse_settings.xml");
			assertTrue(settings, settings.contains("<eclipse_dir_framework>" + data + "/framework</eclipse_dir_framework>"));
			assertTrue(settings, settings.contains("<pref><node>/default/org.eclipse.ui</node><key>SHOW_PROGRESS_ON_STARTUP</key><value>false</value></pref>"));
			assertTrue(settings, settings.contains("<prop><key>rcp.data</key><value>" + data + "/workspace</value></prop>"));

			String plugins = read(out, "eclipse_plugins.xml");
			assertTrue(plugins, plugins.contains("<path>file:" + data + "/framework/rcp/eclipse/</path>\n<feature>\n<name>Instant messaging</name>"
					+ "<id>com.ibm.collaboration.realtime.application.feature</id><version>9.0.1</version><vendor>Client stand-in</vendor>\n"
					+ "<plugin><id>com.ibm.collaboration.realtime.core</id><version>9.0.1</version></plugin>\n</feature>"));
			assertTrue(plugins, plugins.contains("<id>com.ibm.collaboration.realtime.application.feature</id><version>9.0.1</version>"));
			assertTrue(plugins, plugins.contains("<component>\n<id>com.ibm.collaboration.realtime.application.feature</id>"));
			String widgets = read(out, "eclipse_widgets.xml");
			assertTrue(widgets, widgets.contains("<sidebar_app><name>People</name><id>standin.client.shelf.people</id>"));
			assertTrue(widgets, widgets.contains("<title>Instant messaging</title><id>standin.widget.im</id>"));
			assertEquals(read(out, "widgets.xml"), read(out, "toolbox.xml"));
		}
	}
}
