/*
 * Runs the same index-queue tests over Queue, NewQueue and SafeQueue, then tests QueuePro on its
 * own through the Pro subclass. Each of the three is built as an anonymous subclass whose
 * onMessageTimedOut hook records the message in a list and returns null. Messages are indexed by
 * dspid then chnid and carry a MESSAGE_DATE set in the past to give them an age. detach and remove
 * take a key map that may leave index levels out. The timeout tests start the automatic checker
 * thread and poll for its effect.
 */
package com.zenrador.queue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vellanix.queue.Attributable;
import com.vellanix.util.AppException;
import com.zenrador.queue.message.Message;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/** Queue, NewQueue and SafeQueue through QueueInf; QueuePro on its own. */
class IndexQueueTest {
	/**
	 * Index order: dspid is the first level, chnid the second.
	 */
	static final String[] INDEX = {"dspid", "chnid"};

	/**
	 * A null strDsp leaves dspid unset, which attach must reject. lAgeMs backdates MESSAGE_DATE:
	 * 3000 makes a message three seconds old, so m1 is older than m2, and m2 older than m3.
	 */
	static Message msg(String strDsp, String strChn, long lAgeMs) {
		Message m = new Message();
		if (strDsp != null)
			m.setAttribute("dspid", strDsp);
		m.setAttribute("chnid", strChn);
		m.setAttribute(Queue.MESSAGE_DATE, new Date(System.currentTimeMillis() - lAgeMs));
		return m;
	}

	/**
	 * Consecutive arguments become key then value; with an odd count, reading the last value
	 * throws ArrayIndexOutOfBoundsException.
	 */
	static Map key(String... kv) {
		Map map = new HashMap();
		for (int i = 0; i < kv.length; i += 2)
			map.put(kv[i], kv[i + 1]);
		return map;
	}

	/**
	 * Polls up to 100 times at 50 ms, about five seconds, and returns without failing; the
	 * caller's assertions decide the outcome.
	 */
	static void waitFor(java.util.function.BooleanSupplier cond) throws InterruptedException {
		for (int i = 0; i < 100 && !cond.getAsBoolean(); i++)
			Thread.sleep(50);
	}

	/** Each queue records what reaches onMessageTimedOut in the given list. */
	static Stream<Arguments> queues() {
		// Each factory takes the list its hook writes into, so a test can pass its own list and
		// watch which messages time out.
		Function<List<Attributable>, QueueInf> queue = out -> new Queue(INDEX) {
			protected Attributable onMessageTimedOut(Attributable m) { out.add(m); return null; }
		};
		Function<List<Attributable>, QueueInf> newQueue = out -> new NewQueue<Message>(INDEX) {
			protected Message onMessageTimedOut(Attributable m) { out.add(m); return null; }
		};
		Function<List<Attributable>, QueueInf> safeQueue = out -> new SafeQueue<Message>(INDEX) {
			protected Message onMessageTimedOut(Message m) { out.add(m); return null; }
		};
		return Stream.of(Arguments.of("Queue", queue), Arguments.of("NewQueue", newQueue),
				Arguments.of("SafeQueue", safeQueue));
	}

	@ParameterizedTest(name = "{0}")
	@MethodSource("queues")
	void attachAndDetachByIndex(String strName, Function<List<Attributable>, QueueInf> maker) throws Exception {
		QueueInf q = maker.apply(new CopyOnWriteArrayList<>());
		Message m1 = msg("1", "1", 3000), m2 = msg("1", "2", 2000), m3 = msg("2", "3", 1000);
		q.attach(m1);
		q.attach(m2);
		q.attach(m3);
		assertEquals(3, q.getQueueSize());
		assertEquals(2, q.getQueueSize(key("dspid", "1")));
		// Only chnid is given, so every dspid branch is searched and m3 is found under dspid 2.
		assertSame(m3, q.detach(key("chnid", "3")));  // missing dspid: any branch
		assertSame(m1, q.detach(key("dspid", "1")));  // missing chnid: oldest of the branch
		// m3 has already been detached, so its exact key returns null rather than throwing.
		assertNull(q.detach(key("dspid", "2", "chnid", "3")));
		assertSame(m2, q.detach(key("dspid", "1", "chnid", "2")));
		assertEquals(0, q.getQueueSize());
		// A message without the first index attribute is refused with this reason code and is not
		// stored, so the size stays 0.
		AppException ex = assertThrows(AppException.class, () -> q.attach(msg(null, "1", 0)));
		assertEquals("FSS-10024", ex.getReason());
		assertEquals(0, q.getQueueSize());
	}

