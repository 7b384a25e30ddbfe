package standin.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
 * The plug-in in the running client: requests sent to its queue as the client's native side does.
 * notes.ini sets a 200 ms queue interval, log level 4 (FINEST) and logged responses; the startup
 * option lognotesthreads comes through MC_ECLIPSE_OPTIONS.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClientIT {

	private static RunningClient client;
	private static File logFile;

	static String request(String type, String body) {
		return request(type, "", body);
	}

	static String request(String type, String head, String body) {
		return "<message><head><ID>" + type + "-" + System.nanoTime() + "</ID><protocol_version>1</protocol_version><type>"
				+ type + "</type><type_version>1</type_version><sequence>0</sequence>" + head + "</head><body>" + body
				+ "</body></message>";
	}

	static String element(String answer, String name) {
		return answer.replaceAll("(?s).*<" + name + ">(.*?)</" + name + ">.*", "$1");
	}

	@BeforeClass
	public static void startClient() throws Exception {
		// arrives before the first window opens, so it waits for the workspace
		String early = request("getVersion", "<event>workspaceReady</event><mq>EARLY</mq>", "");
		client = new RunningClient("MC_PluginThreadInterval=200\nMC_PluginLogLevel=4\nMC_PluginLogResponses=1",
				Map.of("MC_ECLIPSE_OPTIONS", "lognotesthreads"), List.of(early)).awaitListener();
		logFile = new File(client.data, "plugin-log.xml");
		List<String> answer = client.send(request("setLogFile", "<fileName>" + logFile + "</fileName>"), 20, 1);
		assertEquals(logFile.getPath(), element(answer.get(0), "fileName"));
	}

	@AfterClass
	public static void closeClient() throws Exception {
		if (client != null)
			client.close();
	}

	@Test
	public void a_versionAndSyn() {
		String version = client.send(request("getVersion", ""), 20, 1).get(0);
		assertEquals("0", element(version, "errorCode"));
		assertEquals("1.0.0", element(version, "versionNumber"));
		assertEquals(logFile.getPath(), element(version, "logFile"));
		String syn = client.send(request("syn", ""), 20, 1).get(0);
		assertEquals("1.0.0", element(syn, "versionNumber"));
		assertEquals("com.drarono.marvelclient", element(syn, "pluginID"));
	}

	@Test
	public void b_unknownTypeEmptyMessageAndTwoMessages() {
		assertEquals("4", element(client.send(request("noSuchType", ""), 20, 1).get(0), "errorCode"));
		assertTrue(client.send("", 3, 1).isEmpty());
		List<String> two = client.send("<messages>" + request("syn", "") + request("getVersion", "") + "</messages>", 20, 2);
		assertEquals(2, two.size());
		assertTrue(two.get(0) + two.get(1), (two.get(0) + two.get(1)).contains("<type>getVersion</type>"));
	}

	@Test
	public void c_workspaceReadyRequestWaitsForTheWindow() {
		List<String> answers = SendRequest.read("EARLY", 30_000, 1);
		assertEquals(answers.toString(), 2, answers.size());
		assertEquals("true", element(answers.get(0), "more_messages"));
		assertTrue(answers.get(0), answers.get(0).contains("Workspace not ready, action will be run later"));
		assertEquals("1.0.0", element(answers.get(1), "versionNumber"));
	}

	@Test
	public void d_actionLoggerLevelHoldsForOneRequest() throws Exception {
		client.send(request("syn", "<actionlogger><name>standin.test.trace</name><level>FINE</level></actionlogger>"), 20, 1);
		assertTrue(Files.readString(logFile.toPath()).contains("resetting logger standin.test.trace to level null"));
	}

	@Test
	public void e_notesIniSettingsAndStartupOptions() throws Exception {
		String log = Files.readString(logFile.toPath());
		assertTrue(log, log.contains("Queue interval set to 200 using ini variable MC_PluginThreadInterval"));
		assertTrue(log, log.contains("Started Notes thread for message listener"));
		// responses are logged (FINEST) and the records before setLogFile were kept
		assertTrue(log, log.contains("&lt;versionNumber&gt;1.0.0&lt;/versionNumber&gt;"));
	}

	@Test
	public void z_closingFlushesPreferencesAndEndsTheQueueThread() throws Exception {
		client.close();
		String log = Files.readString(logFile.toPath());
		assertTrue(log, log.contains("shutdown preference flush elapsed time"));
		assertTrue(client.output(), client.output().contains("Closed Notes thread for message listener"));
	}
}
