/*
 * Text accumulator: append pieces, check for content, drain everything.
 */
package com.drarono.rpc.mq;

public interface MessageBuffer
{
	public void append(String s);
	public int hasContent();
	public String drain();
}
