package com.zenrador.queue.time;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Holds a caller-set empty-since time, where -1 means unset. Only put clears it; putIfAbsent,
 * putAll and compute leave it as it is.
 */
public class ConcurrentHashMapTime<K, V> extends ConcurrentHashMap<K, V> {
	private AtomicLong timeEmpty = new AtomicLong(-1);

	public ConcurrentHashMapTime() {
		super();
		this.timeEmpty.getAndSet(-1);
	}

	/**
	 * Time the map was last marked empty; -1 when not set or after a put.
	 * 
	 */
	public long getTimeEmpty() {
		return this.timeEmpty.get();
	}

	/**
	 * Returns the previous value.
	 */
	public long setTimeEmpty(long timeEmpty) {
		return this.timeEmpty.getAndSet(timeEmpty);
	}

	public V put(K key, V value) {
		
		// The marker is cleared before the insert, so a reader may see -1 just before the entry
		// becomes visible.
		this.timeEmpty.getAndSet(-1);
		return super.put(key, value);
	}
}