	@ParameterizedTest(name = "{0}")
	@MethodSource("queues")
	void sizeLimit(String strName, Function<List<Attributable>, QueueInf> maker) throws Exception {
		QueueInf q = maker.apply(new CopyOnWriteArrayList<>());
		q.setMaxQueueSize(2);
		q.attach(msg("1", "1", 0));
		q.attach(msg("1", "2", 0));
		// The third attach exceeds the limit of 2 and throws. The real size stays 2, so the
		// rejected message was not stored.
		QueueSizeException ex = assertThrows(QueueSizeException.class, () -> q.attach(msg("2", "1", 0)));
		assertEquals("FSS-10023", ex.getReason());
		assertEquals(2, q.getRealQueueSize());
	}

	@ParameterizedTest(name = "{0}")
	@MethodSource("queues")
	void removeBranch(String strName, Function<List<Attributable>, QueueInf> maker) throws Exception {
		QueueInf q = maker.apply(new CopyOnWriteArrayList<>());
		Message m2 = msg("1", "2", 0);
		q.attach(msg("1", "1", 0));
		q.attach(m2);
		q.attach(msg("2", "1", 0));
		// chnid 1 alone matches in both dspid branches, so two messages are removed and m2, with
		// chnid 2, is what remains.
		assertEquals(2, q.remove(key("chnid", "1")));
		assertEquals(1, q.getQueueSize());
		assertSame(m2, q.get());
		assertEquals(1, q.remove(key("dspid", "1")));
		assertEquals(0, q.getQueueSize());
		assertEquals(0, q.getRealQueueSize());
		// A message removed by its own attributes, whose index value is no String
		Message m4 = msg("3", "4", 0);
		// chnid becomes an Integer, yet removing by the message's own attribute map must still
		// find its branch.
		m4.setAttribute("chnid", 4);
		q.attach(m4);
		assertEquals(1, q.remove(m4.getAttributes()));
	}

	/** Flexible timeout: a never-expiring or a fresh head in the first branches must not hold the sweep. */
	@ParameterizedTest(name = "{0}")
	@MethodSource("queues")
	void timedOutMessageReachesHook(String strName, Function<List<Attributable>, QueueInf> maker) throws Exception {
		List<Attributable> out = new CopyOnWriteArrayList<>();
		QueueInf q = maker.apply(out);
		// The queue timeout is 100 against messages 60 s old. With flexible timeout, each
		// message's TimeoutPrivate overrides it: -1 makes mKeep never expire, and the test expects
		// 3600 to keep mFresh. So only mOld, under dspid 2, should time out, even though the dspid
		// 1 branch comes first.
		q.setTimeOut(100);
		q.setFlexibleTimeout(true);
		Message mFresh = msg("1", "0", 60000);
		mFresh.setAttribute("TimeoutPrivate", 3600);
		Message mKeep = msg("1", "1", 60000);
		mKeep.setAttribute("TimeoutPrivate", -1);
		Message mOld = msg("2", "1", 60000);
		q.attach(mFresh);
		q.attach(mKeep);
		q.attach(mOld);
		// Checking starts only after all three are attached, so the first sweep sees every
		// message.
		q.setAutoCheckTimeout(true);
		try {
			waitFor(() -> !out.isEmpty());
		} finally {
			q.setAutoCheckTimeout(false);
		}
		assertEquals(1, out.size());
		assertSame(mOld, out.get(0));
		// mFresh and mKeep stay in the queue, and the full key returns mKeep.
		assertEquals(2, q.getQueueSize());
		assertSame(mKeep, q.detach(key("dspid", "1", "chnid", "1")));
	}

