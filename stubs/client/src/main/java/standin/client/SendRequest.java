// Stand-in for the client's native side (the client cannot be had here): puts one request document on
// the plug-in's queue MC_ECLIPSE_DLL_TO_PLUGIN and prints each answer read from the return queue.
// Usage: SendRequest <request file, or - for standard input> [seconds to wait, default 20] [answers to wait for]
package standin.client;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lotus.notes.internal.MessageQueue;

public final class SendRequest {

	static final String REQUEST_QUEUE = "MC_ECLIPSE_DLL_TO_PLUGIN";
	static final String DEFAULT_RETURN_QUEUE = "MC_ECLIPSE_PLUGIN_TO_DLL";
	private static final Pattern RETURN_QUEUE = Pattern.compile("<mq>\\s*([^<\\s]+)\\s*</mq>");

	public static void main(String[] args) throws IOException {
		String request = read(args[0]);
		long seconds = args.length > 1 ? Long.parseLong(args[1]) : 20;
		int expected = args.length > 2 ? Integer.parseInt(args[2]) : Integer.MAX_VALUE;
		int answers = 0;
		for (String answer : send(request, seconds * 1000, expected)) {
			System.out.println(answer);
			answers++;
		}
		System.exit(answers == 0 ? 1 : 0);
	}

	/**
	 * Sends the request and collects the answers that arrive within the time-out; stops early once
	 * the expected number of answers with more_messages false has been read.
	 */
	public static java.util.List<String> send(String request, long timeoutMillis, int expected) {
		String returnQueue = returnQueue(request);
		MessageQueue requests = new MessageQueue();
		if (requests.open(REQUEST_QUEUE, 0) != 0)
			throw new IllegalStateException("the client has no queue " + REQUEST_QUEUE + " (is it running and logged in?)");
		requests.put(0, request, request.length(), 0, 0);
		requests.close(0);
		return read(returnQueue, timeoutMillis, expected);
	}

	/** The request's return queue, created here if it does not exist yet. */
	public static String returnQueue(String request) {
		Matcher m = RETURN_QUEUE.matcher(request);
		String returnQueue = m.find() ? m.group(1) : DEFAULT_RETURN_QUEUE;
		new MessageQueue().create(returnQueue, 0, 0);
		return returnQueue;
	}

	/** Reads answers from the queue until the expected number of final ones came or the time is up. */
	public static java.util.List<String> read(String queueName, long timeoutMillis, int expected) {
		MessageQueue answers = new MessageQueue();
		answers.open(queueName, 0);
		java.util.List<String> result = new java.util.ArrayList<>();
		long end = System.currentTimeMillis() + timeoutMillis;
		int finished = 0;
		while (finished < expected && System.currentTimeMillis() < end) {
			StringBuffer buffer = new StringBuffer();
			if (answers.get(buffer, 65536, 1, 200) == 0 && buffer.length() > 0) {
				result.add(buffer.toString());
				if (!buffer.toString().contains("<more_messages>true"))
					finished++;
			}
		}
		answers.close(0);
		return result;
	}

	private static String read(String file) throws IOException {
		try (InputStream in = "-".equals(file) ? System.in : Files.newInputStream(Paths.get(file))) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
