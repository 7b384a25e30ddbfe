/*
 * Buffers text behind a single lock, so an append never interleaves with a drain.
 */
package com.drarono.rpc.mq;

public final class StringBufferSink implements MessageBuffer
{
	private volatile StringBuffer buffer = new StringBuffer(1024);
	
	public final synchronized void append(final String s)
	{
		buffer.append(s);
	}
	
	public final synchronized int hasContent()
	{
		// Returns 1 when there is text and 0 when empty.
		if (buffer.length() > 0) return 1;
		return 0;
	}
	
	public final synchronized String drain()
	{
		String result = "";
		
		if (buffer.length() > 0) result = buffer.toString();
		// Returns everything, or "" when empty, and leaves the buffer empty.
		buffer.setLength(0);
		
		return result;
	}
}
