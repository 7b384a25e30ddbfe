// Stand-in for the client's user dictionary manager (the client cannot be had here): only the members this plug-in calls.
package com.ibm.rcp.textanalyzer.spellchecker.udm;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the user dictionaries by locale and name. Each is also a file, one word a line, at
 * folder/locale/name, where the folder is named by the system property mc.dictionary.dir (default
 * java.io.tmpdir/mc-dictionaries): a dictionary is read from its file when first asked for, and
 * syncFiles writes them all back.
 */
public class UserDictionaryManager
{
	private final Map<String, UserDictionary> dictionaries = new HashMap<String, UserDictionary>();

	private static File file(String locale, String name)
	{
		String root = System.getProperty("mc.dictionary.dir");
		if (root == null || root.length() == 0) root = new File(System.getProperty("java.io.tmpdir"), "mc-dictionaries").getPath();
		return new File(new File(root, locale), name);
	}

	/** Null when there is no such dictionary. */
	public synchronized UserDictionary getUserDictionary(String locale, String name)
	{
		String key = locale + "/" + name;
		UserDictionary dictionary = dictionaries.get(key);
		if (dictionary != null) return dictionary;
		File file = file(locale, name);
		if (!file.isFile()) return null;
		dictionary = new UserDictionary();
		try
		{
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
			{
				if (line.length() > 0) dictionary.addUserWord(line);
			}
		}
		catch (IOException e)
		{
			return null;
		}
		dictionaries.put(key, dictionary);
		return dictionary;
	}

	public synchronized UserDictionary createUserDictionary(String locale, String name)
	{
		UserDictionary dictionary = getUserDictionary(locale, name);
		if (dictionary == null)
		{
			dictionary = new UserDictionary();
			dictionaries.put(locale + "/" + name, dictionary);
		}
		return dictionary;
	}

	/** Called by the plug-in through reflection. */
	public synchronized void syncFiles() throws IOException
	{
		for (Map.Entry<String, UserDictionary> entry : dictionaries.entrySet())
		{
			int slash = entry.getKey().indexOf('/');
			File file = file(entry.getKey().substring(0, slash), entry.getKey().substring(slash + 1));
			file.getParentFile().mkdirs();
			synchronized (entry.getValue())
			{
				Files.write(file.toPath(), entry.getValue().words, StandardCharsets.UTF_8);
			}
		}
	}
}
