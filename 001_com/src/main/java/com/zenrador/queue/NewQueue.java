/*
 * Stores Attributable messages in a tree of nested ConcurrentHashMaps, with the object itself as
 * the root map and a ConcurrentLinkedQueue of messages at each leaf. Each level is keyed by the
 * string value of one index attribute named in the constructor. attach walks or creates the branch
 * from the message's own values and appends the message; detach, get, getQueueSize, remove and
 * removeTriggerException walk the same path from a map of values, and an absent value fans out
 * over every branch at that level. An AtomicInteger counts elements apart from the tree: attach,
 * detach, timeout sweeps and release adjust it directly, while whole-branch removals decrement it
 * either at once or through a background worker that drains queued RemoveNode entries. The MDT
 * date attribute drives oldest-first selection among leaf queues and the timeout checks made on
 * read and by an optional sweep thread, and subclasses see timed-out, removed and released
 * messages through protected hooks.
 */
package com.zenrador.queue;

import com.zenrador.queue.message.Message;
import com.vellanix.queue.Attributable;
import com.vellanix.util.AppException;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * E is bounded by Attributable so index values and the MDT timestamp can be read from and written
 * to each message. Map values are nested ConcurrentHashMaps above the last index level and
 * ConcurrentLinkedQueues at it.
 */
public class NewQueue<E extends Attributable> extends ConcurrentHashMap<String, Object> implements QueueInf<E> {
	/**
	 * attach writes a Date under this key only when the message has none, so a date set by the
	 * caller decides both ordering and age.
	 */
	public final static String MESSAGE_DATE = "MDT";
	/**
	 * Index attribute names in tree order; the array length is the tree depth, and every attached
	 * message needs a non-null value for each name.
	 */
	private String[] mstrArrayIndex;
	/**
	 * attach compares the counter against this cap; a negative value turns the check off and 0
	 * rejects every attach.
	 */
	private int miMaxQueueSize = 100000;
	/**
	 * Kept apart from the tree, so it can differ from getRealQueueSize while branch removals are
	 * still being drained; fixQueueSize overwrites it.
	 */
	private AtomicInteger miAtomicQueueSize = new AtomicInteger(0);
	/**
	 * In milliseconds; any value of 0 or below turns off both checkMessageTimeout and the sweep,
	 * and the sweep thread then sleeps 1000 ms per cycle.
	 */
	private volatile int miTimeOut = 60000;
	protected Logger logger = Logger.getLogger(Queue.class);
	@SuppressWarnings("serial")
	private volatile Vector<RemoveNode> mvtAdjustQueueSize = new Vector<RemoveNode>() {
		// Callers in this class ignore the result, which is false whatever is found.
		public boolean remove(Object obj) {
			RemoveNode node = (RemoveNode) obj;
			for (int i = 0; i < size(); i++) {
				RemoveNode nodeCompare = elementAt(i);
				if (node.getNodeID() == nodeCompare.getNodeID()) {
					remove(i);
					break;
				}
			}
			return false;
		}
	};
	/**
	 * Set under the vector's monitor when a node is queued, so the worker skips its wait; the
	 * worker clears it after a pass.
	 */
	private volatile boolean mblNotifyRemove = false;
	/**
	 * Chooses whether a branch removal decrements the counter at once or leaves that to the
	 * worker, which counts what it actually drains.
	 */
	private boolean mblAutoProcessRemove = false;
	/**
	 * Milliseconds a RemoveNode stays pending and keeps being drained; trigger also sleeps this
	 * long before its second drain.
	 */
	private int timeWaitAttachDetach = 500;
	/**
	 * Loop condition of timeoutRunnable; setAutoCheckTimeout(false) clears it so the running loop
	 * ends after its current sleep.
	 */
	private boolean autoCheckTimeout = true;
	private Thread threadAutoCheckTimeout = null;
	private Thread threadProcessRemove = null;
	/**
	 * When true, a per-message TimeoutPrivate attribute (in seconds) replaces miTimeOut for that
	 * message.
	 */
	private volatile boolean mblFlexibleTimeout = false;
	private boolean releaseBranchImmediately = false;

	/**
	 * The array is stored as given; its order fixes which attribute keys which tree level.
	 */
	public NewQueue(String[] strIndex) {
		this.mstrArrayIndex = strIndex;
	}

	public String[] getIndexKey() {
		return mstrArrayIndex;
	}

	public int getTimeOut() {
		return miTimeOut;
	}

	public void setTimeOut(int iTimeOut) {
		miTimeOut = iTimeOut;
	}

	/**
	 * Replaces any running sweep thread with a new daemon. The thread starts only if miTimeOut is
	 * above 0 at call time, so a positive timeout set later needs another call. The method is
	 * synchronized so two callers cannot both replace the thread field.
	 */
	public synchronized void setAutoCheckTimeout(boolean autoCheck) {
		autoCheckTimeout = autoCheck;
		if (autoCheck && miTimeOut > 0) {
			if (threadAutoCheckTimeout != null
					&& threadAutoCheckTimeout.isAlive()) {
				if (threadAutoCheckTimeout.isAlive()) {
					threadAutoCheckTimeout.stop();
				}
				threadAutoCheckTimeout = null;
			}
			threadAutoCheckTimeout = new Thread(timeoutRunnable);
			threadAutoCheckTimeout.setName("Queue:ThreadAutoCheckTimeout");
			threadAutoCheckTimeout.setDaemon(true);
			threadAutoCheckTimeout.start();
		} else {
			if (threadAutoCheckTimeout != null
					&& threadAutoCheckTimeout.isAlive()) {
				threadAutoCheckTimeout.stop();
				threadAutoCheckTimeout = null;
			}
		}
	}

