// Stand-in for the client's session factory (the client cannot be had here): only the members this plug-in calls.
package lotus.domino;

public class NotesFactory
{
	public static Session createSession()
	{
		return new Session();
	}
}
