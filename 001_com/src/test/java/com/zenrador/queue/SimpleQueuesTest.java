/*
 * Covers SimpleQueue and SimpleNotifyQueue. Both refuse an attach beyond setMaxQueueSize with
 * QueueSizeException and hand back elements in FIFO order. The notify queue's detach blocks a
 * caller until an element arrives, while detach with a timeout returns null when none does.
 */
package com.zenrador.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class SimpleQueuesTest {
	@Test
	void fifoAndSizeLimit() throws Exception {
		SimpleQueue<String> q = new SimpleQueue<>();
		q.setMaxQueueSize(2);
		q.attach("a");
		q.attach("b");
		assertEquals("FSS-10023", assertThrows(QueueSizeException.class, () -> q.attach("c")).getReason());
		assertEquals("a", q.detach());
		SimpleNotifyQueue<String> nq = new SimpleNotifyQueue<>();
		nq.setMaxQueueSize(1);
		nq.attach("a");
		assertThrows(QueueSizeException.class, () -> nq.attach("b"));
		assertEquals("a", nq.detachNoWait());
	}

	@Test
	void notifyQueueDetachBlocksUntilAttach() throws Exception {
		SimpleNotifyQueue<String> q = new SimpleNotifyQueue<>();
		// The queue is empty, so the timed detach returns null after waiting instead of blocking.
		assertNull(q.detach(100));
		CompletableFuture<String> got = CompletableFuture.supplyAsync(() -> {
			try {
				return q.detach();
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		});
		// Polls up to about two seconds until the async detach is waiting inside the queue, so the
		// attach below comes after the waiter exists and has to wake it.
		for (int i = 0; i < 100 && q.getNumberOfWaitingDetach() == 0; i++)
			Thread.sleep(20);
		assertEquals(1, q.getNumberOfWaitingDetach());
		q.attach("x");
		assertEquals("x", got.get(5, TimeUnit.SECONDS));
		assertEquals(0, q.getQueueSize());
	}
}
