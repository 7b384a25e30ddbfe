package standin.client;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Startup options and notes.ini settings that change how the plug-in starts and stops. */
public class StartupSettingsIT {

	/** "disable", on the client's command line or in MC_ECLIPSE_OPTIONS, leaves the queue unserved. */
	@Test
	public void disableLeavesTheQueueUnserved() throws Exception {
		try (RunningClient client = new RunningClient("", Map.of(), List.of(), "-marvelclient", "Disable;other")) {
			assertTrue(client.output(), client.awaitOutput("Plugin disabled via startup options", 60));
			assertFalse(new File(client.data, "queues/" + SendRequest.REQUEST_QUEUE).exists());
		}
		try (RunningClient client = new RunningClient("", Map.of("MC_ECLIPSE_OPTIONS", "disable"), List.of(ClientIT.request("syn", "")))) {
			assertTrue(client.output(), client.awaitOutput("Plugin disabled via startup options", 60));
			assertTrue(SendRequest.read(SendRequest.DEFAULT_RETURN_QUEUE, 3000, 1).isEmpty());
		}
	}

	/** MC_PluginLogLevel=FINE drops FINEST records; MC_PluginFlushPrefs=false skips the flush at shutdown. */
	@Test
	public void logLevelAndNoFlushAtShutdown() throws Exception {
		RunningClient client = new RunningClient("MC_PluginLogLevel=FINE\nMC_PluginFlushPrefs=false", Map.of(), List.of());
		try (client) {
			client.awaitListener().logToFile().answer("getVersion", "");
		}
		String log = Files.readString(client.logFile.toPath());
		assertTrue(log, log.contains("skipping auto-preference flush at shutdown due to notes.ini setting"));
		assertFalse(log, log.contains("Finding action for"));
	}
}
