/*
 * Handles two kinds of user-dictionary action against the spellchecker: listing all words, and
 * adding or deleting words. execute first checks the Notes version and two Notes INI settings,
 * then routes by action type; any other type returns null. Add and delete requests gather addword
 * and deleteword child elements, split their text into single words and compare them with a
 * snapshot of the current dictionary words. They then change the dictionary and call the manager's
 * syncFiles by reflection, but only when something changed. Errors are reported as codes on the
 * response instead of being thrown.
 */
package com.drarono.marvelclient.actions;

import com.ibm.rcp.textanalyzer.spellchecker.udm.UserDictionary;
import com.ibm.rcp.textanalyzer.spellchecker.udm.UserWord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;

import org.osgi.framework.Version;

import com.drarono.marvelclient.EclipseRuntime;
import com.drarono.marvelclient.NotesIniConfig;
import com.drarono.marvelclient.parsers.RequestValueReader;
import com.drarono.rpc.logging.MqLogger;
import com.drarono.rpc.mqrequest.ActionHandler;
import com.drarono.rpc.mqrequest.ActionRequest;
import com.drarono.rpc.mqrequest.XmlResponse;

public class SpellcheckAction extends ActionHandler {

	private boolean initialized = false;

	@Override
	public final XmlResponse execute(ActionRequest request) {
		
		XmlResponse result = new XmlResponse(request, this);
		
		// When a prerequisite fails, its error is left on the result, which is returned without
		// touching the dictionary.
		if (!checkPrerequisites(result))
		{
			return result;
		}
		
		if(request.getActionType().equalsIgnoreCase("setSpellcheckWords"))
		{
			applyWordChanges(request, result);
			return result;
		}
		
		if(request.getActionType().equalsIgnoreCase("getAllSpellcheckWords"))
		{
			sendAllWords( result);
			return result;
		}

		// For a null result, the queue listener logs the request and sends no response.
		return null;
	}
	
	private static boolean checkPrerequisites( XmlResponse result) {
		
		try {
			Version version = EclipseRuntime.getInstance().getNotesVersion();
			
			if(version==null)
			{
				result.setError(8193, "MCP046E0101: Notes version not found!");
				return false;
			}
			
			// Notes 8 releases before 8.5.1 are not supported
			if(version.getMajor()==8 && version.getMinor() < 5)
			{
				result.setError(8193, "MCP046E0108: Notes version " + version + " not valid for plugin spellcheck actions");
				return false;
			}
			
			// Example: 8.5.0 fails here, while 8.5.1 and 9.0.0 pass both version checks; these
			// checks never reject a major version other than 8.
			if(version.getMajor()==8 && version.getMinor() == 5 && version.getMicro() <= 0)
			{
				result.setError(8193, "MCP046E0113: Notes version " + version + " not valid for plugin spellcheck actions");
				return false;
			}
			
			// The one-argument getValue does not load the INI file, so both checks see "" and pass
			// unless another caller has already loaded it.
			if("0".equals(NotesIniConfig.getInstance().getValue("SPELL_IMPORTED_UD")))
			{
				//spellcheck file has not been converted.
				result.setError(4552, "MCP046E0121: The legacy spellcheck file has not been converted.");
				return false;
			}
			
			if("1".equals(NotesIniConfig.getInstance().getValue("SPELL_FORCE_LEGACY")))
			{
				result.setError( 4553, "MCP046E0128: SPELL_FORCE_LEGACY has been set; old spellcheck dictionary in use.");
				return false;
			}
			
			return true;
		}
		catch(Exception e)
		{
			// Any exception, including one from the INI lookups, becomes error 4096 and stops the
			// action.
			result.setError(4096, "MCP046E0134: Error checking Notes setup: " + e.getLocalizedMessage());
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP046E0105: Error checking Notes setup", e);

			return false;
		}
	}
	
