package com.vellanix.queue;

/**
 * A queue message: attributes plus a content text.
 */
public interface Message extends Attributable
{
	public String getContent() throws Exception;
}
