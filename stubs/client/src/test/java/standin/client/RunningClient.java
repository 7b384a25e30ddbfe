package standin.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The client stand-in with the plug-in, started in a data folder of its own (needs a display). */
final class RunningClient implements AutoCloseable {

	final File data;
	final File output;
	/** The plug-in's log file, once logToFile has set it. */
	final File logFile;
	private final ProcessBuilder builder;
	private Process process;

	/**
	 * @param notesIni lines for the client's notes.ini
	 * @param environment extra environment variables of the client
	 * @param queued request documents already on the plug-in's queue when the client starts
	 */
	RunningClient(String notesIni, Map<String, String> environment, List<String> queued, String... clientArgs)
			throws IOException {
		assertNotNull("the client needs a display: run the tests under xvfb-run", System.getenv("DISPLAY"));
		data = Files.createTempDirectory("client").toFile();
		output = new File(data, "client.log");
		logFile = new File(data, "plugin-log.xml");
		Files.writeString(new File(data, "notes.ini").toPath(), notesIni + "\n");
		System.setProperty("mc.queue.dir", new File(data, "queues").getPath());
		for (String request : queued)
			put(request);
		File[] osgi = new File("target/bundles").listFiles((d, n) -> n.startsWith("org.eclipse.osgi-"));
		List<String> command = new ArrayList<>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				osgi[0].getPath() + File.pathSeparator + "target/classes", ClientLauncher.class.getName(),
				data.getPath(), "target/bundles" + File.pathSeparator + "../target/bundles"));
		command.addAll(Arrays.asList(clientArgs));
		builder = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(output));
		builder.environment().putAll(environment);
		process = builder.start();
	}

	/** Closes the client and starts it again in the same data folder, as its user would. */
	void restart() throws IOException, InterruptedException {
		close();
		process = builder.start();
	}

	/** Puts a request on the plug-in's queue without waiting for an answer. */
	void put(String request) {
		SendRequest.returnQueue(request);
		lotus.notes.internal.MessageQueue queue = new lotus.notes.internal.MessageQueue();
		queue.create(SendRequest.REQUEST_QUEUE, 0, 0);
		queue.open(SendRequest.REQUEST_QUEUE, 0);
		queue.put(0, request, request.length(), 0, 0);
		queue.close(0);
	}

	/** Waits until the plug-in's queue listener serves the queue (it answers a syn). */
	RunningClient awaitListener() {
		long end = System.currentTimeMillis() + 90_000;
		while (System.currentTimeMillis() < end) {
			try {
				if (!send(ClientIT.request("syn", "<mq>PROBE</mq>", ""), 2, 1).isEmpty())
					return this;
			} catch (IllegalStateException notYet) {
				sleep(200);
			}
		}
		fail("the plug-in did not answer; client output:\n" + output());
		return this;
	}

	/** Sends setLogFile: the plug-in's log records, the buffered ones too, go to logFile. */
	RunningClient logToFile() {
		answer("setLogFile", "<fileName>" + logFile + "</fileName>");
		return this;
	}

	/** Sends a request of the type with the body and returns its one answer. */
	String answer(String type, String body) {
		List<String> answers = send(ClientIT.request(type, body), 60, 1);
		assertEquals(type + " got no answer", 1, answers.size());
		return answers.get(0);
	}

	/** Sends a request and collects the answers until the expected ones came or the time is up. */
	List<String> send(String request, int seconds, int expected) {
		System.setProperty("mc.queue.dir", new File(data, "queues").getPath());
		return SendRequest.send(request, seconds * 1000L, expected);
	}

	String output() {
		try {
			return Files.readString(output.toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return e.toString();
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Waits until the client's output holds the text. */
	boolean awaitOutput(String text, int seconds) {
		for (int i = 0; i < seconds * 10; i++) {
			if (output().contains(text))
				return true;
			sleep(100);
		}
		return false;
	}

	/** Closes the client as its user would: the workbench closes, then the framework stops. */
	@Override
	public void close() throws InterruptedException, IOException {
		new File(data, "stop").createNewFile();
		if (!process.waitFor(90, TimeUnit.SECONDS))
			process.destroyForcibly().waitFor();
	}
}
