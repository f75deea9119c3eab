package com.vellanix.queue;

/**
 * A priority that also keeps a surplus, moved up and down as work is served and reset to zero.
 */
public interface BalancePriority extends Priority
{
	public int getSurplus();

	public void decrease(int iValue);

	public void increase(int iValue);

	public void reset();
}
