// Stand-in for the client's session (the client cannot be had here): only the members this plug-in calls.
package lotus.domino;

import java.io.File;
import java.util.Vector;

/**
 * Knows one formula, @ConfigFile: the path of the client's notes.ini, named by the system
 * property mc.notes.ini or the environment variable MC_NOTES_INI, else notes.ini in the working
 * directory.
 */
public class Session
{
	private boolean recycled = false;

	Session()
	{
	}

	public Vector<Object> evaluate(String formula)
	{
		if (recycled) throw new IllegalStateException("Session has been recycled");
		Vector<Object> result = new Vector<Object>();
		if ("@ConfigFile".equalsIgnoreCase(formula.trim()))
		{
			String path = System.getProperty("mc.notes.ini");
			if (path == null || path.length() == 0) path = System.getenv("MC_NOTES_INI");
			if (path == null || path.length() == 0) path = new File(System.getProperty("user.dir"), "notes.ini").getPath();
			result.add(path);
			return result;
		}
		throw new IllegalArgumentException("Formula not known here: " + formula);
	}

	public void recycle()
	{
		recycled = true;
	}
}
