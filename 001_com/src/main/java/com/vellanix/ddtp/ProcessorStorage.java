package com.vellanix.ddtp;

/**
 * A processor the server creates for one request: the caller and the request are set, then
 * prepareProcess, the function named by the request, processCompleted or processFailed, and the
 * response is sent back
 */
public interface ProcessorStorage
{
	/**
	 * The server passes its ServletServer, the connection the request came on.
	 */
	public void setCaller(Object objCaller);

	public void setRequest(DDTP request);

	public void prepareProcess() throws Exception;

	public void processCompleted();

	/**
	 * Called instead of processCompleted when any step after creation failed, processCompleted
	 * included. The response then carries only the error.
	 */
	public void processFailed();

	public DDTP getResponse();
}
