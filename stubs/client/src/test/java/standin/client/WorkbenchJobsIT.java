package standin.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static standin.client.ClientIT.element;
import static standin.client.ClientIT.request;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs on the client's window: its tabs, the masthead's shortcut buttons, the launcher and the
 * right-hand sidebar.
 */
public class WorkbenchJobsIT {

	private static RunningClient client;

	private static String send(String type, String body) {
		return client.answer(type, body);
	}

	@BeforeClass
	public static void startClient() throws Exception {
		// queued before the client starts: it runs when the window opens, before the client built
		// the masthead's shortcut-button menu
		String masthead = request("setMastheadButtons", "<event>workspaceReady</event><mq>MASTHEAD</mq>",
				"<hideButton>mail</hideButton><showButton>Workspace</showButton><showButton>thumbnails</showButton>");
		client = new RunningClient("MC_PluginThreadInterval=200\nMC_PluginLogLevel=4", Map.of(), List.of(masthead)).awaitListener().logToFile();
	}

	@AfterClass
	public static void closeClient() throws Exception {
		if (client != null)
			client.close();
	}

	/** Closed by type, and by the text of the tab's Window-menu entry; never all of them. */
	@Test
	public void startupTabs() {
		String closed = send("setStartupTabs", "<closeTab>Workspace</closeTab><closeTabRegex>getting start.*</closeTabRegex>");
		assertEquals(closed, "workspace; Discover", element(closed, "tabsClosed"));
		String all = send("setStartupTabs", "<closeTab>home</closeTab><closeTab>replication</closeTab>");
		assertEquals("4099", element(all, "errorCode"));
		assertEquals("Error: all tabs would close", element(all, "tabsClosed"));
		assertEquals("4099", element(send("setStartupTabs", "<closeTab>mail</closeTab>"), "errorCode"));
	}

	/** Retried until the client has the menu, then answered with what changed. */
	@Test
	public void mastheadButtons() {
		List<String> answers = SendRequest.read("MASTHEAD", 40_000, 1);
		assertTrue(answers.toString(), answers.toString().contains("Shortcut menu not ready yet, will try again shortly"));
		String done = answers.get(answers.size() - 1);
		assertEquals(done, "Workspace; Thumbnails", element(done, "buttonsShown"));
		assertEquals("Mail", element(done, "buttonsHidden"));
		assertEquals("", element(send("setMastheadButtons", "<hideButton>100</hideButton>"), "buttonsHidden"));
	}

	/** Launcher items hidden, bookmark icons bypassed through the theme; bad items listed. */
	@Test
	public void launcherItems() throws Exception {
		String hidden = send("launcherItemHide", "<item>Search</item><item>composite apps</item><item>Open</item>");
		assertEquals("0", element(hidden, "errorCode"));
		assertTrue(hidden, hidden.contains("Invalid action options: open; "));
		assertEquals("0", element(send("launcherItemBypass", "<item>mail</item><item>todo</item>"), "errorCode"));
		assertEquals("4099", element(send("launcherItemBypass", "<item>inbox</item>"), "errorCode"));
		// the client's launcher and bookmarks redrawn without them
		String log = "";
		for (int i = 0; i < 100 && !log.contains("bypassing icon for com.ibm.notes.client.todobookmark16x16"); i++, Thread.sleep(100))
			log = Files.readString(client.logFile.toPath());
		assertTrue(log, log.contains("hiding launcher item Search") && log.contains("hiding launcher item Composite Apps"));
		assertTrue(log, log.contains("bypassing icon for com.ibm.notes.client.mailbookmark16x16"));
	}

	/** The state set is the state the next request sees. */
	@Test
	public void sidebarState() {
		assertEquals("icons only (thin)", element(send("setSidebarState", "<state>2</state>"), "sidebarState"));
		String bad = send("setSidebarState", "<state>9</state>");
		assertEquals("4099", element(bad, "errorCode"));
		assertEquals("icons only (thin)", element(bad, "sidebarState"));
	}
}
