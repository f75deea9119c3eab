/*
 * Keeps Attributable messages in a tree of nested ConcurrentHashMaps rooted at the queue itself,
 * one level per index attribute name, with a ConcurrentLinkedQueue of messages at the last level,
 * so callers can attach, peek, detach, count and remove by any subset of attribute values. An
 * atomic counter tracks the number of messages and gates attach against the maximum size. attach,
 * detach and get share the read lock and so run side by side, while remove,
 * removeTriggerException, clear and release take the write lock and exclude them. Optional daemon
 * threads sweep expired messages and drain removed branches, reporting them through protected
 * hooks that subclasses can override.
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
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

/**
 * The queue is itself the root map: its keys are values of the first index attribute and its
 * values are child maps, or message queues when the index has one name. Inherited map methods that
 * are not overridden here, such as put or remove(key, value), act on the root directly and bypass
 * the counter and the locks.
 */
public class SafeQueue<E extends Attributable>
    extends ConcurrentHashMap<String, Object> implements QueueInf<E> {

  /**
   * Attribute name under which each message carries its enqueue Date; attach sets it when absent,
   * and every age check and earliest-message choice reads it.
   */
  public static final String MESSAGE_DATE = "MDT";
  /**
   * Order matters: element i names the attribute whose value, through toString, keys level i of
   * the tree; the last element keys the map that holds the message queues.
   */
  private String[] mstrArrayIndex; // chua cac id hay thuoc tinh duoc dung de quan ly va tim kiem message

  /**
   * Default cap of 100000 messages. A negative value switches the check in safeAttach off; zero
   * rejects every attach, since a size of 0 already reaches it.
   */
  private int miMaxQueueSize = 1000 * 100;
  /**
   * Counted size, kept apart from the tree: attach adds one, detach, release and the timeout sweep
   * subtract one per message, removals subtract the branch size either at once or through the
   * remove thread, and clear resets it. It can differ from getRealQueueSize while a removed branch
   * waits for the remove thread.
   */
  private AtomicInteger miAtomicQueueSize = new AtomicInteger(0);

  /**
   * Milliseconds a message may wait after its MESSAGE_DATE; 0 or less turns off expiry in
   * checkMessageTimeout, in the sweep and in the timeout thread.
   */
  private int miTimeOut = 1000 * 60; // time to live of message
  protected Logger logger = Logger.getLogger(SafeQueue.class);

  /**
   * Removed branches waiting for the remove thread, in arrival order; the Vector's own monitor
   * also serves as the wait/notify object between addNotifyRemove and processRemoveRunnable.
   */
  private volatile Vector<RemoveNode> mvtProcessRemove = new Vector<RemoveNode>() {
    @Override
    public boolean remove(Object obj) {
      // Finds the first node whose getNodeID() equals the argument's by == and drops it by index;
      // the result is false whether or not a node was found, and the cast fails on anything that
      // is not a RemoveNode.
      RemoveNode node = (RemoveNode) obj;
      for (int i = 0; i < size(); i++) {
        RemoveNode nodeCompare = elementAt(i);
        if (node.getNodeID() == nodeCompare.getNodeID()) {
          remove(i);
          break;
        }
      }
      return false; //Cho lai trong de dung cho thuc hien trong vong lap remove -> lap tiep
    }
  };

  /**
   * Set by addNotifyRemove and cleared by the remove thread, so a notify that lands while the
   * thread is busy draining is not lost: the thread checks it before waiting.
   */
  private volatile boolean mblNotifyRemove = false;
  /**
   * When true, removals hand the cut-off branch to the remove thread, which counts and drains it;
   * when false the counter drops at once by the size counted during removal.
   */
  private boolean mblAutoProcessRemove = false;

  /**
   * Run flag of the timeout thread's loop; clearing it makes the loop exit after its current sleep
   * and sweep.
   */
  private boolean autoCheckTimeout = true;
  private Thread threadAutoCheckTimeout = null;
  private Thread threadProcessRemove = null;

  /**
   * Fair lock: waiting threads get it roughly in arrival order, so a stream of attach and detach
   * readers cannot keep a waiting remove out indefinitely.
   */
  private ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock(true);
  private Lock readLock = rwLock.readLock();
  private Lock writeLock = rwLock.writeLock();

  /**
   * When true, each message's TimeoutPrivate attribute, in seconds, can replace miTimeOut; see
   * getPrivateTimeout.
   */
  private volatile boolean mblFlexibleTimeout = false;

  /**
   * The array is kept as given, not copied; its length fixes the tree depth for every later call.
   */
  public SafeQueue(String[] strIndex) {
    mstrArrayIndex = strIndex;
  }

  public String[] getIndexKey() {
    return mstrArrayIndex;
  }

  @Override
  public int getTimeOut() {
    return miTimeOut;
  }

  @Override
  public void setTimeOut(int iTimeOut) {
    miTimeOut = iTimeOut;
  }

  @Override
  public void setFlexibleTimeout(boolean flexibleTimeout) {
    mblFlexibleTimeout = flexibleTimeout;
  }

  @Override
  public boolean getFlexibleTimeout() {
    return mblFlexibleTimeout;
  }

  @Override
  public synchronized void setAutoCheckTimeout(boolean autoCheck) {
    autoCheckTimeout = autoCheck;
    if (autoCheck && miTimeOut > 0) {
      if (threadAutoCheckTimeout != null && threadAutoCheckTimeout.isAlive()) {
        threadAutoCheckTimeout.stop();
        threadAutoCheckTimeout = null;
      }
      threadAutoCheckTimeout = new Thread(timeoutRunnable);
      threadAutoCheckTimeout.setName("com.zenrador.queue.SafeQueue:ThreadAutoCheckTimeout");
      threadAutoCheckTimeout.setDaemon(true);
      threadAutoCheckTimeout.start();
    }
    else {
      if (threadAutoCheckTimeout != null && threadAutoCheckTimeout.isAlive()) {
        threadAutoCheckTimeout.stop();
        threadAutoCheckTimeout = null;
      }
    }
  }

  public void stopAutoCheckTimeout() {
    setAutoCheckTimeout(false);
  }

  /**
   * Caller must hold the read lock. Walks the index names in order, creating each missing map and,
   * at the last level, the message queue; e.g. with index {dspid, chnid} and a message dspid=1,
   * chnid=2 it adds the message to this.get("1").get("2"). A message lacking any index attribute
   * throws before the counter moves, though maps made for earlier levels stay.
   */
  private void safeAttach(E msg) throws Exception {
    // Rejects by the counted size, not the real one, so messages in a branch still awaiting the
    // remove thread count against the cap.
    if (miMaxQueueSize >= 0 && getQueueSize() >= miMaxQueueSize) {
      throw new QueueSizeException("FSS-10023",
                                   "Maximum queue element " +
                                   miMaxQueueSize + " exceeded");
    }

    // parent is the map at the current depth and child what it maps the current key to; both start
    // at the root.
    ConcurrentHashMap parent = this;
    Object child = parent;
    String key = null;
    Object oKey;

    for (int i = 0; i < mstrArrayIndex.length; i++) {
      oKey = msg.getAttribute(mstrArrayIndex[i]);
      if (oKey == null) {
        throw new AppException("FSS-10024",
            "You cann't attach message haven't attribute in Index Queue");
      }
      else {
        key = oKey.toString();
      }
      child = parent.get(key);
      if (child == null) {
        synchronized (parent) {//Do ConcurrentHashMap Khong Lock - Chi co the thuc hien tren cac thao tac doc
          // At the last level the value is a message queue; above it, a nested map.
          if (i == mstrArrayIndex.length - 1) {
            // MESSAGE_DATE is stamped only when absent, so a message that already carries a date
            // keeps it and is aged from that date; a value that is not a Date fails the cast.
            Date dt = (Date) msg.getAttribute(MESSAGE_DATE);
            if (dt == null) {
              msg.setAttribute(MESSAGE_DATE, new Date());
            }
            // The key is looked up again inside the lock, so when two attaches race to create the
            // same branch the second reuses the first's queue instead of replacing it and losing
            // its message.
            child = parent.get(key);
            if (child == null) {
              ConcurrentLinkedQueue end = new ConcurrentLinkedQueue();
              end.add(msg);
              parent.put(key, end);
            }
            else {
              //Co the khong thuc hien duoc do da bi Detacth trong khoang thoi gian
              ( (ConcurrentLinkedQueue) child).add(msg);
            }
          }
          else {
            // Same second lookup for an intermediate map, so racing attaches end up descending
            // into one shared map.
            child = parent.get(key);
            if (child == null) {
              child = new ConcurrentHashMap();
              parent.put(key, child);
            }
            parent = (ConcurrentHashMap)child;
          }
        }
      }
      else {//Thuc ra day chi la buoc nhay tiep sang node tiep theo

        // Existing branch: no lock is taken, since adding to a ConcurrentLinkedQueue or descending
        // into an existing map needs none.
        if (i == mstrArrayIndex.length - 1) {
          Date dt = (Date) msg.getAttribute(MESSAGE_DATE);
          if (dt == null) {
            msg.setAttribute(MESSAGE_DATE, new Date());
          }
          //Co the khong thuc hien duoc do da bi Detacth trong khoang thoi gian
          ( (ConcurrentLinkedQueue) child).add(msg);
        }
        else {
          parent = (ConcurrentHashMap)child;
        }
      }
    }
    // Counted only after the message is in its queue; any exception above leaves the counter
    // unchanged.
    incQueueSize();

  }

  //Roi Rac Hoan Toan Giua Cac Thread dung thao tac Multithread-NON-Lock
  @Override
  public void attach(E msg) throws Exception {
    // Read lock, not write: attaches run alongside each other and alongside detach and get, but
    // wait for remove, clear and release to finish, so they never add into a branch while it is
    // being cut off.
    readLock.lock();
    try {
      safeAttach(msg);
    } finally {
      readLock.unlock();
    }
  }

  //Roi Rac Hoan Toan Giua Cac Thread dung thao tac Multithread-NON-Lock (KHONG AN TOAN)
  @Override
  public E detach(Map mapAttribute) {
    readLock.lock();
    try {
      // A null filter becomes an empty one, which names no attribute; see the private detach for
      // what that matches.
      if (mapAttribute == null) {
        mapAttribute = new HashMap();
      }
      return detach(mapAttribute, mstrArrayIndex, this);
    } finally {
      readLock.unlock();
    }
  }

  /**
   * Resolves the filter level by level: each named attribute narrows to one child, and the first
   * unnamed one splits the search. If only the last level is unnamed, the earliest-dated head
   * among its queues is taken; otherwise every child map is searched with the remaining names and
   * the first hit wins. Example with index {dspid, chnid} and filter {chnid: 2}: level 0 is
   * unnamed, so each dspid map is tried in turn and the first non-empty queue under key 2 is
   * polled.
   */
  private E detach(Map mapAttribute, String[] strArrayIndex,
                   ConcurrentHashMap parent){
    // Returns at once on a counted size of 0 or less, without touching the tree.
    if (getQueueSize() <= 0)
      return null; // do not detach if queueSize = 0

    String key = null;
    Object oKey;
    Object child = parent;
    int length = strArrayIndex.length;
    int i = 0;//i = index of Node
    for (; i < length; i++) {
      // Filter values are matched through toString, the same form attach used for keys, so Integer
      // 2 and String "2" select the same branch.
      oKey = mapAttribute.get(strArrayIndex[i]); //tra ra trong Map

      if (oKey == null) {
        //Neu chua co trong mapAttribute thi detach tren tat ca cac nhanh con
        break;
      }
      else {
        key = oKey.toString();
      }

      child = parent.get(key); // get Hashmap con quan ly
      if (child == null) { // neu object con la ko
        return null;
      }

      // neu ko thi day la queue
      if (i == length - 1) {
        // A message is counted out as soon as it is polled, before the age check, so an expired
        // message still leaves the queue and the counter; by default onMessageTimedOut returns
        // null and the caller gets null even when newer messages wait behind it.
        E result = (E) ( (ConcurrentLinkedQueue) child).poll();
        if (result != null) {
          descQueueSize();
          result = checkMessageTimeout(result);
        }
        return result;
      }

      parent = (ConcurrentHashMap)child;

    }
    // Reached only when the index array is empty, since every other full pass returns inside the
    // loop.
    if (i >= length) {
      return null;
    }

    // Only the last attribute is unnamed: rather than picking a queue by iteration order, take the
    // one whose head is oldest.
    if (i == length - 1) {
      E result = (E) removeFirstElelement(parent);
      if (result != null) {
        descQueueSize();
        result = checkMessageTimeout(result);
      }
      return result;
    }

    // indexChild holds the names after the unnamed one, e.g. {chnid} when level 0 of {dspid,
    // chnid} is unnamed; the recursion still reads every value from the same filter.
    String[] indexChild = new String[length - (i + 1)];
    System.arraycopy(strArrayIndex, i + 1, indexChild, 0, length - (i + 1));
    Set set = parent.keySet();
    Iterator itr = set.iterator();
    while (itr.hasNext()) {
      String strKey = (String) itr.next();

      ConcurrentHashMap queue = (ConcurrentHashMap)parent.get(strKey);

      if (queue != null) {

        // the queue size was already decreased by the nested detach
        E result = detach(mapAttribute, indexChild, queue);
        if (result != null) {
          return result;
        }
      }
    }
    return null;
  }

  /**
   * Scans every queue's head and polls the queue whose head has the oldest MESSAGE_DATE; ties keep
   * the first seen. The starting bound of now plus 10 seconds lets heads dated up to 10 seconds
   * ahead still win, while heads dated later are never chosen here. The poll takes whatever is at
   * that queue's head at the time, which another reader may already have taken.
   */
  private E removeFirstElelement(ConcurrentHashMap<String, ConcurrentLinkedQueue> parent) {
    Set set = parent.keySet();
    Iterator itr = set.iterator();
    Date minDate = new Date(System.currentTimeMillis() + 10000L);
    String earlyKey = null;
    while (itr.hasNext()) {
      String strKey = (String) itr.next();

      ConcurrentLinkedQueue queue = parent.get(strKey);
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
    }
    if (earlyKey != null) {
      return (E) parent.get(earlyKey).poll();
    }
    else {
      return null;
    }

  }
  /**
   * Same oldest-head scan as removeFirstElelement, but returns the head itself and leaves it
   * queued.
   */
  private E getFirstElelement(ConcurrentHashMap<String, ConcurrentLinkedQueue> parent) {
    Set set = parent.keySet();
    Iterator itr = set.iterator();
    Date minDate = new Date(System.currentTimeMillis() + 10000L);
    E earlyMessage = null;
    while (itr.hasNext()) {
      String strKey = (String) itr.next();

      ConcurrentLinkedQueue queue = parent.get(strKey);
      E msg = (E)queue.peek();
      if (msg != null) {
        Date dt = (Date) msg.getAttribute(MESSAGE_DATE);
        if (dt.before(minDate)) {
          earlyMessage = msg;
          minDate = dt;
        }
      }
    }
    return earlyMessage;
  }

  /**
   * Returns the message unchanged while it is young enough, else whatever onMessageTimedOut gives
   * back. Expired means MESSAGE_DATE plus the timeout is before now: with a 60000 ms timeout and a
   * message dated at t = 0, it is still live when checked at t = 60000 and expired at t = 60001. A
   * negative private timeout never expires.
   */
  private E checkMessageTimeout(E msg) {
    // Nothing expires while miTimeOut is 0 or less, even if flexible mode would give this message
    // its own timeout.
    if (miTimeOut > 0) {
      Date dt = (Date) msg.getAttribute(MESSAGE_DATE);
      int privateTimeout = miTimeOut;
      if (mblFlexibleTimeout) {
        privateTimeout = getPrivateTimeout(msg);
      }
      if (privateTimeout >= 0 &&
          (dt.getTime() + privateTimeout < new Date().getTime())) {
        msg = onMessageTimedOut(msg);
      }
    }
    return msg;
  }

  /**
   * Reads TimeoutPrivate as a count of seconds and returns milliseconds: an Integer or Long 30, or
   * the text "30", give 30000. A missing attribute, or text that is not an int, keeps miTimeOut. A
   * negative value yields a negative timeout, which callers treat as no expiry.
   */
  private int getPrivateTimeout(Attributable msg) {
    int privateTimeout = miTimeOut;
    Object objTimeoutPrivate = msg.getAttribute("TimeoutPrivate");
    if (objTimeoutPrivate != null) {
      //int -second
      if ( (objTimeoutPrivate instanceof Integer) ||
          (objTimeoutPrivate instanceof Long)) {
        privateTimeout = ( (Number) objTimeoutPrivate).intValue() * 1000;
      }
      else {
        try {
          privateTimeout = Integer.parseInt(objTimeoutPrivate.toString()) *
              1000;
        }
        catch (NumberFormatException ex) {
          privateTimeout = miTimeOut;
        }
      }
    }
    return privateTimeout;
  }

  //Roi Rac Hoan Toan Giua Cac Thread dung thao tac Multithread-NON-Lock
  @Override
  public Attributable get() {
    Map map = new HashMap();
    return get(map);
  }

  @Override
  public Attributable get(Map mapAttribute) {
    // Same locking as detach, and a null filter is likewise treated as empty.
    readLock.lock();
    try {
      if (mapAttribute == null) {
        mapAttribute = new HashMap();
      }
      return get(mapAttribute, mstrArrayIndex, this);
    } finally {
      readLock.unlock();
    }
  }

  /**
   * Mirrors the private detach but peeks instead of polling, so the counter is never changed. An
   * expired head stays queued, yet still passes through onMessageTimedOut, whose result is
   * returned.
   */
  private Attributable get(Map mapAttribute, String[] strArrayIndex,
                         ConcurrentHashMap parent) {
    if (getQueueSize() <= 0)
      return null; // do not get if queueSize = 0

    String key = null;
    Object oKey;
    Object child = parent;
    int length = strArrayIndex.length;
    int i = 0;
    for (; i < length; i++) {
      oKey = mapAttribute.get(strArrayIndex[i]);

      if (oKey == null) {
        break;
      }
      else {
        key = oKey.toString();
      }

      child = parent.get(key);
      if (child == null) {
        return null;
      }

      if (i == length - 1) {
        E result = (E) ( (ConcurrentLinkedQueue) child).peek();
        if (result != null) {
          result = checkMessageTimeout(result);
        }
        return result;
      }

      parent = (ConcurrentHashMap)child;
    }
    if (i >= length) {
      return null;
    }

    if (i == length - 1) {
      // Oldest head across the queues of this map, left in place.
      E result = (E) getFirstElelement(parent);
      if (result != null) {
        result = checkMessageTimeout(result);
      }
      return result;
    }

    String[] indexChild = new String[length - (i + 1)];
    System.arraycopy(strArrayIndex, i + 1, indexChild, 0, length - (i + 1));
    Set set = parent.keySet();
    Iterator itr = set.iterator();
    while (itr.hasNext()) {
      String strKey = (String) itr.next();

      ConcurrentHashMap queue = (ConcurrentHashMap)parent.get(strKey);

      if (queue != null) {
        Attributable result = get(mapAttribute, indexChild, queue);
        if (result != null) {
          return result;
        }
      }
    }
    return null;
  }

  @Override
  public int getQueueSize(Map mapAttribute) {
    return getQueueSize(mapAttribute, mstrArrayIndex, this, false);
  }

  private int getQueueSize(Map mapAttribute, String[] strArrayIndex,
                           ConcurrentHashMap parent, boolean checkExistBefore) {
    // When the counter is 0 or below it is returned as is, skipping the walk.
    if (getQueueSize() <= 0)
      return getQueueSize();

    String key = null;
    Object oKey;
    Object child = parent;
    int length = strArrayIndex.length;
    int i = 0;
    for (; i < length; i++) {
      oKey = mapAttribute.get(strArrayIndex[i]);
      if (oKey == null) {
        break;
      }
      else {
        key = oKey.toString();
      }

      child = parent.get(key);
      if (child == null) {
        return 0;
      }
      // Records that some level was matched by value; a trailing unnamed level is summed only when
      // this is set, which is why a filter that names nothing returns 0.
      checkExistBefore = true;
      if (i == length - 1) {
        return child != null ? ( (ConcurrentLinkedQueue) child).size() : 0;
      }

      parent = (ConcurrentHashMap)child;
    }
    if (i >= length) {
      return 0;
    }

    if (i == length - 1) {
      if (checkExistBefore) {
        return getQueueSize(parent);
      }
      else {
        return 0;
      }
    }

    String[] indexChild = new String[length - (i + 1)];
    System.arraycopy(strArrayIndex, i + 1, indexChild, 0, length - (i + 1));
    Set set = parent.keySet();
    Iterator itr = set.iterator();
    int size = 0;
    while (itr.hasNext()) {
      String strKey = (String) itr.next();

      ConcurrentHashMap queue = (ConcurrentHashMap)parent.get(strKey);

      if (queue != null) {
        size += getQueueSize(mapAttribute, indexChild, queue, checkExistBefore);
      }
    }
    return size;
  }

  /**
   * Sums the real number of queued messages under a map, recursing through nested maps; unlike the
   * counter it sees only what is still in the tree.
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
          size += ( (ConcurrentLinkedQueue) queue).size();
        }
        else {
          size += getQueueSize((ConcurrentHashMap) queue);
        }
      }
    }
    return size;
  }

  /**
   * Runs onRemoveMessage for every message of a branch already cut from the tree, on a new daemon
   * thread, so the caller, which holds the write lock, does not wait for the hooks. It accepts a
   * queue, a map of any depth, or a single message.
   */
  private void trigger(final Object parent, final Exception exReason,
                       final int realSize) {
    Thread th = new Thread() {
      @Override
      public void run() {
        sendMessage(parent, exReason);
      }

      // Polls each queue until empty, so the branch ends up drained and the count returned is the
      // number of hooks run.
      private int sendMessage(Object parent, Exception exReason) {
        int totalSize = 0;
        if (parent instanceof ConcurrentLinkedQueue) {
          ConcurrentLinkedQueue clq = (ConcurrentLinkedQueue) parent;
          while (clq.size() > 0) {
            Attributable a = (Attributable) clq.poll();
            onRemoveMessage(a, exReason);
            totalSize++;
          }
        }
        else if (parent instanceof ConcurrentHashMap) {

          ConcurrentHashMap hash = (ConcurrentHashMap) parent;
          Set set = hash.keySet();
          Iterator itr = set.iterator();
          while (itr.hasNext()) {
            String strKey = (String) itr.next();
            Object queue = hash.get(strKey);

            if (queue != null) {
              totalSize += sendMessage(queue, exReason);
            }
          }

        }
        else if (parent instanceof Attributable) {
          onRemoveMessage( (Attributable) parent, exReason);
          totalSize += 1;
        }
        return totalSize;
      }
    };

    th.setDaemon(true);
    th.setName("com.zenrador.queue.SafeQueue:Thread trigger remove");
    th.start();

  }

  @Override
  public int remove(Map mapAttribute) {
    // Cuts matching branches out of the tree under the write lock and returns how many messages
    // they held; no hook sees the removed messages, and in auto mode the remove thread drains them
    // later.
    writeLock.lock();
    try {
      return remove(mapAttribute, mstrArrayIndex, this, false);
    } finally {
      writeLock.unlock();
    }
  }

  /**
   * pkey and pparent trail one level behind, so a whole subtree can be dropped from its parent's
   * map. Example with index {dspid, chnid}: filter {dspid: 1, chnid: 2} removes queue 2 of map 1;
   * {dspid: 1} removes map 1 from the root; {chnid: 2} visits every dspid map and removes its
   * queue 2; an empty filter removes nothing and returns 0.
   */
  private int remove(Map mapAttribute, String[] strArrayIndex,
                     ConcurrentHashMap parent, boolean checkExistBefore) {
    if (getQueueSize() <= 0)
      return getQueueSize();

    String key = null, pkey = key;
    ConcurrentHashMap pparent = parent;
    Object child = parent;
    Object oKey;

    int length = strArrayIndex.length;
    int i = 0;
    for (; i < length; i++) {
      oKey = mapAttribute.get(strArrayIndex[i]);
      if (oKey == null) {
        break;
      }
      else {
        key = oKey.toString();
      }

      child = parent.get(key);
      if (child == null) {
        return 0;
      }
      checkExistBefore = true;

      if (i == length - 1) {
        // The queue is taken out whole and its size read after removal; that size is what the
        // counter drops by when auto processing is off.
        ConcurrentLinkedQueue clq = (ConcurrentLinkedQueue) parent.remove(key);
        int iremove = ( (clq != null) ? clq.size() : 0);
        addNotifyRemove(clq, iremove);
        return iremove;
      }

      pkey = key;
      pparent = parent;

      parent = (ConcurrentHashMap)child;
    }
    if (i >= length) {
      return 0;
    }

    // Only the last level is unnamed: drop the map reached so far, with all its queues, from its
    // parent.
    if (i == length - 1) {
      if (checkExistBefore) {
        pparent.remove(pkey);
        int iremove = getQueueSize(parent);
        addNotifyRemove(parent, iremove);
        return iremove;
      }
      else {
        return 0;
      }
    }

    String[] indexChild = new String[length - (i + 1)];
    System.arraycopy(strArrayIndex, i + 1, indexChild, 0, length - (i + 1));

    // None of the remaining names is in the filter, so everything below this point matches and the
    // branch goes in one step instead of level by level.
    if (checkExistKeyMap(indexChild, mapAttribute)) {
      if (checkExistBefore) {
        pparent.remove(pkey);
        // Manual Remove Chi don gian la Xo bo node va Xoa het cac object van quan
        // - Khong can kich hoat thuc hien callback
        int iremove = getQueueSize(parent);
        addNotifyRemove(parent, iremove);
        return iremove;
      }
      else {
        return 0;
      }
    }

    // Some later name is given: search every child map with the remaining names and add up what
    // each removes.
    int totalSize = 0;
    ConcurrentHashMap hash = parent;
    Set set = hash.keySet();
    Iterator itr = set.iterator();
    while (itr.hasNext()) {
      String strKey = (String) itr.next();

      ConcurrentHashMap c = (ConcurrentHashMap)hash.get(strKey);

      if (c != null) {
        totalSize += remove(mapAttribute, indexChild, c, checkExistBefore);
      }
    }
    return totalSize;

  }

  /**
   * True when the filter holds none of the given names with a non-null value, meaning the rest of
   * the path is unconstrained; an empty array also gives true.
   */
  private boolean checkExistKeyMap(String[] arrayIndex, Map map) {
    for (int i = 0; i < arrayIndex.length; i++) {
      Object o = map.get(arrayIndex[i]);
      if (o != null)
        return false;
    }
    return true;
  }

  @Override
  public int removeTriggerException(Map mapAttribute, Exception exReason) {
    // Same matching as remove, but each removed message is later passed to onRemoveMessage with
    // exReason, either by a trigger thread or by the remove thread.
    writeLock.lock();
    try {
      return removeTriggerException(mapAttribute, mstrArrayIndex, this, false, exReason);
    } finally {
      writeLock.unlock();
    }
  }

  /**
   * Differs from the private remove only in handing exReason to addNotifyRemove.
   */
  private int removeTriggerException(Map mapAttribute, String[] strArrayIndex,
                          ConcurrentHashMap parent, boolean checkExistBefore, Exception exReason) {
    if (getQueueSize() <= 0)
      return getQueueSize();

    String key = null, pkey = key;
    ConcurrentHashMap pparent = parent;
    Object child = parent;
    Object oKey;

    int length = strArrayIndex.length;
    int i = 0;
    for (; i < length; i++) {
      oKey = mapAttribute.get(strArrayIndex[i]);
      if (oKey == null) {
        break;
      }
      else {
        key = oKey.toString();
      }

      child = parent.get(key);
      if (child == null) {
        return 0;
      }
      checkExistBefore = true;

      if (i == length - 1) {
        ConcurrentLinkedQueue clq = (ConcurrentLinkedQueue) parent.remove(key);
        int iremove = ( (clq != null) ? clq.size() : 0);
        addNotifyRemove(clq,exReason, iremove);
        return iremove;
      }

      pkey = key;
      pparent = parent;

      parent = (ConcurrentHashMap)child;
    }
    if (i >= length) {
      return 0;
    }

    if (i == length - 1) {
      if (checkExistBefore) {
        pparent.remove(pkey);
        int iremove = getQueueSize(parent);
        addNotifyRemove(parent,exReason, iremove);
        return iremove;
      }
      else {
        return 0;
      }
    }

    String[] indexChild = new String[length - (i + 1)];
    System.arraycopy(strArrayIndex, i + 1, indexChild, 0, length - (i + 1));

    if (checkExistKeyMap(indexChild, mapAttribute)) {
      if (checkExistBefore) {
        pparent.remove(pkey);
        int iremove = getQueueSize(parent);
        addNotifyRemove(parent,exReason, iremove);
        return iremove;
      }
      else {
        return 0;
      }
    }

    int totalSize = 0;
    ConcurrentHashMap hash = parent;
    Set set = hash.keySet();
    Iterator itr = set.iterator();
    while (itr.hasNext()) {
      String strKey = (String) itr.next();

      ConcurrentHashMap c = (ConcurrentHashMap)hash.get(strKey);

      if (c != null) {
        totalSize += removeTriggerException(mapAttribute, indexChild, c, checkExistBefore, exReason);
      }
    }
    return totalSize;

  }

  @Override
  public boolean matchAttributes(Map mapSrc, Map mapDest) {
    // Checks every entry of mapDest against mapSrc.
    return matchAttributes(mapSrc, mapDest, true);
  }

  @Override
  public boolean matchAttributes(Map mapSrc, Map mapDest, boolean bCheckAll) {
    // Each non-null value in mapDest is a condition on the same key in mapSrc: a Vector matches if
    // it contains the source value, an empty String matches without looking at mapSrc, and
    // anything else must be the same object or equal. Null values are ignored and a null mapDest
    // matches. Example: {chnid: Vector[1, 2]} accepts a source chnid of 2. With bCheckAll false
    // the index attribute names are skipped.
    if (mapDest != null) {
      Iterator iterator = mapDest.entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry entry = (Map.Entry) iterator.next();
        String strKey = (String) entry.getKey();

        if (bCheckAll || (!bCheckAll && shouldCheckKey(strKey))) {
          Object objValue = entry.getValue();
          if (objValue != null) {
            Object obj = mapSrc.get(strKey);
            // A Vector that lacks the value falls through to the equality test below, which
            // compares the whole Vector with the source value.
            if (objValue instanceof Vector) {
              if ( ( (Vector) objValue).indexOf(obj) >= 0) {
                continue;
              }
            }
            else if ( (objValue instanceof String) &&
                     (objValue.equals(""))) {
              continue; // ko can kiem tra gioi han chi can ton tai key la OK
            }

            if (objValue == obj || objValue.equals(obj)) {
              continue;
            }
            else {
              return false;
            }
          }
        }

      }
      return true;
    }
    else {
      return true;
    }
  }

  /**
   * False for any key that names an index level, so matchAttributes with bCheckAll false looks
   * only at other attributes.
   */
  private boolean shouldCheckKey(String strKey) {
    //Tim xem co khong trong key co phai nhu key queue cap cao ko?
    for (int iIndex = 0; iIndex < mstrArrayIndex.length; iIndex++) {
      if (mstrArrayIndex[iIndex].equals(strKey)) {
        return false;
      }
    }
    return true;

  }

  @Override
  public E detach() {
    // With more than one index level and no attribute named, upper levels are visited in map
    // iteration order and dates are compared only among the queues of the first bottom map that
    // yields a message, so the result need not be the oldest in the whole queue.
    Map map = new HashMap();
    return detach(map);
  }

  /**
   * Hook for an expired message; the default returns null, so detach and get hand back null for
   * it. The sweep ignores the value returned.
   */
  protected E onMessageTimedOut(E msg) {
    return null;
  }

  /**
   * Hook for each message of a branch removed through removeTriggerException; it runs on a trigger
   * thread or the remove thread, not the caller's.
   */
  protected void onRemoveMessage(Attributable msg, Exception excReason) {
  }

  @Override
  public int getQueueSize() {
    // The counter, not a walk of the tree; see getRealQueueSize for the walked count.
    return miAtomicQueueSize.get();
  }

  @Override
  public int getRealQueueSize() {
    // Walks every map and queue, without a lock, to count what is actually stored.
    return getQueueSize(this);
  }

  @Override
  public int getMaxQueueSize() {
    return miMaxQueueSize;
  }

  @Override
  public void setMaxQueueSize(int iMaxQueueSize) {
    miMaxQueueSize = iMaxQueueSize;
  }

  private int incQueueSize() {
    return miAtomicQueueSize.incrementAndGet();
  }

  private int descQueueSize() {
    return miAtomicQueueSize.decrementAndGet();
  }

  private int descQueueSize(int descValue) {
    // A zero amount skips the atomic update and just reads the counter.
    if (descValue != 0) {
      return miAtomicQueueSize.addAndGet(-1*descValue);
    }
    return miAtomicQueueSize.get();
  }

  private int adjustQueueSize(int adjustValue) {
    return miAtomicQueueSize.addAndGet(adjustValue);
  }

  //Adjust Queue Size
  private void addNotifyRemove(Object oRemove, int iSizeDesc) {
    // A null branch changes nothing. In auto mode the node is queued and the remove thread is
    // woken; the counter then drops by what that thread drains, not by iSizeDesc.
    if (oRemove == null) {
      return;
    }

    if (mblAutoProcessRemove) {
      RemoveNode node = new RemoveNode(oRemove);
      mvtProcessRemove.addElement(node);

      // The flag is set and notifyAll sent while holding the Vector's monitor, the one the remove
      // thread checks and waits on, so the wake-up cannot slip in between its check and its wait.
      synchronized (mvtProcessRemove) {
        mblNotifyRemove = true;
        mvtProcessRemove.notifyAll();
      }
    }
    else {
      descQueueSize(iSizeDesc);
    }
  }

  private void addNotifyRemove(Object oRemove,Exception triggerEx, int iSizeDesc) {
    // Like addNotifyRemove but keeps exReason: in auto mode the node carries it to the remove
    // thread, which calls onRemoveMessage; otherwise the counter drops at once and a trigger
    // thread runs the hooks.
    if (oRemove == null) {
      return;
    }

    if (mblAutoProcessRemove) {
      RemoveNode node = new RemoveNode(oRemove,triggerEx);
      mvtProcessRemove.addElement(node);

      synchronized (mvtProcessRemove) {
        mblNotifyRemove = true;
        mvtProcessRemove.notifyAll();
      }
    }
    else {
      descQueueSize(iSizeDesc);
      //Send Trigger
      trigger(oRemove,triggerEx, iSizeDesc);
    }
  }

  public synchronized void setAutoProcessRemove(boolean blAutoProcessRemove) {
    // Sets the mode first, then restarts the remove thread when enabling or stops it when
    // disabling. Nodes still queued when it stops stay in mvtProcessRemove until a later thread
    // drains them, and until then the counter still includes their messages.
    mblAutoProcessRemove = blAutoProcessRemove;

    if (blAutoProcessRemove) {
      if (threadProcessRemove != null && threadProcessRemove.isAlive()) {
        threadProcessRemove.stop();
        threadProcessRemove = null;
      }
      threadProcessRemove = new Thread(processRemoveRunnable);
      threadProcessRemove.setName("com.zenrador.queue.SafeQueue:ThreadProcessRemove");
      threadProcessRemove.setDaemon(true);
      threadProcessRemove.start();
    }
    else {
      if (threadProcessRemove != null && threadProcessRemove.isAlive()) {
        threadProcessRemove.stop();
      }
      threadProcessRemove = null;
    }
  }

  public void stopAutoProcessRemove() {
    setAutoProcessRemove(false);
  }

  /**
   * Remove thread body: sleeps on mvtProcessRemove until woken, then takes nodes from the front
   * one at a time, drains each branch and lowers the counter by the number of messages it actually
   * held at that moment. It runs without the queue's locks; the branches it drains are no longer
   * reachable from the tree.
   */
  private Runnable processRemoveRunnable = new Runnable() {

    @Override
    public void run() {
      while (mblAutoProcessRemove) {
        try {
          synchronized (mvtProcessRemove) {
            // It waits only when there is neither a pending signal nor a queued node.
            if (!mblNotifyRemove && mvtProcessRemove.size() == 0) {
              mvtProcessRemove.wait();
            }
          }

          // Cleared before draining, so a signal that arrives during the drain causes one more
          // pass.
          mblNotifyRemove = false;
          logger.debug("Thread adjust have been notify...");

          while (mvtProcessRemove.size() > 0) {
            int realSize = 0;
            RemoveNode node = mvtProcessRemove.remove(0);
            realSize = removeAction(node);
            if(realSize != 0) {
              logger.debug("Decrease queue size because of remove branch:"+realSize);
              descQueueSize(realSize);
            }
          }
        }
        catch (Exception ex) {
          // Any failure, including one thrown by a hook, is printed and followed by a half-second
          // pause; the loop then carries on while auto mode is on.
          ex.printStackTrace();
          try {Thread.sleep(500);} catch (Exception e) {}
        }
      }
    }

    private int removeAction(RemoveNode node) {
      // A node with an exception came from removeTriggerException and its messages go to
      // onRemoveMessage; one without just has its messages polled away.
      if (node.getTriggerException() != null) {
        return sendMessage(node.getObject(), node.getTriggerException());
      }
      else {
        return removeActionSimple(node.getObject());
      }
    }

    // Polls every queue in the branch empty and returns how many messages it took; other object
    // types count as 0.
    private int removeActionSimple(Object parent) {
      int totalSize = 0;
      if (parent instanceof ConcurrentLinkedQueue) {
        ConcurrentLinkedQueue clq = (ConcurrentLinkedQueue) parent;
        while (clq.size() > 0) {
          clq.poll();
          totalSize++;
        }
      }
      else if (parent instanceof ConcurrentHashMap) {
        ConcurrentHashMap hash = (ConcurrentHashMap) parent;
        Set set = hash.keySet();
        Iterator itr = set.iterator();
        while (itr.hasNext()) {
          String strKey = (String) itr.next();
          Object queue = hash.get(strKey);
          if (queue != null) {
            totalSize += removeActionSimple(queue);
          }
        }
      }
      return totalSize;
    }

    // Same draining as the trigger thread's sendMessage, run on the remove thread.
    private int sendMessage(Object parent, Exception exReason) {
      int totalSize = 0;
      if (parent instanceof ConcurrentLinkedQueue) {
        ConcurrentLinkedQueue clq = (ConcurrentLinkedQueue) parent;
        while (clq.size() > 0) {
          Attributable a = (Attributable) clq.poll();
          onRemoveMessage(a, exReason);
          totalSize++;
        }
      }
      else if (parent instanceof ConcurrentHashMap) {
        ConcurrentHashMap hash = (ConcurrentHashMap) parent;
        Set set = hash.keySet();
        Iterator itr = set.iterator();
        //Co the duoc thay doi gia tri trong luc duyet
        while (itr.hasNext()) {
          String strKey = (String) itr.next();
          Object queue = hash.get(strKey);

          if (queue !=null) {
            totalSize += sendMessage(queue, exReason);
          }
        }
      }
      else if (parent instanceof Attributable) {
        onRemoveMessage((Attributable) parent, exReason);
        totalSize += 1;
      }
      return totalSize;
    }

  };

  /**
   * Sleeps for the whole timeout between sweeps, so a message can outlive its timeout by up to one
   * more timeout period before the sweep sees it; with a timeout of 0 or less it sleeps a second
   * between passes that check nothing.
   */
  Runnable timeoutRunnable = new Runnable() {
      @Override
      public void run() {
        while (autoCheckTimeout) {
          try {
            Thread.sleep(miTimeOut > 0 ? miTimeOut : 1000);
            checkTimeout();
          }
          catch (Exception e) {
          }
        }
      }
    };

  private void checkTimeout() {
    // Starts a sweep at the root without taking a lock, so it runs alongside attach, detach and
    // removals.
    checkTimeout(this);
  }

  /**
   * Visits every child: queues are swept, maps are descended into.
   */
  private void checkTimeout(ConcurrentHashMap parent) {
    Set set = parent.keySet();
    Iterator itr = set.iterator();
    while (itr.hasNext()) {
      String strKey = (String) itr.next();
      Object child = parent.get(strKey);

      if (child != null) {
        if (child instanceof ConcurrentLinkedQueue) {
          checkTimeout((ConcurrentLinkedQueue) child);
        }
        else {
          checkTimeout((ConcurrentHashMap)child );
        }
      }
    }

  }

  /**
   * Only the head is examined, so an expired message sitting behind a younger one stays until it
   * reaches the head.
   */
  protected void checkTimeout(ConcurrentLinkedQueue queue) {
    // The first head that has not expired ends the sweep of that queue, so one queue never holds
    // up the others.
    while (miTimeOut > 0 && !queue.isEmpty()) {
      E msg = (E) queue.peek();
      Date dt = (Date) msg.getAttribute(MESSAGE_DATE);
      int privateTimeout = miTimeOut;
      if (mblFlexibleTimeout) {
        privateTimeout = getPrivateTimeout(msg);
        // A head whose private timeout is negative never expires: the sweep of this queue ends here.
        if (privateTimeout < 0) {
          break;
        }
      }

      if (dt.getTime() + privateTimeout < new Date().getTime()) {
        // remove returns false when a detach took the message first; only the thread that actually
        // removed it lowers the counter and calls the hook.
        boolean msgExist = queue.remove(msg);
        if (msgExist) {
          logger.warn("Message timeout:" +
                      msg.getAttributes().toString());
          descQueueSize();
          msg = onMessageTimedOut(msg);
        }
      }
      else {
        return;
      }
      // In flexible mode the 20 ms pause limits how busy this loop gets.
      if (mblFlexibleTimeout) {
        try {Thread.sleep(20);} catch (InterruptedException ex) {}
      }
    }
  }

  @Override
  public void clear() {
    // Drops the whole tree and zeroes the counter in one write-locked step; no hook is called for
    // the dropped messages.
    writeLock.lock();
    try {
      super.clear();
      miAtomicQueueSize.set(0);
    } finally {
      writeLock.unlock();
    }
  }

  public int release() {
    // Drains every queue under the write lock, calling onReleaseMessage for each message and
    // lowering the counter by one per message; the maps and the now-empty queues stay in place.
    // Returns the number released.
    writeLock.lock();
    try {
      return release(this);
    } finally {
      writeLock.unlock();
    }
  }

  private int release(ConcurrentHashMap parent) {
    Iterator itr = parent.entrySet().iterator();

    int totalRelease = 0;
    while (itr.hasNext()) {
      Map.Entry entry = (Map.Entry) itr.next();
      Object child = entry.getValue();

      if (child != null) {
        if (child instanceof ConcurrentLinkedQueue) {
          totalRelease += release( (ConcurrentLinkedQueue) child);
        }
        else {
          totalRelease += release( (ConcurrentHashMap) child);
        }
      }
    }
    return totalRelease;
  }

  private int release(ConcurrentLinkedQueue parent) {
    int totalRelease = 0;
    while (!parent.isEmpty()) {
      Attributable msg = (Attributable)parent.poll();
      if (msg != null) {
        totalRelease += 1;
        descQueueSize();
        onReleaseMessage(msg);
      }
    }
    return totalRelease;
  }

  /**
   * Hook for each message drained by release; the default does nothing.
   */
  protected void onReleaseMessage(Attributable msg) {
  }

  /**
   * Exercises a plain ConcurrentHashMap: the first loop puts a new key and removes the current one
   * on every step of a key iteration, which its weakly consistent iterators allow without
   * ConcurrentModificationException. Three threads then put endlessly and iterate-and-remove at
   * the same time.
   */
  public static void main_test(String[] args) {
    try {
      final ConcurrentHashMap hash = new ConcurrentHashMap();
      for (int i = 0; i < 100; i++) {
        hash.put(String.valueOf(i), String.valueOf(i+1000));
      }
      Set set = hash.keySet();
      Iterator itr = set.iterator();
      int i = 0;
      while(itr.hasNext()){
        String strKey = (String)itr.next();

        // Keys added during the iteration may or may not be visited later in the same pass.
        hash.put(String.valueOf(i + 1000000), String.valueOf(i + 10000000));

        String msg = (String)hash.remove(strKey);
        if (msg != null) {
          System.out.println(strKey + "::" + msg.toString());
          i++;
        }

      }
      System.out.println(i);
      System.out.println(hash.toString());
      set = hash.keySet();
      itr = set.iterator();
      while(itr.hasNext()){
        String strKey = (String)itr.next();

        String msg = (String)hash.remove(strKey);
        if (msg != null) {
          System.out.println(strKey + "::" + msg.toString());
          i++;
        }
      }

      Thread t1 = new Thread() {
        @Override
        public void run() {
          long i = 0;
          while (true) {
            hash.put(String.valueOf(i), String.valueOf(i+1000));
            i++;
          }
        }
      };
      Thread t2 = new Thread() {
        @Override
        public void run() {
          Set set = hash.keySet();
          Iterator itr = set.iterator();
          int i = 0;
          while(itr.hasNext()){
            String strKey = (String)itr.next();

            String msg = (String)hash.remove(strKey);
            if (msg == null) {
              continue;
            }
            System.out.println("t2 duyet va remove:" + strKey + "::" + msg.toString());
            i++;
            // t2 stops after its 1000th successful removal.
            if (i%1000 == 0) {
              System.out.println("fadfsafadlkfjalfjdfljadf"+String.valueOf(i));
              break;
            }
          }
        }
      };
      Thread t3 = new Thread() {
        @Override
        public void run() {
          Set set = hash.keySet();
          Iterator itr = set.iterator();
          int i = 0;
          while(itr.hasNext()){
            String strKey = (String)itr.next();

            String msg = (String)hash.remove(strKey);
            if (msg != null) {
              System.out.println("t3 duyet va remove:" + strKey + "::" + msg.toString());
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
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }

  }

  /**
   * Shows that ConcurrentHashMap operations do not wait on the map's monitor: t1 holds
   * synchronized (vtTest) for good while adding, yet t2, started a second later, removes entries
   * without blocking. The same holds in safeAttach, where synchronized (parent) excludes only code
   * that takes that monitor, not other map operations.
   */
  public static void main(String[] args) {
    try {
      final ConcurrentHashMap vtTest = new ConcurrentHashMap();
      vtTest.put("abc", "1");
      Thread t1 = new Thread() {
        @Override
        public void run() {
          try {
            synchronized (vtTest) {
              for (int i = 0; i < 100; i++) {
                System.out.println("add " + i);
                // Keys here are Integers, unlike the String keys SafeQueue uses; t2 removes them
                // with Integer.valueOf(i) to match.
                vtTest.put(i, i);
                try {Thread.sleep(100);} catch (InterruptedException ex1) {}
              }
              while (true) {
                try {Thread.sleep(100);} catch (InterruptedException ex1) {}
              }
            }
          }
          catch (Exception ex1) {
            ex1.printStackTrace();
          }
        }
      };
      Thread t2 = new Thread() {
        @Override
        public void run() {
          try {
            while (true) {
              // The bound re-reads size() on each step, so it shrinks as entries are removed.
              for (int i = 0; i < vtTest.size(); i++) {
                System.out.println("remove " + i);
                vtTest.remove(Integer.valueOf(i));
                try {Thread.sleep(100);} catch (InterruptedException ex1) {}
              }
              try {Thread.sleep(100);} catch (InterruptedException ex1) {}
            }
          }
          catch (Exception ex1) {
            ex1.printStackTrace();
          }
        }
      };
      t1.start();
      try {Thread.sleep(1000);} catch (InterruptedException ex1) {}
      t2.start();
      System.out.println("size" + vtTest.size());
    }
    catch (Exception ex) {
    }
  }

  /**
   * Builds a queue indexed by dspid then chnid, with a 100 second timeout and the sweep thread on,
   * and attaches two messages under dspid 1 with chnid 1 and 2. t3 then holds clq's monitor
   * forever while the main thread adds to clq after 2.5 seconds; the add does not block, since
   * ConcurrentLinkedQueue does not use that monitor.
   */
  public static void main_test3(String[] strs) {
    try {
      final SafeQueue queue = new SafeQueue<>(new String[] {"dspid", "chnid"});

      queue.setTimeOut(1000 * 100);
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

      final Thread t1 = new Thread() {
        @Override
        public void run() {
          try {
            // Waits 50 seconds, half the timeout, before attaching another message under dspid 1,
            // chnid 2.
            Thread.sleep(1000 * 50);
            Message message2 = new Message();
            message2.setAttribute("dspid", "1");
            message2.setAttribute("chnid", "2");
            queue.attach(message2);

          }
          catch (Exception ex1) {
            ex1.printStackTrace();
          }
        }
      };

      final Thread t3 = new Thread() {
        @Override
        public void run() {
          try {
            synchronized (clq) {
              while(true){
                System.out.println("yyy");
                Thread.sleep(1000 * 5);
              }
            }
          }
          catch (Exception ex1) {
            ex1.printStackTrace();
          }
        }
      };
      Thread t2 = new Thread() {
        @Override
        public void run() {
          try {
            Map map = new HashMap();
            // Names chnid alone, so each dspid branch is searched for a queue under chnid 2.
            map.put("chnid", "2");
            queue.detach(map);
            System.out.println("Fss Queue size=" + queue.getQueueSize());

            map.put("chnid", "1");
            queue.detach(map);
            System.out.println("Fss Queue size=" + queue.getQueueSize());
            map.put("dspid", "1");
            map.put("chnid", "1");
            queue.remove(map,null);
            System.out.println("Fss Queue size=" + queue.getQueueSize());
          }
          catch (Exception ex1) {
            ex1.printStackTrace();

          }
        }
      };
      t3.start();
      Thread.sleep(1000 * 2 + 500);
      clq.add("1");
      System.out.println("xxx");

    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

}
