// Stand-in for the client's user dictionary (the client cannot be had here): only the members this plug-in calls.
package com.ibm.rcp.textanalyzer.spellchecker.udm;

import java.util.ArrayList;
import java.util.List;

/**
 * The words a user added for one locale, in the order added; a word is held once.
 */
public class UserDictionary
{
	final List<String> words = new ArrayList<String>();

	public synchronized UserWord[] getUserWords()
	{
		UserWord[] result = new UserWord[words.size()];
		for (int i = 0; i < result.length; i++) result[i] = new UserWord(words.get(i));
		return result;
	}

	public synchronized boolean addUserWord(String word)
	{
		if (words.contains(word)) return false;
		return words.add(word);
	}

	public synchronized boolean removeUserWord(String word)
	{
		return words.remove(word);
	}
}
