/*
 * Sends each message on its own new thread, so send returns without waiting.
 */
package com.drarono.rpc.mq;

public final class QueueMessageSender implements MessageSender
{
	private boolean sendLogged = false;
	
	volatile boolean debugEnabled = false;
	
	public final void send(String queueName, String msg)
	{
		// Null or empty queue names are dropped without any logging.
		if (queueName == null || queueName.length() == 0) return;
		
		new ResponseWriterThread(this, queueName, msg).start();
	}
}