	/**
	 * Example: with index {"dspid","chnid"} and a message holding dspid=1 and chnid=2, the walk
	 * goes this.get("1") to a map, then get("2") to a queue, and appends there. QueueSizeException
	 * fires when the counter has reached the cap; AppException fires on any missing index value.
	 * The counter rises only after the message is stored.
	 */
	public void attach(E msg) throws Exception {
		// Kiem tra Queue size co vuot qua muc max khong
		if (miMaxQueueSize >= 0 && getQueueSize() >= miMaxQueueSize) {
			throw new QueueSizeException("FSS-10023",
					"Maximum queue element " + miMaxQueueSize + " exceeded");
		}
		// Kiem tra message co du index
		ConcurrentHashMap parent = this;
		Object child = parent;
		String key = null;
		for (int i = 0; i < mstrArrayIndex.length; i++) {
			Object oKey = msg.getAttribute(mstrArrayIndex[i]);
			if (oKey == null) {
				throw new AppException("FSS-10024",
						"You can not attach the element without full indexes declared in queue");
			}
			// The key is the value's toString, so Integer 1 and String "1" land in the same
			// branch.
			key = oKey.toString();
			child = parent.get(key);
			if (child == null) {
				// Locking the parent and reading the key again keeps two attaches that both saw no
				// child from each putting its own new map or queue and losing the other's message.
				synchronized (parent) {
					if (i == mstrArrayIndex.length - 1) {// add to the end
															// branch-->add to
															// Queue
						Date dt = (Date) msg.getAttribute(MESSAGE_DATE);
						if (dt == null) {
							msg.setAttribute(MESSAGE_DATE, new Date());
						}
						child = parent.get(key);
						if (child == null) {// to tuyen khong ton tai queue
							ConcurrentLinkedQueue end = new ConcurrentLinkedQueue();
							end.add(msg);
							parent.put(key, end);
						} else {
							((ConcurrentLinkedQueue) child).add(msg);
						}
					} else {
						child = parent.get(key);
						if (child == null) {
							child = new ConcurrentHashMap();
							parent.put(key, child);
						}
						parent = (ConcurrentHashMap) child;
					}
				}
			} else {
				// The branch already exists, so no lock is taken; ConcurrentLinkedQueue.add is
				// itself thread-safe.
				if (i == mstrArrayIndex.length - 1) {// add to the end
														// branch-->add to Queue
					Date dt = (Date) msg.getAttribute(MESSAGE_DATE);
					if (dt == null) {
						msg.setAttribute(MESSAGE_DATE, new Date());
					}
					((ConcurrentLinkedQueue) child).add(msg);
				} else {
					parent = (ConcurrentHashMap) child;
				}
			}
		}
		// Tang kich thuoc len
		incQueueSize();
	}

