// Stand-in for the client's text analyzer factory (the client cannot be had here): only the members this plug-in calls.
package com.ibm.rcp.textanalyzer;

import com.ibm.rcp.textanalyzer.spellchecker.udm.UserDictionaryManager;

public class TextAnalyzerFactory
{
	private static final UserDictionaryManager userDictionaryManager = new UserDictionaryManager();

	public static UserDictionaryManager getUserDictionaryManager()
	{
		return userDictionaryManager;
	}
}
