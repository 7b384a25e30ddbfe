/*
 * Lazily reads the Notes INI file into a map of lowercased keys and answers string and boolean
 * lookups from it. The path comes from evaluating @ConfigFile in a Notes session on a thread
 * initialized for Notes, and the file is then parsed as key=value lines. Only the two-argument
 * getValue and getBoolean trigger loading; the one-argument getValue returns "" until then.
 * Loading happens once: after a failed read the map stays non-null, possibly empty, and is not
 * retried.
 */
package com.drarono.marvelclient;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;
import java.util.logging.Level;

import com.drarono.rpc.logging.MqLogger;

import lotus.domino.NotesFactory;
import lotus.domino.NotesThread;
import lotus.domino.Session;

public final class NotesIniConfig {
	
	// used by NotesIniConfigHolder
	NotesIniConfig()
	{}
	
	/**
	 * Stays null if the session lookup fails; FileReader then throws and loadIniFile reports an
	 * open error.
	 */
	private volatile String iniPath = null;
	private HashMap settings = null;
	
	private String resolveIniPath()
	{
		try
		{
			NotesThread.sinitThread();
			MqLogger.logThreadMessage("MCP013M0128: Started Notes thread on Java thread", Thread.currentThread());
			
			try
			{
				Session session = NotesFactory.createSession();
				iniPath = session.evaluate("@ConfigFile").firstElement().toString();
				MqLogger.getInternalLogger().log( Level.INFO, "MCP013M0132: Notes.ini path resolved to: " + iniPath);
				
				session.recycle();
			}
			catch(Exception e1)
			{
				MqLogger.getInternalLogger().log(Level.WARNING, "MCP013E0136: Error getting Notes.ini path", e1);
			}
			
			NotesThread.stermThread();
			MqLogger.logThreadMessage("MCP013M0138: Closed Notes thread on Java thread", Thread.currentThread());
		}
		catch(Throwable t)
		{
			MqLogger.getInternalLogger().log(Level.WARNING, "MCP013E0140: Error running Notes thread", t);
		}
		
		return iniPath;
	}
	
	private boolean loadIniFile(String iniPath)
	{
		boolean success = true;
		
		try
		{
			settings = new HashMap();
			
			BufferedReader reader = new BufferedReader( new FileReader(iniPath));
			
			try
			{
				String line = null;
				while((line = reader.readLine())!=null)
				{
					int idx = line.indexOf('=');
					
					// Lines without '=' and lines that start with it are skipped.
					if(idx > 0)
					{
						String key = line.substring(0, idx).toLowerCase().trim();
						// Example: "Foo=" gives key "foo" (3 characters against a 4-character
						// line) and value ""; "Foo = Bar " gives key "foo" and value "Bar". With
						// duplicate keys, the last line's value wins.
						if(key.length() == (line.length() - 1))
						{
							settings.put(key, "");
						}
						else
						{
							String value = line.substring(idx + 1).trim();
							settings.put(key, value);
						}
					}
				}
			}
			catch( Exception readError)
			{
				success = false;
				MqLogger.getInternalLogger().log( Level.WARNING, "MCP013E0182: Error reading INI file", readError);
			}
			
			reader.close();
		}
		catch( Exception openError)
		{
			success = false;
			MqLogger.getInternalLogger().log( Level.WARNING, "MCP013E0187: Error opening INI file", openError);
		}
		
		return success;
	}
	
	public static NotesIniConfig getInstance()
	{
		return NotesIniConfigHolder.INSTANCE;
	}
	
	public final String getValue( String key, boolean debugLog)
	{
		if(settings == null)
		{
			loadIniFile(resolveIniPath());
		}
		
		return getValue(key);
	}
	
	public final String getValue( String key)
	{
		if(settings == null)
		{
			return "";
		}
		
		key = key.toLowerCase();
		if(!this.settings.containsKey(key))
		{
			return "";
		}
		else
		{
			return (String) settings.get(key);
		}
	}
	
	public final boolean getBoolean( String key, boolean defaultValue)
	{
		String value = this.getValue(key, true);
		
		if(value==null)
		{
			return defaultValue;
		}
		
		value = value.trim();
		
		if(value.length()==0)
		{
			return defaultValue;
		}
		
		boolean result = false;
		
		// After trimming, "1" gives true, as do "true", "on" and "yes" in any case; other text
		// such as "0" gives false, and a missing or blank value gives defaultValue.
		if(value.equals("1"))
		{
			result = true;
		}
		else if(value.equalsIgnoreCase("true"))
		{
			result = true;
		}
		else if(value.equalsIgnoreCase("on"))
		{
			result = true;
		}
		else if(value.equalsIgnoreCase("yes"))
		{
			result = true;
		}
		
		return result;
	}
}
