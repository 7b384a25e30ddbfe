/*
 * Receives message text from a queue, one call per message.
 */
package com.drarono.rpc.mq;

public interface QueueListener
{
	public void onMessage(final String message);
}
