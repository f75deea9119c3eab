package com.vellanix.thread;

/**
 * Told of each processor the server creates and opens (DefaultManager gives them their database
 * log and authenticator)
 */
public interface ProcessorListener
{
	/** called after processor create */
	public void onCreate(ThreadProcessor processor) throws Exception;

	/** called after processor open */
	public void onOpen(ThreadProcessor processor) throws Exception;
}
