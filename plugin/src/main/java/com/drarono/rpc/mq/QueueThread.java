/*
 * Runs a Notes message-queue listener on its own thread. run initializes a Notes thread, creates
 * the queue (reusing it if it already exists) and opens it, then loops: on each pass it reads at
 * most one message, dispatches everything pending to the listeners and sleeps for the poll
 * interval. Messages read from the queue and those passed to submit share one pending queue, and
 * listeners are called only on this thread. shutdown sets a stop flag and interrupts the thread,
 * then waits briefly. Cleanup clears the listeners, closes the queue and ends the Notes thread.
 */
package com.drarono.rpc.mq;

import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import lotus.domino.NotesThread;
import lotus.notes.internal.MessageQueue;

import com.drarono.rpc.logging.MqLogger;

public final class QueueThread extends Thread
{
	private String queueName = "MQ$MYQUEUE"; //$NON-NLS-1$

	/**
	 * Used both as the sleep between passes and as the limit for how long shutdown waits.
	 */
	private volatile long pollIntervalMs = 500;
	private volatile boolean stopRequested = false;
	private volatile boolean running = false;
	private volatile boolean flushing = false;
	private volatile boolean paused = false;
	private volatile boolean logEnabled = false;
	
	private MessageQueue queue;
	private int status;
	
	private StringBuffer buffer = new StringBuffer();
	
	/**
	 * Holds messages until dispatchMessages delivers them. It is safe for submit to add to it from
	 * other threads.
	 */
	private Queue pending = new ConcurrentLinkedQueue();
	/**
	 * A cached emptiness flag that lets dispatchMessages return early. It is changed only through
	 * updateEmptyFlag.
	 */
	private volatile boolean empty = true;
	
	/**
	 * Copy-on-write, so dispatch can iterate while addListener runs on another thread.
	 */
	private final List listeners = new CopyOnWriteArrayList();
	
	/**
	 * True from a successful sinitThread until the end of run, and shutdown polls it. If
	 * initialization fails it stays false.
	 */
	private volatile boolean threadStarted = false;
	
	private Logger logger = MqLogger.getInternalLogger();
	
	public final void addListener(final QueueListener l)
	{
		if (l == null) return;
		// Duplicates are ignored, so a listener receives each message once.
		if (listeners.contains(l)) return;
		
		listeners.add(l);
	}
	
	/**
	 * run resets queue to null during cleanup, so the name can be set again once the thread has
	 * ended.
	 */
	public final void setQueueName(final String value)
	{
		// The name can only change before the queue is created
		if (queue == null)
			queueName = value;
	}
	
    public final synchronized void setPollInterval(final long ms)
    {
    	// Values below 10 ms are raised to 10, so 5 becomes 10 while 500 stays 500.
    	pollIntervalMs = Math.max(ms, 10);
    }
    
    /**
     * @return Returns the running.
     */
    public final boolean isRunning()
    {
    	return running;
    }

    public final void shutdown()
    {
    	try
    	{
    		logger.log(Level.FINE, "Stopping queue thread"); //$NON-NLS-1$
    		
    		// The interrupt wakes the thread from its sleep, and sleep then throws
    		// InterruptedException, which ends the loop.
    		this.interrupt();
    		stopRequested = true;
    		long waitTime = 0;
    		int waitInterval = 50;
    		MqLogger.logThreadMessage("Waiting for queue thread to stop", this); //$NON-NLS-1$
    		// The wait is bounded and there is no join. With a 500 ms interval, waitTime reaches
    		// 1000 after 20 sleeps, which is not over the limit, so the wait gives up at 1050 ms
    		// even if the thread is still running.
    		while (threadStarted)
    		{
    			Thread.sleep(waitInterval);
    			waitTime += waitInterval;
    			if (waitTime > 2* this.pollIntervalMs) break;
    		}
    		
    		MqLogger.logThreadMessage("Finished waiting for queue thread to stop (" + waitTime + "ms)", this); //$NON-NLS-1$ //$NON-NLS-2$
    	}
    	catch (Exception e)
    	{
    		logger.log(Level.WARNING, "Error stopping thread", e); //$NON-NLS-1$
    	}
    }

