package standin.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static standin.client.ClientIT.element;
import static standin.client.ClientIT.request;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The logging, preference, spell-check and workbench-file jobs in the running client. The tests
 * named f_ and g_ run after a restart of the client in the same data folder (see secondStart).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsIT {

	private static RunningClient client;
	private static boolean restarted;

	@BeforeClass
	public static void startClient() throws Exception {
		client = new RunningClient("MC_PluginThreadInterval=200\nMC_PluginLogLevel=4", Map.of(), List.of()).awaitListener().logToFile();
	}

	@AfterClass
	public static void closeClient() throws Exception {
		if (client != null)
			client.close();
	}

	private static String send(String type, String body) {
		return client.answer(type, body);
	}

	private static String pref(int order, String prefNode, String more) {
		return "<pref order=\"" + order + "\"><prefNode>" + prefNode + "</prefNode>" + more + "</pref>";
	}

	/** The answer's group for the pref of that order. */
	private static String group(String answer, int order) {
		return answer.replaceAll("(?s).*<pref order=\"" + order + "\">(.*?)</pref>.*", "$1");
	}

	private static File file(String path) {
		return new File(client.data, path);
	}

	/**
	 * Closes the client once and starts it again in the same data folder, after leaving what it then
	 * finds: a managed setting it was given, a view of a removed plug-in among the shared elements of
	 * workbench.xmi (written when the client closed), and a topology cache entry of an application
	 * no longer in the navigation tree.
	 */
	private static void secondStart() throws Exception {
		if (restarted)
			return;
		restarted = true;
		client.close();
		Files.writeString(file("managedsettings.properties").toPath(), "standin.test/list=given\n");
		File workbench = file("workspace/.metadata/.plugins/org.eclipse.e4.workbench/workbench.xmi");
		Files.writeString(workbench.toPath(), Files.readString(workbench.toPath()).replaceFirst("<sharedElements ",
				"<sharedElements xsi:type=\"basic:Part\" xmi:id=\"_gone\" elementId=\"standin.removed.view\"/>\n<sharedElements "));
		File topology = file("workspace/.metadata/.plugins/com.ibm.rcp.topologyhandler");
		topology.mkdirs();
		Files.writeString(new File(topology, "filebyid.map").toPath(), "standin.client.workspace=live.cache\nold.app=old.cache\n");
		new File(topology, "live.cache").createNewFile();
		new File(topology, "old.cache").createNewFile();
		client.restart();
		client.awaitListener();
	}

	@Test
	public void a_changeEclipseLogging() throws Exception {
		String answer = send("changeEclipseLogging", "<logger><name>com.drarono.rpc.mq.internal.level</name><level>finest</level></logger>"
				+ "<logger><name>standin.other</name><level>LOUD</level></logger>");
		assertEquals("4099", element(answer, "errorCode"));
		String syn = request("syn", "");
		client.send(syn, 20, 1);
		String trace = Files.readString(new File(element(answer, "fileName")).toPath());
		assertTrue(trace, trace.contains(element(syn, "ID")));
	}

	@Test
	public void b_setPreference() throws Exception {
		String list = "/instance/standin.test/list";
		String answer = send("setPreference", pref(1, list, "<value>a;b</value>")
				+ pref(2, list, "<value>c</value><action>merge</action><separators>;</separators>")
				+ pref(3, list, "<value>A</value><action>unmerge</action><separators>;</separators>")
				+ pref(4, list, "<value>x</value><matchType>2</matchType>")
				+ pref(5, list, "<value>matched</value><matchType>3</matchType><regex>B;.*</regex>")
				+ pref(6, "/instance/standin.test/temp", "<value>t</value>")
				+ pref(7, "/instance/standin.test/temp", "<action>delete</action>")
				+ pref(8, "/configuration/standin.test/where", "<value>here</value>")
				+ pref(9, "/instance/com.ibm.rcp.ui/standin.count", "<value>7</value>")
				+ pref(10, "/instance/com.ibm.notes.client.toolbars/TOGGLE_EDITING_TOOLBAR_ENABLEMENT", "<value>true</value>"));
		assertEquals(answer, "0", element(answer, "errorCode"));
		String[] values = { "a;b", "a;b;c", "b;c", "b;c", "matched", "t", "null", "here", "7", "true" };
		for (int i = 0; i < values.length; i++)
			assertEquals(group(answer, i + 1), values[i], element(group(answer, i + 1), "newNodeValue"));
		assertTrue(Files.readString(client.logFile.toPath()).contains("executing toolbar command"));
		String missing = send("setPreference", pref(1, "/instance/standin.none/key", "<value>v</value><matchType>1</matchType>"));
		assertEquals("4401", element(missing, "errorCode"));
	}

	@Test
	public void c_getPreference() {
		String answer = send("getPreference", pref(1, "/instance/standin.test/list", "") + pref(2, "/instance/standin.test/temp", "")
				+ pref(3, "/active/standin.test/where", "") + pref(4, "/default/org.eclipse.ui.workbench/RUN_IN_BACKGROUND", "")
				+ pref(5, "/active/org.eclipse.ui.workbench/RUN_IN_BACKGROUND", ""));
		assertEquals("matched", element(group(answer, 1), "currentNodeValue"));
		assertTrue(group(answer, 2).contains("<nodeValueIsNull>"));
		assertEquals("/configuration/standin.test/where", element(group(answer, 3), "prefNode"));
		assertEquals("here", element(group(answer, 3), "currentNodeValue"));
		assertEquals("true", element(group(answer, 4), "currentNodeValue"));
		assertEquals("/default/org.eclipse.ui.workbench/RUN_IN_BACKGROUND", element(group(answer, 5), "prefNode"));
	}

	@Test
	public void d_flushPreferences() throws Exception {
		assertEquals("true", element(send("flushPreferences", pref(1, "instance/standin.test", "")), "success"));
		assertEquals("false", element(send("flushPreferences", pref(1, "instance/standin.none", "")), "success"));
		assertEquals("true", element(send("flushPreferences", ""), "success"));
		String saved = Files.readString(file("workspace/.metadata/.plugins/org.eclipse.core.runtime/.settings/standin.test.prefs").toPath());
		assertTrue(saved, saved.contains("list=matched"));
	}

	@Test
	public void e_setSpellcheckWords() throws Exception {
		String answer = send("setSpellcheckWords", "<addWord>standin Zebra</addWord><addWord>standin</addWord><deleteWord>zebra</deleteWord>");
		assertEquals("[standin, Zebra]", element(answer, "wordsAdded"));
		assertEquals("[zebra]", element(answer, "wordsDeleted"));
		assertEquals(List.of("standin"), Files.readAllLines(file("dictionary/mul-XX/standard.dic").toPath()));
	}

	@Test
	public void f_preferencesSurviveARestartAndManagedOnesAreRefused() throws Exception {
		secondStart();
		String answer = send("getPreference", pref(1, "/instance/standin.test/list", "") + pref(2, "/configuration/standin.test/where", "")
				+ pref(3, "/active/standin.test/list", ""));
		assertEquals("matched", element(group(answer, 1), "currentNodeValue"));
		assertEquals("here", element(group(answer, 2), "currentNodeValue"));
		assertEquals("/ManagedSettings/standin.test/list", element(group(answer, 3), "prefNode"));
		assertEquals("given", element(group(answer, 3), "currentNodeValue"));
		String refused = send("setPreference", pref(1, "/instance/standin.test/list", "<value>mine</value>"));
		assertEquals("4402", element(refused, "errorCode"));
		assertEquals("matched", element(refused, "newNodeValue"));
	}

	@Test
	public void g_cleanWorkbenchFiles() throws Exception {
		secondStart();
		String answer = send("cleanWorkbenchFiles", "<cleanTopology>true</cleanTopology><waitForUpdate>true</waitForUpdate>");
		assertEquals(answer, "true", element(answer, "success"));
		assertFalse(Files.readString(file("workspace/.metadata/.plugins/org.eclipse.e4.workbench/workbench.xmi").toPath())
				.contains("standin.removed.view"));
		File topology = file("workspace/.metadata/.plugins/com.ibm.rcp.topologyhandler");
		String map = Files.readString(new File(topology, "filebyid.map").toPath());
		assertTrue(map, map.contains("standin.client.workspace=live.cache") && !map.contains("old.app"));
		assertTrue(new File(topology, "live.cache").exists());
		assertFalse(new File(topology, "old.cache").exists());
	}
}
