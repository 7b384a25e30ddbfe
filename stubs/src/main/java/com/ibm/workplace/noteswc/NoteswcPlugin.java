// Stand-in for the client's main UI plug-in (the client cannot be had here): only the members this plug-in calls.
package com.ibm.workplace.noteswc;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * UI strings come from the resource bundle com.ibm.workplace.noteswc.messages when it is on the
 * class path; a key it does not hold is answered with the key itself.
 */
public class NoteswcPlugin
{
	public static String getResourceString(String key)
	{
		try
		{
			return ResourceBundle.getBundle("com.ibm.workplace.noteswc.messages").getString(key);
		}
		catch (MissingResourceException e)
		{
			return key;
		}
	}
}
