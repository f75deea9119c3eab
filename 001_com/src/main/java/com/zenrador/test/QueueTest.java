/*
 * Experiments with lock contention around one ConcurrentLinkedQueue. get and put serialize on a
 * plain ReentrantLock, while getRW and putRW use a non-fair read-write lock where readers share
 * and a writer excludes everyone. main starts writer and reader threads ten milliseconds apart,
 * then prints CPU, property and memory figures. It then loops forever, adding a copy of the system
 * properties to a Vector each second and printing how memory grows.
 */
package com.zenrador.test;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class QueueTest {
	Lock lock = new ReentrantLock();
	Condition getCondition = lock.newCondition();
	Condition putCondition = lock.newCondition();
	ConcurrentLinkedQueue<String> queue = new ConcurrentLinkedQueue<>();

	ReentrantReadWriteLock rwl = new ReentrantReadWriteLock(false);
	Lock readLock = this.rwl.readLock();
	Lock writeLock = this.rwl.writeLock();

	public void get() {
		// The time measured up to lock() shows how long another holder kept the lock; a concurrent
		// put holds it for ten seconds.
		long start = System.currentTimeMillis();
		System.out.println("Start get....");
		lock.lock();
		System.out.println("Wait get:" + (System.currentTimeMillis() - start));
		try {
			// poll returns null on an empty queue, which prints as "GET:null".
			String value = this.queue.poll();
			System.out.println("GET:" + value);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} finally {
			lock.unlock();
		}
	}

	public void put(String value) {
		lock.lock();
		try {
			this.queue.add(value);
			System.out.println("PUT:" + value);
			try {
				// Holds the lock for ten seconds, so every get started meanwhile blocks until it
				// ends.
				Thread.sleep(10000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} finally {
			lock.unlock();
		}
	}

	public void getRW(int i) {
		long start = System.currentTimeMillis();
		System.out.println("Start get...." + i);
		// Several getRW callers can hold the read lock together, each for two seconds. Their
		// concurrent polls rely on ConcurrentLinkedQueue itself.
		this.readLock.lock();
		System.out.println("Wait get:" + i + ":"
				+ (System.currentTimeMillis() - start));
		try {
			String value = this.queue.poll();
			System.out.println("GET:" + value);
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} finally {
			this.readLock.unlock();
		}
	}

	public void putRW(String value) {
		// Waits until all readers have left and keeps new readers out while it holds the lock.
		this.writeLock.lock();
		try {
			this.queue.add(value);
			System.out.println("PUT:" + value);
			try {
				System.out.println ("WAIT 10s...");
				Thread.sleep(2000);
				System.out.println ("WAIT 10s finished");
				 
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} finally {
			this.writeLock.unlock();
			
		}
		System.out.println("UNLOCK READ. PUT FINISHED");
	}

	public static void main(String[] args) {
		try {
			final QueueTest queue = new QueueTest();
			Thread t1 = new Thread() {
				public void run() {
					queue.putRW("1");
				}
			};
			Thread t2 = new Thread() {
				public void run() {
					queue.getRW(2);
				}
			};

			Thread t3 = new Thread() {
				public void run() {
					queue.getRW(3);
				}
			};

			Thread t4 = new Thread() {
				public void run() {
					queue.putRW("2");
				}
			};
			Thread t5 = new Thread() {
				public void run() {
					queue.getRW(5);
				}
			};
			// Expected timeline: t1 takes the write lock for two seconds, and t2 and t5 queue as
			// readers, then t4 as a writer, then t3. When t1 releases, t2 and t5 read together. A
			// non-fair reader still waits behind a queued writer, so t4 writes before t3 would
			// read.
			t1.start();
			Thread.sleep(10);
			t2.start();
			Thread.sleep(10);
			t5.start();
			Thread.sleep(10);

			t4.start();

			Thread.sleep(10);
			t3.start();
			// t3 is stopped right after it starts, so whether it ever reads depends on timing.
			t3.stop();
			System.out.println("So CPU:"
					+ Runtime.getRuntime().availableProcessors());

			System.out.println(System.getProperties());
			System.out.println(System.getProperty("os.name"));

			// physical memory
			OperatingSystemMXBean bean = (OperatingSystemMXBean) ManagementFactory
					.getOperatingSystemMXBean();
			long max = bean.getTotalPhysicalMemorySize();

			// getTotalPhysicalMemorySize returns bytes, so dividing by 1024 prints kilobytes.
			System.out.println("Size of RAM:" + (max / (1024)));

			Runtime rt = Runtime.getRuntime();
			// These figures are divided by 1024*1000; for example, 268435456 bytes prints as 262.
			System.out.println("freeMemory:"
					+ (rt.freeMemory() / (1024 * 1000)));
			System.out.println("maxMemory:" + (rt.maxMemory() / (1024 * 1000)));
			System.out
					.println("totalMemory:" + (rt.totalMemory() / (1024 * 1000)));

			Vector list = new Vector();
			// Every clone stays reachable from list and nothing is ever removed, so used memory
			// rises by about one properties table per second.
			while (true) {
				Thread.sleep(1000);

				list.add(System.getProperties().clone());
				System.out.println("freeMemory:"
						+ (rt.freeMemory() / (1024 * 1000)));
				System.out.println("maxMemory:"
						+ (rt.maxMemory() / (1024 * 1000)));
				System.out.println("totalMemory:"
						+ (rt.totalMemory() / (1024 * 1000)));
				// UsedMemory is printed in raw bytes, unlike the scaled lines above.
				System.out.println("UsedMemory:"
						+ (rt.totalMemory() - rt.freeMemory()));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Alternate entry point using the plain lock. t1's put holds the lock for ten seconds, so t2
	 * and t3, started a second later, wait about nine seconds. They then take the lock in turn for
	 * one second each: the first polls "1" and the second gets null.
	 */
	public static void main_(String[] args) {
		try {
			final QueueTest queue = new QueueTest();
			Thread t1 = new Thread() {

				public void run() {

					queue.put("1");
				}

			};
			Thread t2 = new Thread() {
				public void run() {
					queue.get();
				}
			};

			Thread t3 = new Thread() {
				public void run() {
					queue.get();
				}
			};
			t1.start();

			Thread.sleep(1000);
			t2.start();
			t3.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
