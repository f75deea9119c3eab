/*
 * Shows how a ReentrantLock and its Condition interact across three threads. attach takes the lock
 * and awaits removeCond, detach repeatedly holds the lock for one second at a time, and remove
 * takes the lock and awaits the same condition in a loop. main starts attach, waits five seconds,
 * then starts the other two.
 */
package com.zenrador.test;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class Safelock3 {
	private static final ReentrantLock lock = new ReentrantLock();
	private static final Condition removeCond = lock.newCondition();

	static Thread attach = new Thread() {
		public void run() {
			lock.lock();
			try {
				System.out.println("di vao tien trinh 1");
				synchronized (removeCond) {
					// await gives up the ReentrantLock while waiting, which lets detach and remove
					// enter. The monitor on removeCond is a separate lock and stays held.
					removeCond.await();
				}
				int i = 0;
				while (i < 10) {
					i++;
					System.out.println("in ra 1 + " + i);
					Thread.sleep(1000);
				}

				removeCond.signalAll();
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}

			lock.unlock();
		}
	};

	static Thread detach = new Thread() {
		public void run() {
			while (true) {
				try {
					System.out.println("bat dau di vao tien trinh 2");
					lock.lock();
					System.out.println("da di vao tien trinh 2");
					System.out.println("in ra 2");
					Thread.sleep(1000);

				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}

				// unlock comes after the catch, so it runs both after a normal pass and after an
				// interrupt.
				lock.unlock();
			}
		}
	};

	static Thread remove = new Thread() {
		public void run() {
			while (true) {
				try {
					System.out.println("bat dau di vao tien trinh 3");
					lock.lock();
					System.out.println("da di vao tien trinh 3");
					// remove also gives up the lock while it awaits, so detach can keep taking
					// turns.
					removeCond.await();
					System.out.println("in ra 3");
					Thread.sleep(1000);

				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}

				lock.unlock();
			}
		}
	};

	public static void main(String[] args) {
		attach.start();
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {
		}
		detach.start();
		remove.start();

	}
}
