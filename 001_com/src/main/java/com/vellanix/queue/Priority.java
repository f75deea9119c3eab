package com.vellanix.queue;

/**
 * A priority value; only values greater than zero are accepted.
 */
public interface Priority
{
	public void setValue(int iValue);

	public int getValue();
}
