/*
 * A ConcurrentHashMap subclass whose put and get each hold the read side of a fair read-write lock
 * around the inherited call, so many callers can run them at the same time. main runs put, get and
 * remove once and then prints the value that test returns.
 */
package com.zenrador.queue.flex;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class FlexConcurentHashMap<K, V> extends ConcurrentHashMap<K, V> {
	private ReentrantReadWriteLock prwLock;
	private Lock preadLock;
	private Lock pwriteLock;

	public FlexConcurentHashMap() {
		// Passing true makes the lock fair, so waiting threads get it in roughly the order they
		// asked for it.
		prwLock = new ReentrantReadWriteLock(true);
		preadLock = prwLock.readLock();
		pwriteLock = prwLock.writeLock();

	}

	public V put(K key, V value) {
		try {
			preadLock.lock();
			return super.put(key, value);
		} finally {
			preadLock.unlock();
		}
	}

	public V get(Object key) {
		try {
			preadLock.lock();
			return super.get(key);
		} finally {
			preadLock.unlock();
		}
	}

	public int test() {
		try {
			// The finally block runs before the caller gets the 1, so main prints "test finally"
			// before "test function:1".
			return 1;
		} finally {
			System.out.println("test finally");
		}
	}

	public static void main(String[] args) {
		FlexConcurentHashMap fc = new FlexConcurentHashMap<>();
		fc.put("key", "value");
		fc.get("key");
		fc.remove("key");
		int i = fc.test();
		System.out.println("test function:" + i);

	}
}
