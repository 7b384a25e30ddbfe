/*
 * Sends message text to a queue named by the caller.
 */
package com.drarono.rpc.mq;

public interface MessageSender
{
	public void send(final String queueName, final String msg);
}
