package com.vellanix.queue;

/**
 * An object that has a priority.
 */
public interface ImportantObject
{
	public Priority getPriority();
}