	@SuppressWarnings("rawtypes")
	public E detach(Map mapAttribute) {
		if (mapAttribute == null) {
			mapAttribute = new HashMap();
		}
		return detach(mapAttribute, mstrArrayIndex, this);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private E detach(Map mapAttribute, String[] strArrayIndex,
			ConcurrentHashMap parent) {
		// Reads the shared counter, not the subtree, so a stale count of 0 makes the call return
		// null even if messages remain.
		if (getQueueSize() <= 0) {
			return null;
		}
		String key = null;
		Object child = parent;
		for (int i = 0, length = strArrayIndex.length; i < length; i++) {
			Object oKey = mapAttribute.get(strArrayIndex[i]);
			if (oKey == null) {// khong tim grab theo branch tu day tro xuong
				if (i == length - 1) {// get first from the end tree
					E result = (E) removeFirstElelement(parent);
					if (result != null) {
						descQueueSize();
						result = checkMessageTimeout(result);
					}
					return result;
				}
				// Example: with three index names and i=0, indexChild holds names 1 and 2 for the
				// recursive call one level down.
				String[] indexChild = new String[length - (i + 1)];
				System.arraycopy(strArrayIndex, i + 1, indexChild, 0, length
						- (i + 1));
				for (Iterator itr = parent.entrySet().iterator(); itr.hasNext();) {
					Map.Entry entry = (Entry) itr.next();
					ConcurrentHashMap queue = (ConcurrentHashMap) entry
							.getValue();
					if (queue != null) {
						E result = detach(mapAttribute, indexChild, queue);
						if (result != null) {
							return result;
						}
					}
				}
				return null;
			}
			key = oKey.toString();
			child = parent.get(key);
			if (child == null) {
				return null;
			}
			if (i == length - 1) {// end of indexKey -->direct queue
				E result = (E) ((ConcurrentLinkedQueue) child).poll();
				if (result != null) {
					descQueueSize();
					result = checkMessageTimeout(result);
				}
				return result;
			} else {
				parent = (ConcurrentHashMap) child;
			}
		}
		return null;
	}

	/**
	 * Peeks every leaf queue's head and polls the queue whose head has the earliest MDT. The
	 * starting bound of now plus 10 s lets dates up to 10 s ahead still be chosen; later dates
	 * never win. The poll returns the queue's head at that moment, which may differ from the
	 * peeked message if another thread took it meanwhile.
	 */
	private E removeFirstElelement(ConcurrentHashMap<String, ConcurrentLinkedQueue> parent) {
		Iterator itr = parent.entrySet().iterator();
		Date minDate = new Date(System.currentTimeMillis() + 10000);// avoid
																	// add/remove
																	// while get
		String earlyKey = null;
		// find the earliest key
		while (itr.hasNext()) {
			Map.Entry entry = (Entry) itr.next();
			String strKey = (String) entry.getKey();
			ConcurrentLinkedQueue queue = (ConcurrentLinkedQueue) entry
					.getValue();
			Attributable msg = null;
			if (queue != null) {
				msg = (Attributable) queue.peek();
				if (msg != null) {
					Date dt = (Date) msg.getAttribute(MESSAGE_DATE);
					if (dt.before(minDate)) {
						earlyKey = strKey;
						minDate = dt;
					}
				}
			}
		}// end while
		if (earlyKey != null) {
			return (E) parent.get(earlyKey).poll();
		} else {
			return null;
		}
	}

	/**
	 * Same scan as removeFirstElelement but returns the earliest head without removing it.
	 */
	private E getFirstElelement(ConcurrentHashMap<String, ConcurrentLinkedQueue> parent) {
		Iterator itr = parent.entrySet().iterator();
		Date minDate = new Date(System.currentTimeMillis() + 10000);// avoid
																	// add/remove
																	// while get
		E earlyMessage = null;
		// find the earliest key
		while (itr.hasNext()) {
			Map.Entry entry = (Entry) itr.next();
			ConcurrentLinkedQueue queue = (ConcurrentLinkedQueue) entry
					.getValue();
			E msg = (E) queue.peek();
			if (msg != null) {
				Date dt = (Date) msg.getAttribute(MESSAGE_DATE);
				if (dt.before(minDate)) {
					earlyMessage = msg;
					minDate = dt;
				}
			}
		}// end while
		return earlyMessage;
	}

	/**
	 * The age test is strict: with timeout 60000 and MDT at time t, a read at t+60000 keeps the
	 * message and a read at t+60001 hands it to onMessageTimedOut. A negative private timeout
	 * skips the test, and a miTimeOut of 0 or below skips it even under flexible timeout.
	 */
	private E checkMessageTimeout(E msg) {
		if (miTimeOut > 0) {
			Date dt = (Date) msg.getAttribute(MESSAGE_DATE);
			int privateTimeout = miTimeOut;
			if (mblFlexibleTimeout) {
				privateTimeout = getPrivateTimeout(msg);
			}
			if (privateTimeout >= 0
					&& (dt.getTime() + privateTimeout < new Date().getTime())) {
				msg = onMessageTimedOut(msg);// message timeout
			}
		}
		return msg;
	}

	/**
	 * TimeoutPrivate is taken as seconds: Integer 30 gives 30000, the string "45" gives 45000, and
	 * a value that doesn't parse, such as "abc", falls back to miTimeOut. A Long goes through
	 * intValue before scaling.
	 */
	private int getPrivateTimeout(Attributable msg) {
		int privateTimeout = miTimeOut;
		Object objTimeoutPrivate = msg.getAttribute("TimeoutPrivate");
		if (objTimeoutPrivate != null) {
			if (objTimeoutPrivate instanceof Integer
					|| objTimeoutPrivate instanceof Long) {
				privateTimeout = ((Number) objTimeoutPrivate).intValue() * 1000;
			} else {
				try {
					privateTimeout = Integer.parseInt(objTimeoutPrivate
							.toString()) * 1000;
				} catch (NumberFormatException ex) {
					privateTimeout = miTimeOut;
				}
			}
		}
		return privateTimeout;
	}

	@SuppressWarnings("rawtypes")
	public Attributable get() {
		Map map = new HashMap();
		return get(map);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Attributable get(Map mapAttribute) {
		if (mapAttribute == null) {
			mapAttribute = new HashMap();
		}
		return get(mapAttribute, mstrArrayIndex, this);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private Attributable get(Map mapAttribute, String[] strArrayIndex,
			ConcurrentHashMap parent) {
		if (getQueueSize() <= 0) {
			return null;
		}
		String key = null;
		Object child = parent;
		for (int i = 0, length = strArrayIndex.length; i < length; i++) {
			Object oKey = mapAttribute.get(strArrayIndex[i]);
			if (oKey == null) {// khong tim grab trong branch tu day tro xuong
				if (i == length - 1) {// get first from the end tree
					E result = (E) getFirstElelement(parent);
					if (result != null) {
						result = checkMessageTimeout(result);
					}
					return result;
				}
				// duyet tat ca cac nhanh
				String[] indexChild = new String[length - (i + 1)];
				System.arraycopy(strArrayIndex, i + 1, indexChild, 0, length
						- (i + 1));
				for (Iterator itr = parent.entrySet().iterator(); itr.hasNext();) {
					Map.Entry entry = (Entry) itr.next();
					ConcurrentHashMap queue = (ConcurrentHashMap) entry
							.getValue();
					if (queue != null) {
						Attributable result = get(mapAttribute, indexChild,
								queue);
						if (result != null) {
							return result;
						}
					}
				}
				return null;
			}
			key = oKey.toString();
			child = parent.get(key);
			if (child == null) {
				return null;
			}
			if (i == length - 1) {// end of indexKey -->direct queue
				E result = (E) ((ConcurrentLinkedQueue) child).peek();
				if (result != null) {
					// remove timeout message
					result = checkMessageTimeout(result);
				}
				return result;
			} else {
				parent = (ConcurrentHashMap) child;
			}
		}
		return null;
	}

	@SuppressWarnings("rawtypes")
	public int getQueueSize(Map mapAttribute) {
		return getQueueSize(mapAttribute, mstrArrayIndex, this, false);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private int getQueueSize(Map mapAttribute, String[] strArrayIndex,
			ConcurrentHashMap parent, boolean checkExistBefore) {
		if (getQueueSize() <= 0) {
			return getQueueSize();
		}
		String key = null;
		Object child = parent;
		for (int i = 0, length = strArrayIndex.length; i < length; i++) {
			Object oKey = mapAttribute.get(strArrayIndex[i]);
			if (oKey == null) {
				// khong tim grab trong branch tu day tro xuong
				if (i == length - 1) {// get first from the end tree
					if (checkExistBefore) {
						return getQueueSize(parent);
					} else {
						return 0;
					}
				}
				// duyet tat ca cac nhanh
				String[] indexChild = new String[length - (i + 1)];
				System.arraycopy(strArrayIndex, i + 1, indexChild, 0, length
						- (i + 1));
				int size = 0;
				for (Iterator itr = parent.entrySet().iterator(); itr.hasNext();) {
					Map.Entry entry = (Entry) itr.next();
					ConcurrentHashMap queue = (ConcurrentHashMap) entry
							.getValue();
					if (queue != null) {
						size += getQueueSize(mapAttribute, indexChild, queue,
								checkExistBefore);
					}
				}
				return size;
			} else {
				checkExistBefore = true;
			}
			key = oKey.toString();
			child = parent.get(key);
			if (child == null) {
				return 0;
			}
			if (i == length - 1) {// end of indexKey -->direct queue
				return (child != null) ? ((ConcurrentLinkedQueue) child).size()
						: 0;
			} else {
				parent = (ConcurrentHashMap) child;
			}
		}
		return 0;
	}

	/**
	 * Recursive sum over the subtree: a queue contributes its size and a map is descended into.
	 */
	private int getQueueSize(ConcurrentHashMap parent) {
		Set set = parent.keySet();
		Iterator itr = set.iterator();
		int size = 0;
		while (itr.hasNext()) {
			String strKey = (String) itr.next();
			Object queue = parent.get(strKey);
			if (queue != null) {
				if (queue instanceof ConcurrentLinkedQueue) {
					size += ((ConcurrentLinkedQueue) queue).size();
				} else {// thuc hien tiep voi cac branch
					size += getQueueSize((ConcurrentHashMap) queue);
				}
			}
		}
		return size;
	}

	/**
	 * Runs on a daemon thread because the subclass hook may be slow. size is what was counted when
	 * the branch was unlinked; any attach that reached the unlinked branch afterwards already
	 * raised the counter. Example: 5 counted and 7 drained gives adjustQueueSize(-2). After
	 * timeWaitAttachDetach the branch is drained again, and any messages found are subtracted too.
	 */
	private void trigger(Object parent, Exception exReason, int size) {
		final Object target = parent;
		final Exception triggerEx = exReason;
		final int realSize = size;
		Thread th = new Thread() {
			public void run() {
				int totalSize = 0;// tong so ban ghi dung
				totalSize += sendMessage(target, triggerEx);
				if (realSize - totalSize != 0)// neu co thay doi dung trong
												// realsize-totalSize
				{// to dang sinh them sau khi remove
					logger.debug("Adjust queue size because attach or detach continue after remove trigger ex branch:"
							+ target.toString() + ":" + (realSize - totalSize));
					adjustQueueSize(realSize - totalSize);
				}
				// thu gui lan nua
				try {
					Thread.sleep(timeWaitAttachDetach);
				} catch (InterruptedException e) {
				}
				int retrySize = sendMessage(target, triggerEx);
				if (retrySize != 0)// Retry neu them lan nua van co thay doi
				{// gui lan nua
					logger.debug("Retry adjust queue size because attach or detach continue after remove trigger ex branch:"
							+ target.toString() + ":" + retrySize);
					descQueueSize(retrySize);
				}
			}

			private int sendMessage(Object parent, Exception exReason) {
				int totalSize = 0;
				// Each handled shape returns the number of messages it passed to onRemoveMessage:
				// a queue is drained, a map is recursed into, and a lone message counts as 1.
				if (parent instanceof ConcurrentLinkedQueue) {
					ConcurrentLinkedQueue clq = (ConcurrentLinkedQueue) parent;
					while (clq.size() > 0) {
						Attributable msg = (Attributable) clq.poll();
						onRemoveMessage(msg, triggerEx);
						totalSize++;
					}
					return totalSize;
				} else if (parent instanceof ConcurrentHashMap) {
					ConcurrentHashMap hash = (ConcurrentHashMap) parent;
					for (Iterator itr = hash.entrySet().iterator(); itr
							.hasNext();) {
						Map.Entry entry = (Entry) itr.next();
						Object queue = entry.getValue();
						if (queue != null) {
							totalSize += sendMessage(queue, exReason);
						}
					}
					return totalSize;
				} else if (parent instanceof Attributable) {
					onRemoveMessage((Attributable) parent, exReason);
					return 1;
				} else {// ko biet parenr la gi
					return 0;
				}
			}

		};
		th.setDaemon(true);
		th.setName("com.zenrador.queue.Queue:Thread trigger remove");
		th.start();
	}

	@SuppressWarnings("rawtypes")
	public int remove(Map mapAttribute) {
		return remove(mapAttribute, mstrArrayIndex, this, false);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private int remove(Map mapAttribute, String[] strArrayIndex,
			ConcurrentHashMap parent, boolean checkExistBefore) {
		if (getQueueSize() <= 0) {
			return getQueueSize();
		}
		String key = null;
		// if pareent before is to the end branch
		// and child is end branch --> remove from child
		// remove from child
		String pkey = key;
		ConcurrentHashMap pparent = parent;
		Object child = parent;
		for (int i = 0, length = strArrayIndex.length; i < length; i++) {
			Object oKey = mapAttribute.get(strArrayIndex[i]);
			if (oKey == null) {// khong tim grab theo branch tu day tro xuong
				if (i == length - 1) {// remove from end tree
					if (checkExistBefore) {
						pparent.remove(pkey);
						int iremove = getQueueSize(parent);
						addNotifyRemove(parent, iremove);
						return iremove;
					} else {
						return 0;
					}
				}
				// duyet tat ca cac nhanh
				String[] indexChild = new String[length - (i + 1)];
				System.arraycopy(strArrayIndex, i + 1, indexChild, 0, length
						- (i + 1));

				// check Exist key of match with mapKey
				// if not exist --> check exist key in parent
				// if exist --> remove
				if (checkExistKeyMap(indexChild, mapAttribute)) {
					if (checkExistBefore) {
						pparent.remove(pkey);
						int iremove = getQueueSize(parent);
						addNotifyRemove(parent, iremove);
						return iremove;
					} else {
						return 0;
					}
				}
				// ko ton tai key trong mapattribute
				int totalSize = 0;
				for (Iterator itr = parent.entrySet().iterator(); itr.hasNext();) {
					Map.Entry entry = (Entry) itr.next();
					ConcurrentHashMap c = (ConcurrentHashMap) entry.getValue();
					if (c != null) {
						totalSize += remove(mapAttribute, indexChild, c,
								checkExistBefore);
					}
				}
				return totalSize;
			} else {
				checkExistBefore = true;
			}
			key = oKey.toString();// get key theo mang index truyen
			child = parent.get(key);
			if (child == null) {// chua ton tai qh
				return 0;
			}
			if (i == length - 1) {// end of indexKey -->direct queue
				ConcurrentLinkedQueue clq = (ConcurrentLinkedQueue) parent
						.remove(key);
				int iremove = (clq != null) ? clq.size() : 0;
				addNotifyRemove(clq, iremove);
				return iremove;
			} else {
				pkey = key;
				pparent = parent;
				parent = ((ConcurrentHashMap) child);
			}
		}
		return 0;
	}

	/**
	 * Returns true only when none of the names has a non-null value in the map; an empty array
	 * gives true.
	 */
	private boolean checkExistKeyMap(String[] arrayIndex, Map map) {
		for (int i = 0; i < arrayIndex.length; i++) {
			Object o = map.get(arrayIndex[i]);
			if (o != null) {// exist key
				return false;
			}
		}
		return true;
	}

	@SuppressWarnings("rawtypes")
	public int removeTriggerException(Map mapAttribute, Exception exReason) {
		return removeTriggerException(mapAttribute, mstrArrayIndex, this,
				false, exReason);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private int removeTriggerException(Map mapAttribute,
			String[] strArrayIndex, ConcurrentHashMap parent,
			boolean checkExistBefore, Exception exReason) {
		if (getQueueSize() <= 0) {
			return getQueueSize();
		}
		String key = null;
		// if pareent before is to the end branch
		// and child is end branch --> remove from child
		// remove from child
		String pkey = key;
		ConcurrentHashMap pparent = parent;
		Object child = parent;
		for (int i = 0, length = strArrayIndex.length; i < length; i++) {
			Object oKey = mapAttribute.get(strArrayIndex[i]);
			if (oKey == null) {// khong tim grab theo branch tu day tro xuong
				if (i == length - 1) {// remove from end tree
					if (checkExistBefore) {
						pparent.remove(pkey);
						int iremove = getQueueSize(parent);
						addNotifyRemove(parent, exReason, iremove);
						return iremove;
					} else {
						return 0;
					}
				}
				// duyet tat ca cac nhanh
				String[] indexChild = new String[length - (i + 1)];
				System.arraycopy(strArrayIndex, i + 1, indexChild, 0, length
						- (i + 1));

				// check Exist key of match with mapKey
				// if not exist --> check exist key in parent
				// if exist --> remove
				if (checkExistKeyMap(indexChild, mapAttribute)) {
					if (checkExistBefore) {
						pparent.remove(pkey);
						int iremove = getQueueSize(parent);
						addNotifyRemove(parent, exReason, iremove);
						return iremove;
					} else {
						return 0;
					}
				}
				// ko ton tai key trong mapattribute
				int totalSize = 0;
				for (Iterator itr = parent.entrySet().iterator(); itr.hasNext();) {
					Map.Entry entry = (Entry) itr.next();
					ConcurrentHashMap c = (ConcurrentHashMap) entry.getValue();
					if (c != null) {
						totalSize += removeTriggerException(mapAttribute,
								indexChild, c, checkExistBefore, exReason);
					}
				}
				return totalSize;
			} else {
				checkExistBefore = true;
			}

			key = oKey.toString();// get key theo mang index truyen
			child = parent.get(key);
			if (child == null) {// chua ton tai qh
				return 0;
			}
			if (i == length - 1) {// end of indexKey -->direct queue
				ConcurrentLinkedQueue clq = (ConcurrentLinkedQueue) parent
						.remove(key);
				int iremove = (clq != null) ? clq.size() : 0;
				addNotifyRemove(clq, exReason, iremove);
				return iremove;
			} else {
				pkey = key;
				pparent = parent;
				parent = ((ConcurrentHashMap) child);
			}
		}
		return 0;
	}

	@SuppressWarnings("rawtypes")
	public boolean matchAttributes(Map mapSrc, Map mapDest) {
		return matchAttributes(mapSrc, mapDest, true);
	}

	@SuppressWarnings("rawtypes")
	public boolean matchAttributes(Map mapSrc, Map mapDest, boolean bCheckAll) {
		if (mapDest != null) {
			for (Iterator iterator = mapDest.entrySet().iterator(); iterator
					.hasNext();) {
				Entry entry = (Entry) iterator.next();
				String strKey = (String) entry.getKey();
				if (bCheckAll || shouldCheckKey(strKey)) {
					Object objValue = entry.getValue();
					if (objValue != null) {
						Object obj = mapSrc.get(strKey);
						if (!(objValue instanceof Vector ? ((Vector) objValue)
								.indexOf(obj) >= 0
								: (objValue instanceof String && objValue
										.equals("")))) {
							if (objValue != obj && !objValue.equals(obj)) {
								return false;
							}
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Index names return false, so matchAttributes with bCheckAll false compares only non-index
	 * attributes.
	 */
	protected boolean shouldCheckKey(String strKey) {
		for (int iIndex = 0; iIndex < mstrArrayIndex.length; iIndex++) {
			if (mstrArrayIndex[iIndex].equals(strKey)) {
				return false;
			}
		}
		return true;
	}

	@SuppressWarnings("rawtypes")
	public E detach() {
		Map map = new HashMap();
		return detach(map);
	}

	/**
	 * Hook for expired messages: its return value replaces the message given back by detach and
	 * get, so the default null hides expired messages. The sweep ignores its return value.
	 */
	protected E onMessageTimedOut(Attributable msg) {
		return null;
	}

	/**
	 * Hook run once per message drained from a branch unlinked by removeTriggerException, with the
	 * exception given there.
	 */
	protected void onRemoveMessage(Attributable msg, Exception excReason) {

	}

	/**
	 * Reads only the counter, which can lag the tree while removed branches are still being
	 * drained.
	 */
	public int getQueueSize() {
		return miAtomicQueueSize.get();
	}

	/**
	 * Walks the whole tree, so its cost grows with the number of branches; pairing it with
	 * fixQueueSize resyncs the counter.
	 */
	public int getRealQueueSize() {
		return getQueueSize(this);
	}

	public int getMaxQueueSize() {
		return miMaxQueueSize;
	}

	public void setMaxQueueSize(int iMaxQueueSize) {
		miMaxQueueSize = iMaxQueueSize;
	}

	/**
	 * Returns the previous counter value.
	 */
	public int fixQueueSize(int realSize) {
		return miAtomicQueueSize.getAndSet(realSize);
	}

	private int incQueueSize() {
		return miAtomicQueueSize.incrementAndGet();
	}

	private int descQueueSize() {
		return miAtomicQueueSize.decrementAndGet();
	}

	/**
	 * decrement queue size number
	 * 
	 * @param descValue
	 *            queue size number need to decrement
	 */
	private int descQueueSize(int descValue) {
		// A zero change skips the atomic write and just reads the counter.
		if (descValue != 0) {
			return miAtomicQueueSize.addAndGet(-1 * descValue);
		} else {
			return miAtomicQueueSize.get();
		}
	}

	/**
	 * ajust queue size
	 * 
	 * @param adjustValue
	 *            queue size number need ajust add(+) or substract (-)
	 * @return current size number
	 */
	private int adjustQueueSize(int adjustValue) {
		return miAtomicQueueSize.addAndGet(adjustValue);
	}

	/**
	 * time to wait attach or detach queue after remove an branch
	 * 
	 * @param wait
	 *            time to wait in milliseconds
	 */
	public void setTimeWaitAttachDetach(int wait) {
		timeWaitAttachDetach = wait;
	}

	/**
	 * notify class ajust queue size
	 * 
	 * @param oRemove
	 *            object branch or ConcurrentLinkedQueue contains detected
	 *            number of last time
	 */
	private void addNotifyRemove(Object oRemove, int iSizeDesc) {
		// A null target only comes from a leaf that vanished between get and remove. With auto
		// processing on, iSizeDesc is ignored and the worker decrements by what it drains. The
		// node is added before the monitor is taken, and the flag and notify run under it, so the
		// worker's check-then-wait cannot miss the wakeup.
		if (oRemove == null)
			return;
		if (mblAutoProcessRemove) {
			RemoveNode node = new RemoveNode(oRemove);
			mvtAdjustQueueSize.addElement(node);
			synchronized (mvtAdjustQueueSize) {
				mblNotifyRemove = true;
				mvtAdjustQueueSize.notifyAll();
			}
		} else {
			descQueueSize(iSizeDesc);
		}
	}

	/**
	 * With auto processing off, the counted size is subtracted at once and trigger then runs the
	 * hook over the branch, correcting for any difference.
	 */
	private void addNotifyRemove(Object oRemove, Exception triggerEx,
			int iSizeDesc) {
		if (oRemove == null)
			return;
		if (mblAutoProcessRemove) {
			RemoveNode node = new RemoveNode(oRemove, triggerEx);
			mvtAdjustQueueSize.addElement(node);
			synchronized (mvtAdjustQueueSize) {
				mblNotifyRemove = true;
				mvtAdjustQueueSize.notifyAll();
			}
		} else {
			descQueueSize(iSizeDesc);
			// trigger ko nho process
			trigger(oRemove, triggerEx, iSizeDesc);
		}
	}

	/**
	 * auto ajust size number of queue when remove object done
	 * 
	 * @param blAdjustQueueSize
	 *            true is on and false is off
	 */
	public void setAdjustQueueSize(boolean blAdjustQueueSize) {
		setAutoProcessRemove(blAdjustQueueSize);
	}

	/**
	 * auto process remove queue after removing an object
	 * 
	 * @param blAutoProcessRemove
	 *            true is on and false is off
	 */
	public synchronized void setAutoProcessRemove(boolean blAutoProcessRemove) {
		// if mblAutoProcessRemove then process adjust queue size--> when update
		// ->throw descQueueSize else adjustQueueSize will process descQueueSize
		// at next check time
		// if not mblAutoProcessRemove -->adjustQueueSize--> must throw
		// descQueueSize
		mblAutoProcessRemove = blAutoProcessRemove;
		if (blAutoProcessRemove) {
			if (threadProcessRemove != null && threadProcessRemove.isAlive()) {
				threadProcessRemove.stop();
			}
			threadProcessRemove = new Thread(processRemoveRunnable);
			threadProcessRemove
					.setName("com.zenrador.queue.Queue:ThreadProcessRemove");
			threadProcessRemove.setDaemon(true);
			threadProcessRemove.start();
		} else {
			if (threadProcessRemove != null && threadProcessRemove.isAlive()) {
				threadProcessRemove.stop();
			}
			threadProcessRemove = null;
		}
	}

	/**
	 * class to ajust queue size
	 */
	private Runnable processRemoveRunnable = new Runnable() {
		public void run() {
			while (mblAutoProcessRemove) {
				try {
					// wait have notify remove
					synchronized (mvtAdjustQueueSize) {
						// The check and the wait happen under the same monitor that
						// addNotifyRemove notifies on.
						if (!mblNotifyRemove
								&& mvtAdjustQueueSize.size() == 0)
							mvtAdjustQueueSize.wait();
					}
					Vector<RemoveNode> vtClone = new Vector<RemoveNode>();
					logger.debug("Thread adjust have been notify...");
					while (mvtAdjustQueueSize.size() > 0) {
						vtClone = (Vector<RemoveNode>) mvtAdjustQueueSize
								.clone();
						for (int i = 0; i < vtClone.size(); i++) {
							int realSize = 0;
							RemoveNode node = vtClone.elementAt(i);
							// neu du thoi gian
							if (System.currentTimeMillis() - node.getFirstTime() > timeWaitAttachDetach) {
								mvtAdjustQueueSize.remove(node);
							}
							realSize = removeAction(node);
							if (realSize != 0) {
								logger.debug("Decrease queue size because of remove branch:"
										+ realSize);
								descQueueSize(realSize);
							}
						}
						if (!mblNotifyRemove) {// chua co remove -> duyet khong
												// da` mvtqueue
							// wait one time
							synchronized (mvtAdjustQueueSize) {
								mvtAdjustQueueSize.wait(100);
							}
						} else {// reset notify is false;
							mblNotifyRemove = false;
						}
					}// end while mvtAdjustQueueSize
				} catch (Exception e) {

				}
			}
		}

		// A node with an exception goes through the hook; one without is just discarded.
		private int removeAction(RemoveNode node) {
			if (node.getTriggerException() != null) {// co nem trigger ex
				return sendMessage(node.getObject(), node.getTriggerException());
			} else {// ko can trigger ex
				return removeActionSimple(node.getObject());
			}
		}

		// Empties queues and recurses into maps without calling any hook, returning the number of
		// messages discarded.
		private int removeActionSimple(Object parent) {
			int size = 0;
			if (parent instanceof ConcurrentLinkedQueue) {
				ConcurrentLinkedQueue clq = (ConcurrentLinkedQueue) parent;
				while (clq.size() > 0) {
					clq.poll();
					size++;
				}
			} else if (parent instanceof ConcurrentHashMap) {
				ConcurrentHashMap hash = (ConcurrentHashMap) parent;
				for (Iterator itr = hash.entrySet().iterator(); itr.hasNext();) {
					Map.Entry entry = (Entry) itr.next();
					Object queue = entry.getValue();
					if (queue != null) {
						size += removeActionSimple(queue);
					}
				}
			}
			return size;
		}

		// Same traversal as the one in trigger, returning how many messages reached
		// onRemoveMessage.
		private int sendMessage(Object parent, Exception exReason) {
			int totalSize = 0;
			if (parent instanceof ConcurrentLinkedQueue) {
				ConcurrentLinkedQueue clq = (ConcurrentLinkedQueue) parent;
				while (clq.size() > 0) {
					Attributable msg = (Attributable) clq.poll();
					onRemoveMessage(msg, exReason);
					totalSize++;
				}
				return totalSize;
			} else if (parent instanceof ConcurrentHashMap) {
				ConcurrentHashMap hash = (ConcurrentHashMap) parent;
				for (Iterator itr = hash.entrySet().iterator(); itr.hasNext();) {
					Map.Entry entry = (Entry) itr.next();
					Object queue = entry.getValue();
					if (queue != null) {
						totalSize += sendMessage(queue, exReason);
					}
				}
				return totalSize;
			} else if (parent instanceof Attributable) {
				onRemoveMessage((Attributable) parent, exReason);
				return 1;
			} else {// ko biet parenr la gi
				return 0;
			}
		}
	};

	/**
	 * timeout runable to check timeout
	 */
	Runnable timeoutRunnable = new Runnable() {
		// miTimeOut is read on every cycle, so a new timeout takes effect after the current sleep.
		public void run() {
			while (autoCheckTimeout) {
				try {
					Thread.sleep(miTimeOut > 0 ? miTimeOut : 1000);
					checkTimeout();
				} catch (Exception e) {
				}
			}
		}

	};

	private void checkTimeout() {
		checkTimeout(this);
	}

	/**
	 * Recurses through maps and sweeps each leaf queue.
	 */
	private void checkTimeout(ConcurrentHashMap parent) {
		Iterator itr = parent.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry entry = (Entry) itr.next();
			Object child = entry.getValue();
			if (child != null) {
				if (child instanceof ConcurrentLinkedQueue) {
					checkTimeout((ConcurrentLinkedQueue) child);
				} else {
					checkTimeout((ConcurrentHashMap) child);
				}
			}
		}
	}

	/**
	 * Removes timed-out messages from the head of queue. It stops at the first head that is still
	 * fresh, so one queue never holds up the others. With flexible timeout each head's own timeout
	 * decides, and each pass pauses 20 ms.
	 */
	protected void checkTimeout(ConcurrentLinkedQueue queue) {
		// miTimeOut is read again on each iteration, so setting it to 0 ends a sweep between
		// messages.
		while (!(miTimeOut <= 0 || queue.isEmpty())) {
			// check for first message timeout
			Attributable msg = (Attributable) queue.peek();
			Date dt = (Date) msg.getAttribute(MESSAGE_DATE);
			int privateTimeout = miTimeOut;
			if (mblFlexibleTimeout) {
				privateTimeout = getPrivateTimeout(msg);
				// A negative private timeout never expires: the sweep of this queue ends here.
				if (privateTimeout < 0) {// ko can timeout
					break;
				}
			}
			if ((dt.getTime() + privateTimeout) < new Date().getTime()) {// message
																			// timeout
				// try remove message from queue -->if remove ok then process
				// timeout by user
				boolean msgExist = queue.remove(msg);
				if (msgExist) {
					logger.warn("Message timeout:"
							+ msg.getAttributes().toString());
					descQueueSize();
					onMessageTimedOut(msg);
				}
			} else {
				return;
			}
			// neu flexible tim kiem timeout lai
			if (mblFlexibleTimeout) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Synchronized so clear doesn't overlap the other synchronized setters; nodes pending for the
	 * worker are left as they are.
	 */
	public synchronized void clear() {
		super.clear();
		miAtomicQueueSize.set(0);
	}

	public void setFlexibleTimeout(boolean flexibleTimeout) {
		mblFlexibleTimeout = flexibleTimeout;
	}
	
	public boolean getFlexibleTimeout() {
		return mblFlexibleTimeout;
	}

	/**
	 * Drains every message in the tree through onReleaseMessage and returns how many were drained;
	 * branch maps stay in place, empty.
	 */
	public int release() {
		return release(this);
	}

	@SuppressWarnings("rawtypes")
	private int release(ConcurrentHashMap parent) {
		Iterator itr = parent.entrySet().iterator();
		int totalRelease = 0;
		while (itr.hasNext()) {
			Map.Entry entry = (Entry) itr.next();
			Object child = entry.getValue();
			if (child != null) {
				if (child instanceof ConcurrentLinkedQueue) {
					totalRelease += release((ConcurrentLinkedQueue) child);
				} else {
					totalRelease += release((ConcurrentHashMap) child);
				}
			}
		}
		return totalRelease;
	}

	/**
	 * The counter falls once per message polled, and the null check covers a queue emptied by
	 * another thread after isEmpty.
	 */
	private int release(ConcurrentLinkedQueue parent) {
		int totalRelease = 0;
		while (!parent.isEmpty()) {
			Attributable msg = (Attributable) parent.poll();
			if (msg != null) {
				totalRelease++;
				descQueueSize();
				onReleaseMessage(msg);
			}
		}
		return totalRelease;
	}

	/**
	 * Hook called once for each message drained by release.
	 */
	protected void onReleaseMessage(Attributable msg) {
	}

	/**
	 * Standalone routine that iterates a ConcurrentHashMap while putting and removing entries and
	 * prints what it removes. Thread t1 puts without end and isn't a daemon, so the process keeps
	 * running until it is stopped from outside.
	 */
	public static void main_test(String[] args) {
		try {
			final ConcurrentHashMap hash = new ConcurrentHashMap();
			for (int i = 0; i < 100; i++) {
				hash.put(String.valueOf(i), String.valueOf(i + 1000));
			}
			Set set = hash.keySet();
			Iterator itr = set.iterator();
			int i = 0;
			// Each step puts a new key while removing the current one; the map's weakly consistent
			// iterator may or may not reach keys added during the loop.
			while (itr.hasNext()) {// duyet hash
				String strKey = (String) itr.next();
				hash.put(String.valueOf(i + 1000000), String.valueOf(i
						+ 10000000));
				String msg = (String) hash.remove(strKey);// remove tung` phan`
															// tu'
				if (msg != null) {
					System.out.println(strKey + "::" + msg.toString());
					i++;
				}
			}
			System.out.println(i);
			System.out.println(hash.toString());
			set = hash.keySet();
			itr = set.iterator();
			while (itr.hasNext()) {// duyet hash
				String strKey = (String) itr.next();
				String msg = (String) hash.remove(strKey);// remove tung` phan`
															// tu'
				if (msg != null) {
					System.out.println(strKey + "::" + msg.toString());
					i++;
				}
			}

			Thread t1 = new Thread() {
				public void run() {
					long i = 0;
					while (true) {
						hash.put(String.valueOf(i), String.valueOf(i + 1000));
						i++;
					}

				}
			};
			Thread t2 = new Thread() {
				public void run() {
					int i = 0;
					Set set = hash.keySet();
					Iterator itr = set.iterator();
					while (itr.hasNext()) {// duyet hash
						String strKey = (String) itr.next();
						String msg = (String) hash.remove(strKey);// remove
																	// tung`
																	// phan` tu'
						if (msg == null) {
							continue;
						}
						System.out.println("t2 duyet va remove:" + strKey + "::"
								+ msg.toString());
						i++;
						if (i % 1000 == 0) {
							System.out.println("fadfsafadlkfjalfjdfljadf"
									+ String.valueOf(i));
							break;
						}
					}

				}
			};
			Thread t3 = new Thread() {
				public void run() {
					{
						int i = 0;
						Set set = hash.keySet();
						Iterator itr = set.iterator();
						while (itr.hasNext()) {// duyet hash
							String strKey = (String) itr.next();
							String msg = (String) hash.remove(strKey);// remove
																		// tung`
																		// phan`
																		// tu'
							if (msg == null) {
								continue;
							}
							System.out.println("t3 duyet va remove:" + strKey
									+ "::" + msg.toString());
							i++;
						}
					}
				}
			};
			t1.start();
			t2.start();
			t3.start();
			if (!t2.isAlive()) {
				t1.destroy();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * t1 holds vtTest's monitor for ever while adding, yet t2 keeps removing, because
	 * ConcurrentHashMap operations don't lock the map object's monitor.
	 */
	public static void main(String[] args) {
		try {
			final ConcurrentHashMap vtTest = new ConcurrentHashMap();
			vtTest.put("abc", "1");
			Thread t1 = new Thread() {
				public void run() {
					try {
						synchronized (vtTest) {
							for (int i = 0; i < 100; i++) {
								System.out.println("add " + i);
								vtTest.put(i, i);
								try {
									Thread.sleep(100);
								} catch (InterruptedException e1) {
								}
							}
							while (true) {
								try {
									Thread.sleep(100);
								} catch (InterruptedException e1) {
								}
							}
						}// end sync
					} catch (Exception ex1) {
						ex1.printStackTrace();
					}
				}
			};
			Thread t2 = new Thread() {
				public void run() {
					try {
						while (true) {
							{
								// size is read again on every pass, so the bound moves as t1 adds
								// and t2 removes.
								for (int i = 0; i < vtTest.size(); i++) {
									System.out.println("remove " + i);
									vtTest.remove(i);
									try {
										Thread.sleep(100);
									} catch (InterruptedException e1) {
									}
								}// end for
							}
							try {
								Thread.sleep(100);
							} catch (InterruptedException e1) {
							}
						}
					} catch (Exception ex1) {
						ex1.printStackTrace();
					}
				}
			};
			t1.start();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			t2.start();
			System.out.println("size" + vtTest.size());
		} catch (Exception ex) {

		}
	}

	/**
	 * Builds a Queue on two index names and attaches two messages, then starts only t3; t1 and t2
	 * are created but never started. t3 holds clq's monitor while printing every 5 seconds, and
	 * clq.add on the main thread still proceeds because ConcurrentLinkedQueue.add doesn't take
	 * that monitor.
	 */
	public static void main_test3(String[] strs) {
		try {
			final Queue queue = new Queue(new String[] { "dspid", "chnid" });
			queue.setTimeOut(100000);
			queue.setAutoCheckTimeout(true);
			Message message1 = new Message();
			message1.setAttribute("dspid", "1");
			message1.setAttribute("chnid", "1");
			queue.attach(message1);
			Message message2 = new Message();
			message2.setAttribute("dspid", "1");
			message2.setAttribute("chnid", "2");
			queue.attach(message2);
			final ConcurrentLinkedQueue clq = new ConcurrentLinkedQueue();
			Thread t1 = new Thread() {
				public void run() {
					try {
						Thread.sleep(50000);
						Message message2 = new Message();
						message2.setAttribute("dspid", "1");
						message2.setAttribute("chnid", "2");
						queue.attach(message2);

					} catch (Exception ex1) {
						ex1.printStackTrace();
					}
				}
			};
			Thread t3 = new Thread() {
				public void run() {
					try {
						synchronized (clq) {
							while (true) {
								System.out.println("yyy");
								Thread.sleep(5000);
							}
						}
					} catch (Exception ex1) {
						ex1.printStackTrace();
					}
				}
			};
			Thread t2 = new Thread() {
				public void run() {
					try {
						Map map = new HashMap();
						map.put("dspid", "1");
						map.put("chnid", "2");
						queue.detach(map);
						System.out.println("Fss Queue size="
								+ queue.getQueueSize());
						map.put("chnid", "1");
						queue.detach(map);
						System.out.println("Fss Queue size="
								+ queue.getQueueSize());
						map.put("dspid", "1");
						map.put("chnid", "1");
						queue.remove(map, null);
						System.out.println("Fss Queue size="
								+ queue.getQueueSize());
					} catch (Exception ex1) {
						ex1.printStackTrace();
					}
				}
			};
			t3.start();
			Thread.sleep(2500);
			clq.add("1");
			System.out.println("xxx");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
}
