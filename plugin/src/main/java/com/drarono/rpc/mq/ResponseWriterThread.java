/*
 * Writes one message to a named Notes queue on a dedicated thread. The run method initializes a
 * Notes thread, opens the queue, puts the message, closes the queue and logs the open and put
 * statuses together with the reference count. If sending fails, the error is logged and the queue
 * is closed. The Notes thread is then terminated, and failures there are logged rather than
 * thrown.
 */
package com.drarono.rpc.mq;

import java.util.logging.Level;
import java.util.logging.Logger;

import lotus.domino.NotesThread;
import lotus.notes.internal.MessageQueue;

import com.drarono.rpc.logging.MqLogger;

final class ResponseWriterThread extends Thread
{
	private String queueName;
	private String message;
	private QueueMessageSender owner;
	
	ResponseWriterThread(final QueueMessageSender owner, final String queueName, final String message)
	{
		super();
		
		this.owner = owner;
		this.queueName = queueName;
		this.message = message;
	}
	
	@Override
	public final void run()
	{
		try
		{
			NotesThread.sinitThread();
			MqLogger.logThreadMessage("Started Notes thread for response writer", this); //$NON-NLS-1$
			
			try
			{
				MessageQueue queue = new MessageQueue();
			
				Logger logger = MqLogger.getInternalLogger();
				String logMessage = ""; //$NON-NLS-1$
				
				try
				{
					int openStatus = queue.open(queueName, 0);
					// A null message throws at message.length(); the catch below logs it and
					// closes the queue.
					int putStatus = queue.put(65535, message, message.length(), 0, 0);
					
					int closeStatus = queue.close(0);
					int refCount = queue.getRefCount();
							
					logger.fine("Sent message" + logMessage + ". qerr: " + openStatus + "; perr: " + putStatus + "; refCount: " + refCount); //$NON-NLS-1$ //$NON-NLS-2$ 
				}
				catch (Exception e)
				{
					logger.log(Level.WARNING, "Error sending message" + logMessage, e); //$NON-NLS-1$

					try
					{
						queue.close(0);
					}
					catch (Exception e2)
					{
						// Do nothing
					}
				}
			}
			catch (Exception e)
			{
				String logMessage = ""; //$NON-NLS-1$
				// The queue name is added to the log entry only when the owning sender has
				// debugEnabled set.
				if (owner.debugEnabled) logMessage = " to " + queueName; //$NON-NLS-1$
				
				MqLogger.getInternalLogger().log(Level.WARNING, "Error sending threaded message" + logMessage, e); //$NON-NLS-1$
			}
			
			NotesThread.stermThread();
			MqLogger.logThreadMessage("Closed Notes thread for response writer", this); //$NON-NLS-1$
		}
		catch (Throwable e)
		{
			MqLogger.getInternalLogger().log(Level.WARNING, "Error terminating Notes thread for response writer", e); //$NON-NLS-1$
		}
	}
}