	private boolean applyWordChanges(ActionRequest inRequest, XmlResponse outResult) {
		
		// Words from every addword and deleteword child are gathered here first; element names
		// match ignoring case, and blank texts are dropped.
		ArrayList addList = new ArrayList();
		ArrayList deleteList = new ArrayList();
		
		try
		{
			// Only direct children of the action element are read; nested elements are not.
			org.w3c.dom.NodeList nodes = inRequest.getActionElement().getChildNodes();
			
			for(int i = 0; i < nodes.getLength(); i++)
			{
				if(nodes.item(i) instanceof org.w3c.dom.Element)
				{
					org.w3c.dom.Element child = (org.w3c.dom.Element) nodes.item(i);
					
					if(nodes.item(i) instanceof org.w3c.dom.Element)
					{
						child = (org.w3c.dom.Element) nodes.item(i);
						
						if(child.getNodeName().toLowerCase().equals("addword"))
						{
							String addWordText = RequestValueReader.getText(child).trim();
							if(addWordText.length() > 0) addList.add(addWordText);
						}
						
						if(child.getNodeName().toLowerCase().equals("deleteword"))
						{
							String delWordText = RequestValueReader.getText(child).trim();
							if(delWordText.length() > 0) deleteList.add(delWordText);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			outResult.setError( 4099, "MCP046E0176: Error parsing message for addWord/deleteWord nodes: " + e.getLocalizedMessage());
			return false;
		}
		
		if(addList.size() == 0 && deleteList.size() == 0)
		{
			outResult.setError(4099, "MCP046E0182: Action parameters 'addWord' and 'deleteWord' were both empty");
			return false;
		}
		
		try
		{
			// Adds run before deletes, and if adding throws, deletion is not attempted. wordsAdded
			// is an empty string when nothing was actually added, and otherwise takes the
			// Arrays.toString form, such as [red, dog].
			if(addList.size() > 0)
			{
				String[] wordsAdded = addWords(addList);
				String addedList = "";
				if(wordsAdded.length > 0)
				{
					addedList = Arrays.toString(wordsAdded);
					MqLogger.getInternalLogger().log(Level.FINE, "MCP046E0192: Spellcheck words added: " + addedList);
				}
				
				outResult.appendElement("wordsAdded", addedList);
			}
		}
		catch(Exception exAdd)
		{
			outResult.setError(4096, "MCP046E0198: Error adding spellcheck words: " + exAdd.getLocalizedMessage());
			MqLogger.getInternalLogger().log(Level.WARNING, outResult.getErrorMessage(), exAdd);
			return false;
		}
		
		try
		{
			if(deleteList.size() > 0)
			{
				String[] wordsDeleted = deleteWords( deleteList);
				String deletedList = "";
				if(wordsDeleted.length > 0)
				{
					deletedList = Arrays.toString(wordsDeleted);
					MqLogger.getInternalLogger().log(Level.FINE, "MCP046E0209: Spellcheck words deleted: " + deletedList);
				}
				
				outResult.appendElement("wordsDeleted", deletedList);
			}
		}
		catch(Exception exDelete)
		{
			outResult.setError(4096, "MCP046E0215: Error deleting spellcheck words: " + exDelete.getLocalizedMessage());
			MqLogger.getInternalLogger().log(Level.WARNING, outResult.getErrorMessage(), exDelete);
			
			return false;
		}
		
		return true;
	}
	
	private boolean sendAllWords( XmlResponse outResult) {
		try {
			// A missing dictionary yields an empty list here rather than an error, since
			// getUserWords does not create one.
			String[] words = getUserWords();
			String wordList = "";
			if(words.length > 0)
			{
				wordList = Arrays.toString(words);
			}

			outResult.appendElement("words", wordList);

		} catch (Exception e) {
			outResult.setError(4096,
					"MCP046E0237: Error getting spellcheck words: " + e.getLocalizedMessage());
			MqLogger.getInternalLogger().log(Level.WARNING, outResult.getErrorMessage(), e);

			return false;
		}

		return true;
	}
	
	/**
	 * create is true for adds and deletes and false for listing; any Throwable from the manager is
	 * logged and turns into null.
	 */
	private static UserDictionary getUserDictionary(boolean create) {
		try {
			com.ibm.rcp.textanalyzer.spellchecker.udm.UserDictionaryManager udm = com.ibm.rcp.textanalyzer.TextAnalyzerFactory
					.getUserDictionaryManager();
			UserDictionary userDictionary = udm.getUserDictionary("mul-XX", "standard.dic");
			
			if (userDictionary == null && create) {
				userDictionary = udm.createUserDictionary("mul-XX", "standard.dic");
			}
				
			if(userDictionary==null)
			{
				MqLogger.getInternalLogger().log(Level.WARNING, "MCP046E0272: Spellcheck dictionary not found");
			}
			
			return userDictionary;
		} catch (Throwable e) {
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP046E0276: Error getting spellcheck dictionary", e);

			return null;
		}
	}
	
	private String[] getUserWords() {
		
		String[] words = new String[0];
		
		// Read failures become IllegalStateException, so callers report error 4096 through their
		// own catch blocks.
		UserDictionary userDictionary = getUserDictionary(false);
		
		if(userDictionary == null)
		{
			return words;
		}
		
		try
		{
			UserWord[] wordObjects = userDictionary.getUserWords();
			
			words = new String[ wordObjects.length];
			for(int i=0; i < wordObjects.length; i++)
			{
				words[i] = wordObjects[i].getUserWord();
			}
		}
		catch(Exception e)
		{
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP046E0325: Error getting spellcheck words", e);
			throw new IllegalStateException("MCP046E0325: Error getting spellcheck words", e);
		}
		
		return words;
	}
	
	private String[] addWords( ArrayList wordObjects) {

		if(wordObjects.size() == 0)
		{
			return new String[0];
		}
		
		ArrayList addedList = new ArrayList();
		
		// existingWords is read once before the loop and compared case-sensitively; a word is
		// reported only if addUserWord returned true.
		String[] words = splitWords(wordObjects);
		UserDictionary userDictionary = getUserDictionary(true);
		// Adds and deletes create the dictionary if it is missing, so a null here means the
		// manager failed; the exception becomes error 4096 in applyWordChanges.
		if (userDictionary == null) throw new IllegalStateException("MCP046E0272: Spellcheck dictionary not found");
		String[] existingWords = getUserWords();

		for (int i = 0; i < words.length; i++) {
			String word = words[i];
			if (addWord( word, userDictionary, existingWords)) {
				addedList.add(word);
			}
		}
		
		if(addedList.size() > 0)
		{
			// Files are synced once per call, and only when at least one word changed.
			syncDictionaryFiles();
			
			String[] array = new String[ addedList.size()];
			addedList.toArray(array);
			return array;
		}
		else
		{
			return new String[0];
		}
	}
	
	private static boolean addWord( String word, UserDictionary userDictionary, String[] existingWords) {
		
		boolean actuallyAdded = false;
		
		// Blank entries come from splitWords when words are separated by more than one whitespace
		// character.
		if(word==null || word.trim().length() == 0) return false;
		word = word.trim();
		
		if(userDictionary == null)
		{
			return actuallyAdded;
		}
	
		try {
			// See if the word exists.
			for (int i = 0; i < existingWords.length; i++) {
				if (existingWords[i].equals(word)) {
					return false;
				}
			}
			
			// The boolean from addUserWord decides whether the word is reported; an exception is
			// logged and counts as not added.
			actuallyAdded = userDictionary.addUserWord(word);
		} catch (Exception e) {
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP046E0389: Error adding word: " + word, e);
			
		}
		
		return actuallyAdded;
	}

	private String[] deleteWords( ArrayList wordObjects) {
		
		if(wordObjects.size() == 0)
		{
			return new String[0];
		}
		
		ArrayList actuallyDeleted = new ArrayList();
		
		String[] words = splitWords(wordObjects);
		UserDictionary userDictionary = getUserDictionary( true);
		if (userDictionary == null) throw new IllegalStateException("MCP046E0272: Spellcheck dictionary not found");
		String[] existingWords = getUserWords();

		for (int i = 0; i < words.length; i++) {
			String word = words[i];
			if (deleteWord(word, userDictionary, existingWords) ) {
				actuallyDeleted.add( word);
			}
		}
		
		if(actuallyDeleted.size() > 0)
		{
			syncDictionaryFiles();
			
			String[] deletedArray = new String[ actuallyDeleted.size()];
			actuallyDeleted.toArray( deletedArray);
			return deletedArray;
		}
		else
		{
			return new String[0];
		}
	}
	
	private static boolean deleteWord( String word, UserDictionary userDictionary, String[] existingWords) {

		boolean deleted = false;

		if (word == null || word.trim().length() == 0) {
			return false;
		}

		word = word.trim();

		if (userDictionary != null) {

			try {
				for (int i = 0; i < existingWords.length; i++) {
					
					// Matching ignores case, and the stored spelling is what gets removed; if
					// several stored entries match, all are removed and the result is that of the
					// last removal.
					if (existingWords[i].equalsIgnoreCase(word)) {
						
						deleted = userDictionary.removeUserWord(existingWords[i]);
						
					}
				}
			} catch (Exception e) {
				MqLogger.getInternalLogger().log(Level.WARNING, "MCP046E0451: Error removing word: " + word, e);
			}

		}

		return deleted;
	}
	
	private static void syncDictionaryFiles( )
	{
		try
		{
			com.ibm.rcp.textanalyzer.spellchecker.udm.UserDictionaryManager udm = com.ibm.rcp.textanalyzer.TextAnalyzerFactory
					.getUserDictionaryManager();
			
			Object[] noParams = new Object[0];
			Class[] noParamClasses = new Class[0];
			// Looked up by reflection, so a manager without a public no-argument syncFiles only
			// logs a warning instead of failing.
			java.lang.reflect.Method theMethod = udm.getClass().getMethod("syncFiles", noParamClasses);
			theMethod.invoke(udm, noParams);
			
		}
		catch (java.lang.NoSuchMethodException e)
		{
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP046E0472: Sync method not found", e);
		}
		catch( Throwable t)
		{
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP046E0474: Error synching files", t);
		}
		
		return;
	}
	
	private String[] splitWords( ArrayList wordList)
	{
		String wordsTogether = "";
		
		for(Object word : wordList)
		{
			wordsTogether += (word + " ");
		}
		
		// Example: entries "red" and "big  dog" join to "red big  dog", and splitting on each
		// single whitespace character gives red, big, "", dog.
		return wordsTogether.trim().split("\\s");
	}
}