	/** A timeout made negative after the checker started must not make it spin */
	@ParameterizedTest(name = "{0}")
	@MethodSource("queues")
	void negativeTimeoutIdlesTheChecker(String strName, Function<List<Attributable>, QueueInf> maker) throws Exception {
		QueueInf q = maker.apply(new CopyOnWriteArrayList<>());
		q.setTimeOut(50);
		q.setAutoCheckTimeout(true);
		try {
			// The timeout turns negative after the checker started. After 200 ms to settle, the
			// checker threads may use less than 100_000_000 ns, which is 100 ms, of CPU over the
			// next 500 ms, so they must wait rather than loop.
			q.setTimeOut(-1);
			Thread.sleep(200);
			long lCpu = checkerCpuTime();
			Thread.sleep(500);
			assertTrue(checkerCpuTime() - lCpu < 100_000_000L);
		} finally {
			q.setAutoCheckTimeout(false);
		}
	}

	/**
	 * Sums the CPU time in nanoseconds of each live thread whose name contains AutoCheckTimeout. A
	 * thread that ends between listing and query adds -1, because getThreadCpuTime returns -1 for
	 * a thread that is no longer alive.
	 */
	static long checkerCpuTime() {
		long lCpu = 0;
		for (Thread thr : Thread.getAllStackTraces().keySet())
			if (thr.getName().contains("AutoCheckTimeout"))
				lCpu += java.lang.management.ManagementFactory.getThreadMXBean().getThreadCpuTime(thr.getId());
		return lCpu;
	}

	/**
	 * QueuePro is not among the parameterised queues; Pro records timed-out messages in its own
	 * out list.
	 */
	static class Pro extends QueuePro {
		List<Attributable> out = new CopyOnWriteArrayList<>();

		Pro() { super(INDEX); }

		protected Attributable onMessageTimedOut(Attributable m) { out.add(m); return null; }
	}

	@Test
	void queueProAttachDetachLimitAndRemove() throws Exception {
		Pro q = new Pro();
		Message m1 = msg("1", "1", 3000), m2 = msg("1", "2", 2000), m3 = msg("2", "3", 1000);
		q.attach(m1);
		q.attach(m2);
		q.attach(m3);
		assertSame(m3, q.detach(key("chnid", "3")));
		assertSame(m1, q.detach(key("dspid", "1")));
		// After m1 and m3 go back, the queue holds m2, m1 and m3, so with a limit of 3 the next
		// attach throws.
		q.attach(m1);
		q.attach(m3);
		q.setMaxQueueSize(3);
		assertThrows(Exception.class, () -> q.attach(msg("3", "1", 0)));
		// Branch dspid 1 holds m2 and m1, so two are removed and m3 alone is left for the plain
		// detach.
		assertEquals(2, q.remove(key("dspid", "1")));
		assertEquals(1, q.getQueueSize());
		assertSame(m3, q.detach());
	}

	/** The sweep times out the message, then drops the branch left empty past the branch timeout. */
	@Test
	void queueProTimeoutAndBranchTimeout() throws Exception {
		Pro q = new Pro();
		// The message timeout is 50 against a 60 s old message, and branches are dropped 100 after
		// they empty. getQueueSize is 0 as soon as the message times out, but isEmpty is expected
		// to be true only once the empty branch is gone too.
		q.setTimeOut(50);
		q.checkBranchTimeOut(true);
		q.setBranchTimeOut(100);
		Message mOld = msg("1", "1", 60000);
		q.attach(mOld);
		q.setAutoCheckTimeout(true);
		waitFor(() -> !q.out.isEmpty());
		assertSame(mOld, q.out.get(0));
		assertEquals(0, q.getQueueSize());
		waitFor(q::isEmpty);
		assertTrue(q.isEmpty(), "empty branch still in the tree: " + q);
	}
}
