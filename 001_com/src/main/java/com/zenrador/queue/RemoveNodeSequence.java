package com.zenrador.queue;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Hands out RemoveNode IDs, unique across threads.
 */
public class RemoveNodeSequence
{
	private static final AtomicLong malSequence = new AtomicLong(0);

	public static long nextVal()
	{
		// The first ID is 1; the atomic increment keeps concurrent callers from getting the same
		// value.
		return malSequence.incrementAndGet();
	}
}
