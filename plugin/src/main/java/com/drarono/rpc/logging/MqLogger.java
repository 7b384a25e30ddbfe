/*
 * Gives access to two named java.util.logging loggers and writes optional thread lifecycle
 * messages to both. Thread messages are written only while a shared volatile flag is on.
 */
package com.drarono.rpc.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class MqLogger
{
	private static Logger mqLogger = Logger.getLogger("com.drarono.rpc.mq"); //$NON-NLS-1$
	private static Logger internalLogger = Logger.getLogger("com.drarono.rpc.mq.internal"); //$NON-NLS-1$
	
	private static volatile boolean threadLoggingEnabled = false;
	
	public static Logger getMqLogger()
	{
		return mqLogger;
	}
	
	public static Logger getInternalLogger()
	{
		return internalLogger;
	}
	
	public static void enableThreadLogging(boolean enable)
	{
		threadLoggingEnabled = enable;
		
		// The flag is set first, so this confirmation appears only when logging is turned on.
		MqLogger.logThreadMessage("Notes thread logging enabled for MarvelClient plugin", null); //$NON-NLS-1$
	}
	
	public static void logThreadMessage(final String msg, final Thread t)
	{
		try
		{
			if (threadLoggingEnabled)
			{
				String threadDesc = ""; //$NON-NLS-1$
				// With a null thread the message is logged without a suffix. Otherwise the thread
				// id is appended, falling back to toString if getId throws.
				if (t != null)
				{
					try
					{
						threadDesc = ". Thread id = " + String.valueOf(t.getId()); //$NON-NLS-1$
					}
					catch (Throwable e)
					{
						threadDesc = ". Thread = " + t.toString(); //$NON-NLS-1$
					}
				}
				
				mqLogger.log(Level.INFO, msg + threadDesc);
				internalLogger.log(Level.INFO, msg + threadDesc);
           }
		}
		catch (Exception e)
		{
			// Logging failures go to standard error so that they never reach the caller.
			System.err.println("Error logging Notes thread message: " + e); //$NON-NLS-1$
		}
	}
}
