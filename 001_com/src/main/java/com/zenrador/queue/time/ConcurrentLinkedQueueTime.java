package com.zenrador.queue.time;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

public class ConcurrentLinkedQueueTime extends ConcurrentLinkedQueue {
	private AtomicLong timeEmpty = new AtomicLong(-1);

	public ConcurrentLinkedQueueTime() {
		super();
		this.timeEmpty.getAndSet(-1);
	}

	/**
	 * Time the queue was last marked empty; -1 when not set or after an add.
	 * 
	 */
	public long getTimeEmpty() {
		return this.timeEmpty.get();
	}

	/**
	 * Returns the previous value; the caller supplies the timestamp.
	 */
	public long setTimeEmpty(long timeEmpty) {
		return this.timeEmpty.getAndSet(timeEmpty);
	}

	/**
	 * Only add clears the marker. offer and addAll do not go through this method.
	 */
	public boolean add(Object o) {
		this.timeEmpty.getAndSet(-1);
		return super.add(o);
	}

}
