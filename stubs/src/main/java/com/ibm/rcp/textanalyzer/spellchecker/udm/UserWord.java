// Stand-in for the client's user dictionary word (the client cannot be had here): only the members this plug-in calls.
package com.ibm.rcp.textanalyzer.spellchecker.udm;

public class UserWord
{
	private final String word;

	UserWord(String word)
	{
		this.word = word;
	}

	public String getUserWord()
	{
		return word;
	}
}
