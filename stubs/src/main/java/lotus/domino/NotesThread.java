// Stand-in for the client's thread set-up calls (the client cannot be had here): only the members this plug-in calls.
package lotus.domino;

/**
 * Counts the init calls per Java thread; each stermThread must follow an sinitThread on the same
 * thread.
 */
public class NotesThread
{
	private static final ThreadLocal<int[]> depth = ThreadLocal.withInitial(() -> new int[1]);

	public static void sinitThread()
	{
		depth.get()[0]++;
	}

	public static void stermThread()
	{
		int[] d = depth.get();
		if (d[0] == 0) throw new IllegalStateException("stermThread without sinitThread on " + Thread.currentThread().getName());
		d[0]--;
	}
}
