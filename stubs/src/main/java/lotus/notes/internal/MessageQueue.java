// Stand-in for the client's message queue (the client cannot be had here): only the members this plug-in calls.
package lotus.notes.internal;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A named queue shared between processes through a folder: the root folder is named by the
 * system property mc.queue.dir or the environment variable MC_QUEUE_DIR (default
 * java.io.tmpdir/mc-queues), each queue is a sub-folder, and each message is one file, written
 * under a temporary name and then renamed, read in name order and deleted when got. Calls return
 * 0 or a status code (1119 timeout, 1121 duplicate queue, 1122 no such queue, 1124 empty, 1125
 * buffer too small).
 */
public class MessageQueue
{
	private static final int NO_ERROR = 0;
	private static final int ERR_MQ_TIMEOUT = 1119;
	private static final int ERR_DUPLICATE_MQ = 1121;
	private static final int ERR_NO_SUCH_MQ = 1122;
	private static final int ERR_MQ_EMPTY = 1124;
	private static final int ERR_MQ_BFR_TOO_SMALL = 1125;

	private static final String MESSAGE_SUFFIX = ".msg";
	private static final String TEMP_SUFFIX = ".tmp";
	private static final long POLL_MS = 20;

	private static final AtomicLong sequence = new AtomicLong();
	private static final String processId = Long.toString(ProcessHandle.current().pid());

	/** Open references per queue name in this process. */
	private static final Map<String, Integer> refCounts = new HashMap<String, Integer>();

	private String name;
	private File folder;

	private static File rootFolder()
	{
		String root = System.getProperty("mc.queue.dir");
		if (root == null || root.length() == 0) root = System.getenv("MC_QUEUE_DIR");
		if (root == null || root.length() == 0) root = new File(System.getProperty("java.io.tmpdir"), "mc-queues").getPath();
		return new File(root);
	}

	private static File queueFolder(String queueName)
	{
		// Queue names such as MQ$NAME are kept, only path separators are replaced.
		return new File(rootFolder(), queueName.replace('/', '_').replace('\\', '_'));
	}

	/**
	 * Creates the queue's folder; 1121 when it exists already.
	 */
	public int create(String queueName, int quota, int options)
	{
		File dir = queueFolder(queueName);
		if (dir.isDirectory()) return ERR_DUPLICATE_MQ;
		dir.mkdirs();
		return dir.isDirectory() ? NO_ERROR : ERR_NO_SUCH_MQ;
	}

	/**
	 * Opens an existing queue; 1122 when there is no such queue.
	 */
	public int open(String queueName, int options)
	{
		File dir = queueFolder(queueName);
		if (!dir.isDirectory()) return ERR_NO_SUCH_MQ;
		if (this.name != null) close(0);
		this.name = queueName;
		this.folder = dir;
		synchronized (refCounts)
		{
			Integer count = refCounts.get(queueName);
			refCounts.put(queueName, count == null ? 1 : count + 1);
		}
		return NO_ERROR;
	}

	public int close(int options)
	{
		if (this.name == null) return NO_ERROR;
		synchronized (refCounts)
		{
			Integer count = refCounts.get(this.name);
			if (count == null || count <= 1) refCounts.remove(this.name);
			else refCounts.put(this.name, count - 1);
		}
		// The name is kept, so getRefCount still reports on this queue after the close.
		this.folder = null;
		return NO_ERROR;
	}

	/**
	 * Open references to this object's queue held in this process.
	 */
	public int getRefCount()
	{
		if (this.name == null) return 0;
		synchronized (refCounts)
		{
			Integer count = refCounts.get(this.name);
			return count == null ? 0 : count;
		}
	}

	public int getCount()
	{
		if (this.folder == null) return 0;
		return messageFiles(this.folder).length;
	}

	/**
	 * Appends the first length characters of message to the open queue.
	 */
	public int put(int priority, String message, int length, int options, int timeout)
	{
		if (this.folder == null || !this.folder.isDirectory()) return ERR_NO_SUCH_MQ;
		String text = message.substring(0, Math.min(Math.max(length, 0), message.length()));
		String base = String.format("%013d-%s-%010d", System.currentTimeMillis(), processId, sequence.incrementAndGet());
		File temp = new File(this.folder, base + TEMP_SUFFIX);
		try
		{
			Files.write(temp.toPath(), text.getBytes(StandardCharsets.UTF_8));
			Files.move(temp.toPath(), new File(this.folder, base + MESSAGE_SUFFIX).toPath(), StandardCopyOption.ATOMIC_MOVE);
			return NO_ERROR;
		}
		catch (IOException e)
		{
			temp.delete();
			return ERR_NO_SUCH_MQ;
		}
	}

	/**
	 * Takes the oldest message into buffer (appended). With wait nonzero it waits up to timeout
	 * milliseconds for one (1119 when none came), otherwise an empty queue gives 1124. A message
	 * longer than bufferSize is taken, cut to bufferSize and answered with 1125.
	 */
	public int get(StringBuffer buffer, int bufferSize, int wait, int timeout)
	{
		if (this.folder == null || !this.folder.isDirectory()) return ERR_NO_SUCH_MQ;
		long deadline = System.currentTimeMillis() + Math.max(timeout, 0);
		while (true)
		{
			for (File file : messageFiles(this.folder))
			{
				// Renaming claims the file, so of several readers only one takes each message.
				File claimed = new File(this.folder, file.getName() + "." + processId + "-" + sequence.incrementAndGet() + TEMP_SUFFIX);
				if (!file.renameTo(claimed)) continue;
				String text;
				try
				{
					text = new String(Files.readAllBytes(claimed.toPath()), StandardCharsets.UTF_8);
				}
				catch (IOException e)
				{
					continue;
				}
				finally
				{
					claimed.delete();
				}
				if (text.length() > bufferSize)
				{
					buffer.append(text, 0, Math.max(bufferSize, 0));
					return ERR_MQ_BFR_TOO_SMALL;
				}
				buffer.append(text);
				return NO_ERROR;
			}
			if (wait == 0) return ERR_MQ_EMPTY;
			long left = deadline - System.currentTimeMillis();
			if (left <= 0) return ERR_MQ_TIMEOUT;
			try
			{
				Thread.sleep(Math.min(POLL_MS, left));
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				return ERR_MQ_TIMEOUT;
			}
		}
	}

	private static File[] messageFiles(File dir)
	{
		File[] files = dir.listFiles((d, n) -> n.endsWith(MESSAGE_SUFFIX));
		if (files == null) return new File[0];
		Arrays.sort(files);
		return files;
	}
}