	@Override
	public final void run()
    {
    	try
        {
    		logger.log(Level.FINE, "Attempting to listen for messages"); //$NON-NLS-1$
    		
			NotesThread.sinitThread();
			threadStarted = true;
			
			MqLogger.logThreadMessage("Started Notes thread for message listener on Java thread", this); //$NON-NLS-1$
			
			queue = new MessageQueue();
			
			// Status 1121 is tolerated, and the existing queue is then opened and used.
			status = queue.create(queueName, 0, 0);
		
			String errText = "Unknown error"; //$NON-NLS-1$
			
			if (status != 0)
			{
				switch (status)
				{
					case 1118:
					    errText = "Pool is full"; //$NON-NLS-1$
						break;
					case 1119:
						errText = "Message queue timeout"; //$NON-NLS-1$
					    break;
					case 1120:
					    errText = "Scan abort"; //$NON-NLS-1$
						break;
					case 1121:
						errText = "Duplicate message queue"; //$NON-NLS-1$
					    break;
					case 1122:
					    errText = "No such message queue"; //$NON-NLS-1$
						break;
					case 1123:
						errText = "Message queue exceeded quota"; //$NON-NLS-1$
					    break;
					case 1124:
						errText = "Message queue is empty"; //$NON-NLS-1$
					    break;
					case 1125:
						errText = "Buffer too small"; //$NON-NLS-1$
					    break;
					case 1126:
						errText = "Message queue is quitting"; //$NON-NLS-1$
					    break;
					
					case 0:
						errText = "No error"; //$NON-NLS-1$
						break;
				}
				
				// For example, status 1118 gives "Pool is full (1118)", and a code not in the
				// switch gives "Unknown error (n)".
				String errDesc = errText + " (" + status + ")"; //$NON-NLS-1$ //$NON-NLS-2$
				String eMsg = "Error creating the Message Queue: " + errDesc; //$NON-NLS-1$
				Throwable t = new Throwable(eMsg);
				
				t.fillInStackTrace();
				
				// 1121 = duplicate message queue
				if (status != 1121)
				{
					logger.log(Level.WARNING, "Not listening on queue due to error " + status + ": " + errDesc); //$NON-NLS-1$ //$NON-NLS-2$
					
					// thrown rather than returned, so that the cleanup below still runs
					throw t;
				}
			}
			
			logger.log(Level.FINE, "Now listening for messages"); //$NON-NLS-1$
			
			queue.open(queueName, 0);
			
			running = true;
			// Only one message is read per pass, so with a 500 ms interval at most two messages
			// per second leave the Notes queue.
			while (!stopRequested && !isInterrupted())
			{
				int BUFFER_SIZE = 32732;
				
	        	try
	        	{ 	
	        		// Only read when the queue has entries and reading is not paused
		        	if (queue.getCount() > 0)
		        	{
		        		if (!paused)
		        		{
	        	        	// BUFFER_SIZE caps how much of a message is read into buffer. Only
	        	        	// status 0 counts as a successful read.
	        	        	status = queue.get(buffer, BUFFER_SIZE, 1, 5);
	        	        	
	        	        	if (status == 0)
	        	        	{   
	        	        		this.enqueue(buffer.toString());
           	        		}
	        	        	
	        	        	// The buffer is cleared after every read, including failed ones, so no
	        	        	// partial text carries into the next message.
	        	        	buffer.setLength(0);
		        		}
	        		}
	        	}
	        	catch (Throwable e)
	        	{
	        		logger.log(Level.WARNING, "CheckQueue error: " + e.getLocalizedMessage(), e); //$NON-NLS-1$
	        	}
	        	
				// Dispatch also runs while paused, so messages that are already pending, including
				// submitted ones, still reach the listeners.
				dispatchMessages();
				
				this.sleep(this.pollIntervalMs);
			}
        }
        catch (InterruptedException e) 
        {
        	// Interrupted; continue with cleanup
        }
        catch (Exception e)
        {
        	logger.log(Level.WARNING, "General error in run method of QueueThread", e); //$NON-NLS-1$
			MqLogger.getMqLogger().log(Level.WARNING, "Error starting qthread", e);
        }
        catch (Throwable e)
        {
        	logger.log(Level.WARNING, "Fatal error in run method of QueueThread", e); //$NON-NLS-1$
			MqLogger.getMqLogger().log(Level.WARNING, "Fatal error starting qthread", e);
        }
        
        try
        {
        	// Listeners are cleared and the queue is closed, whether the loop ended normally or by
        	// an error.
        	running = false;
        	
        	listeners.clear();
        		
			if (queue != null)
			{
				queue.close(0);
				queue = null;
			}
		}
        catch (Throwable e)
        {
		    logger.log(Level.WARNING, "Error closing connections in QueueThread", e); //$NON-NLS-1$
        }
		
        try
        {
    		// stermThread is called only when sinitThread succeeded, so the two calls stay paired.
    		if (threadStarted)
    		{
    			NotesThread.stermThread();
    			
        		MqLogger.logThreadMessage("Closed Notes thread for message listener on Java thread", this); //$NON-NLS-1$
    		}
    		else
    		{
        		MqLogger.logThreadMessage("Not closing Notes thread for message listener because the thread was never started", this); //$NON-NLS-1$
    		}
        }
        catch (Throwable e)
        {
		    logger.log(Level.WARNING, "Error closing Notes thread in QueueThread", e); //$NON-NLS-1$
			MqLogger.getMqLogger().log(Level.WARNING, "Error closing Notes thread in qthread", e);
        }
        
        // Resetting this flag releases the wait loop in shutdown.
        threadStarted = false;
    }

	public final void pause()
	{
		this.paused = true;
		logger.log(Level.FINEST, "Queue is paused"); //$NON-NLS-1$
	}
	
	public final void unpause()
	{
		this.paused = false;
		logger.log(Level.FINEST, "Queue is unpaused"); //$NON-NLS-1$
	}
	
	private void enqueue(final String message)
	{
		// The flag is refreshed under the lock after the add, so the next dispatch sees the new
		// message.
		pending.add(message);
		updateEmptyFlag();
	}
	
	private synchronized boolean updateEmptyFlag()
	{
		empty = pending.isEmpty();
		
		return empty;
	}
	
	private synchronized void dispatchMessages()
	{
		try 
		{
			if (empty) return;
			
			// With no listeners the messages stay pending and are delivered after one is added.
			if (listeners.size() == 0) return;
			
			for (String msg = (String) pending.poll() ; msg != null ; msg = (String) pending.poll())
			{
				// Each message goes to every listener in the order they were added. A listener
				// that throws is logged, and the others still receive the message.
				for (Iterator i = listeners.iterator() ; i.hasNext() ; )
				{
					QueueListener l = (QueueListener) i.next();
					
					try
					{
						l.onMessage(msg);
					}
					catch (Throwable e)
					{
						logger.log(Level.WARNING, "Error writing to QueueListener", e); //$NON-NLS-1$
					}
				}
			}
			
			updateEmptyFlag();
		}
		catch (Exception e)
		{
			logger.log(Level.WARNING, "Error iterating through QueueListeners", e); //$NON-NLS-1$
		}
	}
	
	/**
	 * Can be called from any thread. Listeners receive the message on the queue thread during its
	 * next pass.
	 */
	public final void submit(final String message)
	{
		enqueue(message);
	}
}
