/*
 * Holds messages in a tree of concurrent maps keyed by the values of the index attributes named at
 * construction, with one map level per name and a ConcurrentLinkedQueue of messages at each leaf.
 * attach walks or builds the path and appends. detach and get walk it with a filter map and poll
 * or peek; when a level's value is missing they fall back to the oldest head by MDT date or to a
 * search of every branch. remove and removeTriggerException cut out whole branches, either
 * decrementing an atomic counter at once or handing the branch to a background thread that drains
 * it and corrects the count. A second optional thread sweeps queue heads for timeouts, and
 * subclasses react through the onMessageTimedOut, onRemoveMessage and onReleaseMessage hooks.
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
 * The map itself is the root of the tree: its keys are string forms of the first index attribute's
 * values, and its values are nested maps or, with a single index name, leaf queues.
 */
public class Queue extends ConcurrentHashMap<String, Object> implements QueueInf {
	
	/**
	 * Attribute under which each message carries a java.util.Date; attach stamps the current time
	 * when it is absent, and both the oldest-first choice and every timeout test cast and read it.
	 */
	public static final String MESSAGE_DATE = "MDT";
	/**
	 * Ordered index attribute names; the tree depth equals the array length, and attach refuses a
	 * message that lacks a value for any of them.
	 */
	private String[] mstrArrayIndex;
	/**
	 * A negative value turns the limit off; zero rejects every attach while the counter is zero or
	 * more, because the check is size >= max.
	 */
	private int miMaxQueueSize = 100000;
	/**
	 * Count kept beside the tree rather than computed from it, so it can differ from the real
	 * content; getRealQueueSize walks the tree and fixQueueSize overwrites this value. get,
	 * detach, the filtered size walk and the removals all return early when it is zero or less.
	 */
	private AtomicInteger miAtomicQueueSize = new AtomicInteger(0);
	/**
	 * Timeout in milliseconds measured from the MDT date; zero or less disables every timeout
	 * check, and the sweep thread sleeps this long between passes.
	 */
	private volatile int miTimeOut = 60000;
	
	protected Logger logger = Logger.getLogger(Queue.class);
	/**
	 * Branches cut out while auto-process-remove is on wait here for the background thread. The
	 * overridden remove(Object) matches nodes by their getNodeID values rather than by equals, and
	 * drops the first match by position.
	 */
	private volatile Vector<RemoveNode> mvtAdjustQueueSize  = new Vector<RemoveNode>(){
		
		public boolean remove(Object obj) {
			RemoveNode node = (RemoveNode)obj;
			for(int i=0; i < this.size(); i++){
				RemoveNode nodeCompare = this.elementAt(i);
				if(node.getNodeID() == nodeCompare.getNodeID()){
					this.remove(i);
					break;
				}
			}
			return false;
		}
	};
	/**
	 * Set each time a node is queued and cleared by the background thread, it tells that thread
	 * whether new work arrived while it was draining.
	 */
	private volatile boolean mblNotifyRemove = false;
	/**
	 * Chooses between the two removal modes in addNotifyRemove: when true the background thread
	 * drains the branch and subtracts the count; when false the counter is decremented at once.
	 */
	private boolean mblAutoProcessRemove = false;
	/**
	 * Milliseconds during which a removed branch keeps being redrained, to catch messages that
	 * concurrent attach or detach calls put into or took from it; also the delay before the
	 * trigger thread's second drain.
	 */
	private int timeWaitAttachDetach = 500;
	/**
	 * Read by the sweep thread's loop; that thread is started only by setAutoCheckTimeout, never
	 * by the constructor.
	 */
	private boolean autoCheckTimeout = true;
	
	private Thread threadAutoCheckTimeout = null;
	private Thread threadProcessRemove = null;
	
	/**
	 * When true, a message's TimeoutPrivate attribute, in seconds, replaces miTimeOut for that
	 * message.
	 */
	private volatile boolean mblFlexibleTimeout = false;
	
	private boolean releaseBranchImmediately = false;

	public Queue (String[] strIndex)
	{
		// Only the array reference is stored, so later changes to the caller's array change the
		// index names used by every walk.
		mstrArrayIndex = strIndex;
	}
	public String[] getIndexKey()
	{
		return mstrArrayIndex;
	}

	public int getTimeOut()
	{
		return miTimeOut;
	}

	/**
	 * Takes effect on the next timeout test, but the sweep thread is started or stopped only by
	 * setAutoCheckTimeout, which reads the timeout at the moment it is called.
	 */
	public void setTimeOut(int iTimeOut)
	{
		miTimeOut = iTimeOut;
	}

	/**
	 * Synchronized so that two concurrent callers cannot both start a sweep thread. Turning the
	 * check on with a positive timeout stops any live sweeper and starts a fresh daemon thread.
	 * Turning it off, or a timeout of zero or less, only stops a live sweeper. Call setTimeOut
	 * first, since a later setTimeOut does not start the thread.
	 */
	public synchronized void setAutoCheckTimeout(boolean autoCheck){
		autoCheckTimeout = autoCheck;
		if(autoCheckTimeout && miTimeOut > 0){
			if(this.threadAutoCheckTimeout != null && threadAutoCheckTimeout.isAlive()){
				if(threadAutoCheckTimeout.isAlive())
					threadAutoCheckTimeout.stop();
				threadAutoCheckTimeout = null;
			}
			threadAutoCheckTimeout = new Thread(timeoutRunnable);
			threadAutoCheckTimeout.setName("Queue:ThreadAutoCheckTimeout");
			threadAutoCheckTimeout.setDaemon(true);
			threadAutoCheckTimeout.start();
		}else if(this.threadAutoCheckTimeout != null && threadAutoCheckTimeout.isAlive()){
			threadAutoCheckTimeout.stop();
			threadAutoCheckTimeout = null;
		}
	}


	/**
	 * The size check reads the counter, which includes only attaches that have finished. Example
	 * with index {"dspid","chnid"} and a message with dspid=1, chnid=2: the root gets key "1"
	 * mapped to a new map, that map gets key "2" mapped to a queue holding the message, and the
	 * counter goes up by one.
	 */
	public void attach(Attributable msg) throws Exception {
		if(miMaxQueueSize >= 0 && getQueueSize() >= miMaxQueueSize){
			throw new QueueSizeException("FSS-10023", "Maximum queue element " + miMaxQueueSize + " exceeded");
		}
		ConcurrentHashMap parent = this;
		Object child = parent;
		String key = null;
		for (int i = 0; i < mstrArrayIndex.length; i++) {
			Object oKey = msg.getAttribute(mstrArrayIndex[i]);
			if (oKey == null) {
				throw new AppException("FSS-10024",
						"You can not attach the element without full indexes declared in queue");
			}
			// Keys are the toString of each attribute value, so an Integer 1 and a String "1"
			// share a branch.
			key = oKey.toString();
			child = parent.get(key);
			// Creation is checked again under the parent's monitor, so two attaches adding the
			// same key cannot put two different children and lose one of them. ConcurrentHashMap's
			// own get and put do not take that monitor, so only other attaches on the same map are
			// held back.
			if(child == null){
				synchronized(parent){
					if(i == (mstrArrayIndex.length - 1)){
						// The message is stamped before it is added to the queue, so any reader
						// that finds it also finds an MDT date.
						Date dt = (Date)msg.getAttribute(MESSAGE_DATE);
						if(dt == null)
							msg.setAttribute(MESSAGE_DATE, new Date());
							
						child = parent.get(key);
						if(child == null){
							ConcurrentLinkedQueue end = new ConcurrentLinkedQueue();
							end.add(msg);
							parent.put(key, end);
						}
						else
							((ConcurrentLinkedQueue)child).add(msg);
					}else { // we continue put map.
						// This second read under the lock picks up a map that another attach
						// created after the unlocked read.
						child = parent.get(key);
						if(child == null){
							child = new ConcurrentHashMap();
							parent.put(key, child);
						}
						parent = (ConcurrentHashMap)child;
					}						
				}// end synchronize
			}else{
				// Fast path without locking: the child already exists, so the message is appended
				// to that queue or the walk goes down one level.
				if (i == (mstrArrayIndex.length - 1)) {
					Date dt = (Date) msg.getAttribute(MESSAGE_DATE);
					if (dt == null)
						msg.setAttribute(MESSAGE_DATE, new Date());
					((ConcurrentLinkedQueue) child).add(msg);
				} else {
					parent = (ConcurrentHashMap) child;
				}
			}
		}
		// The increment comes after the message is reachable, so a detach racing with this attach
		// may take the message before the count includes it.
		incQueueSize();
	}
	/**
	 * A null filter is treated as empty. With more than one index level, that takes the oldest
	 * head of the first branch in iteration order that yields one, not the oldest message in the
	 * whole queue.
	 */
	public Attributable detach(Map mapAttribute)
	{
		if (mapAttribute == null)
			mapAttribute = new HashMap();
		return detach(mapAttribute, mstrArrayIndex, this);
	}

	/**
	 * Walks the levels in order while the filter gives a value, and a given value with no matching
	 * child ends in null. The first level without a value decides the rest: at the last level the
	 * oldest head among its queues is polled; otherwise each child branch is searched with the
	 * remaining names. Example with index {a,b}: filter {b=2} skips a, then polls the b=2 queue in
	 * the first a-branch that holds a message there.
	 */
	private Attributable detach(Map mapAttribute, String[] strArrayIndex, ConcurrentHashMap parent)
	{
		// First, check null message
		if(getQueueSize() <= 0)
			return null;
		// Second
		String key = null;
		Object child = parent;
		int length = strArrayIndex.length;
		int i = 0;
		for(i = 0; i < length; i++){
			key = null;
			Object oKey = mapAttribute.get(strArrayIndex[i]);
			if (oKey == null)
				break;
			key = oKey.toString();
			child = parent.get(key);
			if(child == null)
				return null;
			else{
				if (i == (length - 1)) {
					// The counter drops even when the polled message has expired and the hook
					// replaces it with null, because the message has left the queue either way.
					Attributable result =(Attributable)((ConcurrentLinkedQueue)child).poll();
					if(result != null){
						descQueueSize();
						result = checkMessageTimeout(result);
					}
					return result;
				}
				else{
					parent = (ConcurrentHashMap)child;
				}
			}
		}
		// No index declared at all
		if (i >= length)
			return null;
		// No value was given at this last level, so the oldest head among the sibling queues is
		// taken.
		if (i == (length - 1)) {
			Attributable result =removeFirstElelement(parent);
			
			if(result != null){
				descQueueSize();
				result = checkMessageTimeout(result);
			}
			return result;
		}else{
			// We are not at last index
			String[] indexChild = new String[length - (i + 1)];
			// indexChild holds the names after the skipped level, so the recursion resumes one
			// level deeper in each branch.
			System.arraycopy(strArrayIndex, i + 1, indexChild, 0, length - (i + 1));
			// We have index, we go to leaf
			Iterator itr = parent.entrySet().iterator();
			// Branches are tried in the map's iteration order and the first non-null result wins.
			// A branch whose polled message expired also returns null, so the search moves on and
			// may take a second message from another branch.
			while(itr.hasNext()){
				Map.Entry entry = (Map.Entry)itr.next();
				ConcurrentHashMap queue = (ConcurrentHashMap)entry.getValue();
				if(queue != null){
					Attributable result = detach(mapAttribute, indexChild, queue);
					if(result != null)
						return result;
				}
			}
			return null;
		}
	}
	
	/** This function will remove the oldest element at current hash map.
	 * Return removed object
	 *
	 * @param parent
	 * @return Object 
	 */
	private Attributable removeFirstElelement(ConcurrentHashMap<String, ConcurrentLinkedQueue> parent){
		Iterator itr = parent.entrySet().iterator(); 
		// The starting bound lies ten seconds ahead, so a head dated later than that is never
		// chosen. The strict before test keeps the first-seen queue when dates are equal. Example:
		// heads dated 5000 ms and 3000 ms give the 3000 one.
		Date minDate = new Date(System.currentTimeMillis() + 10000);
		String earlyKey = null;
		while(itr.hasNext()){
			Map.Entry<String, ConcurrentLinkedQueue> entry = (Map.Entry)itr.next();
			String key = entry.getKey();
			ConcurrentLinkedQueue queue = entry.getValue();
			if(queue != null){
				Attributable msg = (Attributable)queue.peek();
				if(msg != null){
					Date dt = (Date)msg.getAttribute(MESSAGE_DATE);
					if(dt.before(minDate)){
						earlyKey = key;
						minDate = dt;						
					}
				}// end if(msg != null)
			}// end if(queue != null)
		}
		if(earlyKey != null){
			// The chosen queue is polled again rather than its peeked head being reused, so if
			// another thread took that head in between, the next message in the queue is returned
			// instead.
			return (Attributable)parent.get(earlyKey).poll();
		}
		return null;
	}
	
	/** This function will return the oldest element at current hash map without removing it.
	 *
	 * @param parent
	 * @return Object 
	 */
	private Attributable getFirstElelement(ConcurrentHashMap<String, ConcurrentLinkedQueue> parent){
		// Makes the same choice as removeFirstElelement, but returns the head itself and leaves it
		// in its queue.
		Iterator itr = parent.entrySet().iterator(); 
		Date minDate = new Date(System.currentTimeMillis() + 10000);
		Attributable earlyMessage = null;
		while(itr.hasNext()){
			Map.Entry<String, ConcurrentLinkedQueue> entry = (Map.Entry)itr.next();
			ConcurrentLinkedQueue queue = entry.getValue();

			Attributable msg = (Attributable)queue.peek();
			if(msg != null){
				Date dt = (Date)msg.getAttribute(MESSAGE_DATE);
				if(dt.before(minDate)){
					earlyMessage = msg; 
					minDate = dt;						
				}
			}
		}
		return earlyMessage;
	}

	/**
	 * Returns the message unchanged unless it has expired; an expired message is replaced by the
	 * onMessageTimedOut result, which is null by default. A negative per-message timeout never
	 * expires. Example: MDT at 1000 ms with a 60000 ms timeout expires once the current time
	 * exceeds 61000 ms; at exactly 61000 ms it is still live.
	 */
	private Attributable checkMessageTimeout(Attributable msg)
	{
		if (miTimeOut > 0)
		{
			Date dt = (Date)msg.getAttribute(MESSAGE_DATE);
			int privateTimeout = miTimeOut;
			if (mblFlexibleTimeout)
				privateTimeout = getPrivateTimeout(msg);
			if (privateTimeout >= 0) { // Can timeout
				if (dt.getTime() + privateTimeout < new java.util.Date().getTime()){
					msg = onMessageTimedOut(msg);
				}
			}
		}
		return msg;
	}
	
	/**
	 * TimeoutPrivate is in seconds and is converted to milliseconds: Integer 30 or String "30"
	 * gives 30000, and -1 gives -1000, which checkMessageTimeout treats as never expiring. A
	 * non-numeric string falls back to miTimeOut. A Long is cut to int first, and values above
	 * 2147483 seconds overflow the int product.
	 */
	private int getPrivateTimeout(Attributable msg){
		int privateTimeout = miTimeOut;
		Object objTimeoutPrivate = msg.getAttribute("TimeoutPrivate");
		if(objTimeoutPrivate == null)
			privateTimeout = miTimeOut;
		else{
			if (objTimeoutPrivate instanceof Integer
					|| objTimeoutPrivate instanceof Long){
				privateTimeout = (((Number) objTimeoutPrivate).intValue() * 1000);
			}else{
				try{
					privateTimeout = Integer.parseInt(objTimeoutPrivate.toString()) * 1000;
				}catch(NumberFormatException ex){
					privateTimeout = miTimeOut;
				}
			}
		}
		return privateTimeout;
	}

	/**
	 * Peeks without removing; the empty filter makes it look at the oldest head of the first
	 * branch that has one.
	 */
	public Attributable get() {
		Map map = new HashMap();
		return get(map);
	}
	public Attributable get(Map mapAttribute) {
		if(mapAttribute == null)
			mapAttribute = new HashMap();
		return get(mapAttribute, mstrArrayIndex, this);
	}
	/**
	 * Makes the same walk as the private detach, but it peeks and never touches the counter. The
	 * timeout check still runs and calls onMessageTimedOut, yet an expired message stays in its
	 * queue for detach or the sweeper to take.
	 */
	private Attributable get(Map mapAttribute, String[] strArrayIndex, ConcurrentHashMap parent) {
		// First, check null message
		if(getQueueSize() <= 0)
			return null;
		// Second
		String key = null;
		Object child = parent;
		int length = strArrayIndex.length;
		int i = 0;
		for (i = 0; i < length; i++) {
			key = null;
			Object oKey = mapAttribute.get(strArrayIndex[i]);
			if (oKey == null)
				break;
			key = oKey.toString();
			child = parent.get(key);
			if(child == null)
				return null;
			else{
				if (i == (length - 1)) {
					Attributable result = (Attributable)((ConcurrentLinkedQueue)child).peek();
					if(result != null)
						result = checkMessageTimeout(result);
					return result;
				} else
					parent = (ConcurrentHashMap) child;
			}
		}
		// No index declared at all
		if (i >= length)
			return null;
		if (i == (length - 1)) {
			Attributable result =getFirstElelement(parent);
			if(result != null)
				result = checkMessageTimeout(result);
			return result;
		} else {
			// We are not at last index
			String[] indexChild = new String[length - (i + 1)];
			System.arraycopy(strArrayIndex, i + 1, indexChild, 0, length - (i + 1));

			// We have index, we go to leaf
			Iterator itr = parent.entrySet().iterator();
			while (itr.hasNext()) {
				Map.Entry entry = (Map.Entry) itr.next();
				ConcurrentHashMap queue = (ConcurrentHashMap) entry.getValue();
				if(queue != null){
					Attributable result = get(mapAttribute, indexChild, queue);
					if (result != null)
						return result;
				}
			}
			return null;
		}
	}
	/**
	 * Counts the messages that match the filter by walking the tree rather than reading the
	 * counter. A filter with no index value at all counts zero, not the whole queue.
	 */
	public int getQueueSize(Map mapAttribute) {
		//Calculate exactly
		return getQueueSize(mapAttribute, mstrArrayIndex, this, false);
	}

	/**
	 * checkExistBefore turns true once some level has matched a given value, and only then does a
	 * missing value at the last level count the whole branch. Example with index {a,b}: {a=1}
	 * counts every queue under a=1, {b=2} sums the b=2 queues of every a-branch, and {} gives
	 * zero. When the counter is zero or less, its value is returned without walking.
	 */
	private int getQueueSize(Map mapAttribute, String[] strArrayIndex, ConcurrentHashMap parent, boolean checkExistBefore) {

		if(getQueueSize() <= 0)
			return getQueueSize();

		// Second
		String key = null;
		Object child = parent;
		int length = strArrayIndex.length;
		int i = 0;
		for (i = 0; i < length; i++) {
			key = null;
			Object oKey = mapAttribute.get(strArrayIndex[i]);
			if (oKey == null)
				break;
			key = oKey.toString();
			child = parent.get(key);
			if(child == null){
				return 0;
			}else{
				//We have one node.
				checkExistBefore = true;
				if (i == (length - 1)) {
					if (child != null){
						return ((ConcurrentLinkedQueue)child).size();
					}
					else
						return 0;
				}
				else
					parent = (ConcurrentHashMap)child;
			}
		}
		// No index declared at all
		if (i >= length)
			return 0;
		if (i == (length - 1)) {
			// Count every element under this branch
			if (checkExistBefore){
				return getQueueSize(parent);
			}
			else
				return 0;
		}
		else {
			// We are not at last index
			String[] indexChild = new String[length - (i + 1)];
			System.arraycopy(strArrayIndex, i + 1, indexChild, 0, length - (i + 1));

			// We have index, we go to leaf
			Iterator itr = parent.entrySet().iterator();
			int size = 0;
			while(itr.hasNext()){
				Map.Entry entry = (Map.Entry)itr.next();
				ConcurrentHashMap queue = (ConcurrentHashMap)entry.getValue();
				if(queue != null)
					size += getQueueSize(mapAttribute, indexChild, queue, checkExistBefore);
			}
			return size;
		}
	}

	/** This function will get all size of elements in here
	 *
	 * @param parent
	 * @return
	 */
	private int getQueueSize(ConcurrentHashMap parent){
		// Sums leaf queue sizes and recurses into nested maps; ConcurrentLinkedQueue.size
		// traverses its nodes, so the cost grows with the number of messages.
		Set set = parent.keySet();
		Iterator itr = set.iterator();
		int size = 0;
		while(itr.hasNext()){
			String strKey = (String)itr.next();
			Object queue = parent.get(strKey);
			if(queue != null){
				if(queue instanceof ConcurrentLinkedQueue)
					size += ((ConcurrentLinkedQueue)queue).size();
				else
					size += this.getQueueSize((ConcurrentHashMap)queue);
			}
		}
		return size;

	}

	private void trigger(final Object parent, final Exception exReason, final int size)
	{
		// Runs the exception hooks for a removed branch on a daemon thread, so the caller does not
		// wait. The caller has already subtracted size, so the first drain corrects by the
		// difference: 5 counted but 6 drained means one message was attached into the cut branch
		// afterwards, and the counter drops by one more; 4 drained adds one back. After
		// timeWaitAttachDetach a second drain catches later arrivals and subtracts them.
		Thread th = new Thread()
		{
			public void run()
			{
				int totalSize = sendMessage(parent, exReason);
				if (size - totalSize != 0) {
					logger.debug("Adjust queue size because attach or detach continue after remove trigger ex branch:" +
							parent.toString() + ":" + (size - totalSize));
					adjustQueueSize(size - totalSize);
				}
				try {
					Thread.sleep(timeWaitAttachDetach);
				} catch (InterruptedException ex) {
				}
				int retrySize = sendMessage(parent, exReason);
				if (retrySize != 0) {
					logger.debug("Retry adjust queue size because attach or detach continue after remove trigger ex branch:" +
							parent.toString() + ":" + (retrySize));
					descQueueSize(retrySize);
				}
			}
			
			/**
			 * 
			 * @param parent
			 * @param exReason
			 * @return Return the removed objects. If this method can not process, it will return 0.
			 */
			private int sendMessage(Object parent, Exception exReason)
			{
				int totalSize = 0;
				if(parent instanceof ConcurrentLinkedQueue) {
					ConcurrentLinkedQueue clq = (ConcurrentLinkedQueue)parent;
					while(clq.size() > 0) {
						Attributable a = (Attributable)clq.poll();
						onRemoveMessage(a, exReason);
						totalSize ++;
					}
					return totalSize;
				}else if(parent instanceof ConcurrentHashMap){
					ConcurrentHashMap hash = (ConcurrentHashMap)parent;
					Iterator itr = hash.entrySet().iterator();
					while(itr.hasNext()){
						Map.Entry entry = (Map.Entry)itr.next();
						Object queue = entry.getValue();
						if(queue != null)
							totalSize += sendMessage(queue, exReason);
					}
					return totalSize;
				}else if(parent instanceof Attributable){
					onRemoveMessage((Attributable)parent, exReason);
					return 1;
				}
				return 0;
			}
		};
		th.setDaemon(true);
		th.setName("com.zenrador.queue.Queue:Thread trigger remove");
		th.start();
	}
	
	/**
	 * Cuts out every branch the filter selects without calling onRemoveMessage, and returns the
	 * number of messages counted in them at that moment.
	 */
	public int remove(Map mapAttribute) {
		return remove(mapAttribute, mstrArrayIndex, this, false);
	}

	/**
	 * Keeps pparent and pkey one level above parent, so a whole branch can be unhooked from its
	 * own parent. A full filter removes one leaf queue. A filter that stops after a matched prefix
	 * removes that prefix's branch when no later name has a value; otherwise each child is
	 * searched with the remaining names. Example with index {a,b,c}: {a=1} removes branch a=1,
	 * {b=2} removes b=2 inside every a-branch, and {} removes nothing.
	 */
	private int remove(Map mapAttributeRemove, String[] strArrayIndex, ConcurrentHashMap parent, boolean checkExistBefore) {
		// First, check null message
		if (getQueueSize() <= 0)
			return getQueueSize();

		String key = null;
		String pkey = key;
		ConcurrentHashMap pparent = parent;
		Object child = parent;
		int length = strArrayIndex.length;
		int i = 0;
		for (i = 0; i < length; i++) {
			key = null;
			Object oKey = mapAttributeRemove.get(strArrayIndex[i]);
			if (oKey == null)
				break;
			key = oKey.toString();
			child = parent.get(key);
			if (child == null) { return 0; }
			else {
				checkExistBefore = true;
				if (i == (length - 1)) {
					// The queue is unhooked first, so new attaches build a fresh queue, and then
					// its size at that moment is reported; messages that still reach the old queue
					// are dealt with according to addNotifyRemove's mode.
					ConcurrentLinkedQueue clq = (ConcurrentLinkedQueue)parent.remove(key);
					int iremove = 0;
					if(clq != null) {
						iremove =clq.size(); 
					}
					addNotifyRemove(clq, iremove);
					return iremove;
				}
				else { 
					pkey = key;
					pparent = parent;
					parent = (ConcurrentHashMap)child; 
				}
			}
		}
		// No index declared at all
		if (i >= length)
			return 0;
		// Reaching the last level without a value after a match means the whole branch under the
		// matched prefix is removed.
		if (i == (length - 1)) {
			if (checkExistBefore) {
				pparent.remove(pkey);
				int iremove = getQueueSize(parent);
				addNotifyRemove(parent, iremove);
				return iremove;
			}
			else{ 
				return 0; 
			}
		}else{
			// We are not at last index
			String[] indexChild = new String[length - (i + 1)];
			System.arraycopy(strArrayIndex, i + 1, indexChild, 0, length - (i + 1));

			// No later name has a value, so nothing deeper narrows the selection, and the branch
			// is removed in one step instead of leaf by leaf.
			if(checkExistKeyMap(indexChild, mapAttributeRemove)){
				if(checkExistBefore){
					pparent.remove(pkey);
					int iremove = getQueueSize(parent);
					addNotifyRemove(parent, iremove);
					return iremove;
				}
				return 0;
			}
			// We have index, we go to leaf
			int totalSize = 0;
			Iterator itr = parent.entrySet().iterator();
			while(itr.hasNext()){
				Map.Entry entry = (Map.Entry)itr.next();
				ConcurrentHashMap c = (ConcurrentHashMap)entry.getValue();
				if (c != null) {
					totalSize += remove(mapAttributeRemove, indexChild, c, checkExistBefore);
				}
			}
			return totalSize;
		}
	}
	
	/**
	 * Returns true when none of the names has a non-null value in the map, and also for an empty
	 * array.
	 */
	private boolean checkExistKeyMap(String[] arrayIndex, Map map){
		Object o = null;
		for(int i=0; i < arrayIndex.length; i++){
			o = map.get(arrayIndex[i]);
			if(o != null)
				return false;
		}
		return true;
	}
	
	/**
	 * Selects the same branches as remove, but every removed message is also passed to
	 * onRemoveMessage with exReason, either by the trigger thread or by the auto-process thread.
	 */
	public int removeTriggerException(final Map mapAttrRemove, final Exception exReason)
	{
		return removeTriggerException(mapAttrRemove, mstrArrayIndex, this, false, exReason);
	}

	/**
	 * Mirrors the private remove step for step; only the notification calls also carry exReason.
	 */
	private int removeTriggerException(final Map mapAttributeRemove, String[] strArrayIndex,
			ConcurrentHashMap parent, boolean checkExistBefore, 
			final Exception exReason) {
		// First, check null message
		if (getQueueSize() <= 0)
			return getQueueSize();

		String key = null;
		String pkey = key;
		ConcurrentHashMap pparent = parent;
		Object child = parent;
		int length = strArrayIndex.length;
		int i = 0;
		for (i = 0; i < length; i++) {
			key = null;
			Object oKey = mapAttributeRemove.get(strArrayIndex[i]);
			if (oKey == null)
				break;
			key = oKey.toString();
			child = parent.get(key);
			if (child == null) { return 0; }
			else {
				checkExistBefore = true;
				if (i == (length - 1)) {
					ConcurrentLinkedQueue clq = (ConcurrentLinkedQueue)parent.remove(key);
					int iremove = 0;
					if(clq != null) {
						iremove =clq.size();
					}
					addNotifyRemove(clq, exReason, iremove);
					return iremove;
				}
				else { 
					pkey = key;
					pparent = parent;
					parent = (ConcurrentHashMap)child; 
				}
			}
		}
		// No index declared at all
		if (i >= length)
			return 0;
		if (i == (length - 1)) {
			if (checkExistBefore) {
				pparent.remove(pkey);
				int iremove = getQueueSize(parent);
				addNotifyRemove(parent, exReason, iremove);
				return iremove;
			} else {
				return 0; }
		} else {
			// We are not at last index
			String[] indexChild = new String[length - (i + 1)];
			System.arraycopy(strArrayIndex, i + 1, indexChild, 0, length - (i + 1));

			if(checkExistKeyMap(indexChild, mapAttributeRemove)){
				if(checkExistBefore){  
					pparent.remove(pkey);
					int iremove = getQueueSize(parent); 
					addNotifyRemove(parent, exReason, iremove);
					return iremove;
				}
				  return 0;
				 
			}
			// We have index, we go to leaf
			int totalSize = 0;
			Iterator itr = parent.entrySet().iterator();
			while(itr.hasNext()){
				Map.Entry entry = (Map.Entry)itr.next();
				ConcurrentHashMap c = (ConcurrentHashMap)entry.getValue();
				if (c != null) {
					totalSize += removeTriggerException(mapAttributeRemove, indexChild, c, checkExistBefore, exReason);
				}
			}

			return totalSize;
		}
	}

	public boolean matchAttributes(Map mapSrc, Map mapDest)
	{
		return matchAttributes(mapSrc, mapDest, true);
	}

	/**
	 * A destination value passes when it is a Vector containing the source value, an empty String
	 * acting as a wildcard, or the same or an equal object. Null destination values and a null
	 * mapDest always pass. With bCheckAll false the index names are skipped. Example: chnid given
	 * as a Vector of "1" and "2" matches a source chnid of "2" but not "3".
	 */
	public boolean matchAttributes(Map mapSrc, Map mapDest, boolean bCheckAll)
	{
		if (mapDest == null)
			return true;
		Iterator iterator = mapDest.entrySet().iterator();
		while (iterator.hasNext())
		{
			Map.Entry entry = (Map.Entry) iterator.next();
			String strKey = (String) entry.getKey();
			if (bCheckAll ? true : this.shouldCheckKey(strKey) ) {
				Object objValue = entry.getValue();
				if(objValue != null){
					Object obj = mapSrc.get(strKey);
					if (((objValue instanceof Vector) ? ((Vector)objValue).indexOf(obj) >= 0
							: ((objValue instanceof String) ? objValue.equals("") : false))
								|| objValue == obj || objValue.equals(obj)){
							continue;	
					}
					else{
						return false; 
					}
				}
			}
		}
		return true;
	}
	protected boolean shouldCheckKey(String strKey)
	{
		// Returns false only for index names; a subclass can override this to change which keys
		// matchAttributes compares when bCheckAll is false.
		for (int iIndex = 0; iIndex < mstrArrayIndex.length; iIndex ++)
		{
			if (mstrArrayIndex[iIndex].equals(strKey))
				return false;
		}
		return true;
	}

	public Attributable detach()
	{
		// Detaches with an empty filter; see the one-argument detach for which message that picks.
		Map map = new HashMap();
		return detach(map);

	}

	/** This method will be called when message time out.
	 * Override this method to custom the timed out message
	 *
	 * @param msg
	 */
	protected Attributable onMessageTimedOut(Attributable msg)
	{
		// Returning null makes get and detach report nothing for an expired message, while the
		// sweeper ignores the return value.
		return null;
	}

	/** This method will be called when one or more message have been removed out of the queue.
	 * Override this method to custom the exception
	 *
	 * @param msg
	 * 
	 */
	protected void onRemoveMessage(Attributable msg, Exception excReason){
	}

	public int getQueueSize() {
		// Reads the counter only, so it can differ from getRealQueueSize while removals are still
		// being settled.
		return this.miAtomicQueueSize.get();
	}
	
	public int getRealQueueSize(){
		// Walks the whole tree; fixQueueSize(getRealQueueSize()) brings the counter back in line
		// with the content.
		return getQueueSize(this);
	}

	public int getMaxQueueSize() {
		return miMaxQueueSize;
	}


	public void setMaxQueueSize(int iMaxQueueSize) {
		// Checked only on attach, so lowering the limit does not trim messages that are already
		// queued.
		miMaxQueueSize = iMaxQueueSize;
	}
	
	public int fixQueueSize(int realSize){
		// Returns the previous counter value, so the caller can see how far it had drifted.
		return miAtomicQueueSize.getAndSet(realSize);
	}
	
	private int incQueueSize(){
		return miAtomicQueueSize.incrementAndGet();
	}
	/** This method will decrease queue size when remove one element.
	 * 
	 * @return The value of queue size after deced
	 */
	private int descQueueSize(){
		return miAtomicQueueSize.decrementAndGet();
	}

	/** This is only use when remvove object
	 * 
	 * @param descValue value that you want to decrease on queue size
	 * @return value after deced
	 */
	private int descQueueSize(int descValue) {
		// A zero amount skips the atomic write and only reads the counter.
		if (descValue != 0)
		{
			return miAtomicQueueSize.addAndGet(-1 * descValue);
		}
		return miAtomicQueueSize.get();
	}

	/** This method will add or subtract value on current queue size
	 * 
	 * @param adjustValue Value that will be add or substract
	 * @return value after adjusted
	 */
	private int adjustQueueSize(int adjustValue){
		// Positive values add and negative ones subtract; trigger passes its counted size minus
		// the drained count.
		return miAtomicQueueSize.addAndGet(adjustValue);
	}
	
	/** Because attach and datach method can not have lock,
	 * so if we remove object through attach and detach peroid, we need wait until this peroid terminated
	 *  In case remove action occur very short time. we need have one time wait to decrease queue size.
	 * By default, time wait is 500 milisecond, can change this time through method:setTimeWaitAttachDetach
	 *
	 * @param wait
	 */
	
	public void setTimeWaitAttachDetach(int wait)
	{
		timeWaitAttachDetach = wait;
	}

	private void addNotifyRemove(Object oRemove, int iSizeDesc)
	{
		// A null branch means nothing was removed. In auto mode the counter is not changed here,
		// because the background thread subtracts what it actually drains; otherwise the size
		// measured by the caller is subtracted at once and the branch itself is not drained.
		if (oRemove == null)
			return;
		if (mblAutoProcessRemove)
		{
			RemoveNode node = new RemoveNode(oRemove);
			// The node is added before the monitor is taken, since Vector's own methods lock the
			// same object; setting the flag and calling notifyAll under that monitor wakes the
			// waiting thread.
			mvtAdjustQueueSize.addElement(node);
			// Vector is sychronize list so we block other methods. But not block add method
			synchronized (mvtAdjustQueueSize)
			{
				mblNotifyRemove = true;
				mvtAdjustQueueSize.notifyAll();
			}
		}
		else{
			descQueueSize(iSizeDesc);
		}
		return;
	}

	private void addNotifyRemove(Object oRemove, Exception triggerEx, int iSizeDesc)
	{
		if (oRemove == null)
			return;
		if (mblAutoProcessRemove)
		{
			RemoveNode node = new RemoveNode(oRemove,triggerEx);
			mvtAdjustQueueSize.addElement(node);
			// Vector is sychronize list so we block other methods. But not block add method
			synchronized (mvtAdjustQueueSize)
			{
				mblNotifyRemove = true;
				mvtAdjustQueueSize.notifyAll();
			}
		}
		else {
			// The counter drops by the measured size at once; the trigger thread later drains the
			// branch, runs the hooks and corrects the count.
			descQueueSize(iSizeDesc);
			trigger(oRemove, triggerEx, iSizeDesc);
		}
		return;
	}

	public void setAdjustQueueSize(boolean blAdjustQueueSize) {
		// Same as setAutoProcessRemove.
		setAutoProcessRemove(blAdjustQueueSize);
	}
	
	/** This method will enable or disable auto process remove.
	 * If TRUE queue will create new Thread to process remove or changed elements.
	 * 
	 * @param blAutoProcessRemove
	 */
	public synchronized void setAutoProcessRemove(boolean blAutoProcessRemove){
		this.mblAutoProcessRemove = blAutoProcessRemove;
		// Enabling always replaces any live thread with a new one. Disabling stops the thread, but
		// nodes already queued stay in the vector until the mode is turned on again.
		if(blAutoProcessRemove){
			if(this.threadProcessRemove != null && threadProcessRemove.isAlive())
				threadProcessRemove.stop();
			threadProcessRemove = new Thread(processRemoveRunnable);
			threadProcessRemove.setName("com.zenrador.queue.Queue:ThreadProcessRemove");
			threadProcessRemove.setDaemon(true);
			threadProcessRemove.start();
		}else{
			if(threadProcessRemove != null && threadProcessRemove.isAlive()){
				threadProcessRemove.stop();
			}
			threadProcessRemove = null;
		}
	}

	/**
	 * Runs while auto-process-remove is on: it sleeps until a node is queued, then keeps draining
	 * every pending branch and subtracting what it drains, so messages attached into a branch just
	 * after it was cut are still counted off.
	 */
	private Runnable processRemoveRunnable = new Runnable() {

		public void run()
		{
			while(mblAutoProcessRemove)
			{
				try
				{
					// When we have attach or detach, we must check queue size.
					// We have condition if no Thread notify this queue then we must wait here.
					synchronized (mvtAdjustQueueSize)
					{
						// The check runs under the monitor, so a notify sent between the check and
						// the wait is not lost.
						if (mblNotifyRemove || mvtAdjustQueueSize.size() > 0)
						{}
						else{
							mvtAdjustQueueSize.wait();
						}
					}
					Vector<RemoveNode> vtClone = new Vector<RemoveNode>();
					logger.debug("Thread adjust have been notify...");
					// This loop ends only when the vector is empty, which happens only after every
					// node has been dropped for age.
					while (mvtAdjustQueueSize.size() > 0){
						// A copy is iterated, so nodes can be dropped from the shared vector
						// during the pass.
						vtClone = (Vector)mvtAdjustQueueSize.clone();
						for(int i=0; i < vtClone.size(); i ++){
							int realSize = 0;
							RemoveNode node = vtClone.elementAt(i);
							// If object wait much longer than normal time. we must remove this
							if((System.currentTimeMillis() - node.getFirstTime()) > timeWaitAttachDetach){
								mvtAdjustQueueSize.remove(node);
							}
							realSize = removeAction(node);
							// Each pass subtracts only what it drained in that pass: the first
							// pass takes the branch's whole content, and later passes take only
							// late arrivals.
							if (realSize != 0) {
								logger.debug("Decrease queue size because of remove branch:" + realSize);
								descQueueSize(realSize);
							}
						} // end for
						// Without a new remove signal we wait briefly for more,
						// otherwise we clear the signal and process the pending nodes again
						if (mblNotifyRemove == false) {
							synchronized (mvtAdjustQueueSize) {
								mvtAdjustQueueSize.wait(100);
							}
						}
						else {
							mblNotifyRemove = false;
						}
					}
				}
				catch (Exception ex) {
				}
			}// end while
		}// end run
		
		private int removeAction(RemoveNode node){
			// Branches that carry an exception go through the hook path; all others are only
			// drained.
			if(node.getTriggerException() != null){
				return sendMessage(node.getObject(), node.getTriggerException());
			}else{
				return removeActionSimple(node.getObject());
			}
		}		
		
		private int removeActionSimple(Object parent){
			// Counts and discards messages, recursing into maps; any other object counts as zero.
			int size = 0;
			if(parent instanceof ConcurrentLinkedQueue) {
				ConcurrentLinkedQueue clq = (ConcurrentLinkedQueue)parent;
				while(clq.size() > 0) {
					clq.poll();
					size++;
				}
				return size;
			}else if(parent instanceof ConcurrentHashMap){
				ConcurrentHashMap hash = (ConcurrentHashMap)parent;
				Iterator itr = hash.entrySet().iterator();
				while(itr.hasNext()){
					Map.Entry entry = (Map.Entry)itr.next();
					Object queue = entry.getValue();
					if(queue != null)
						size += removeActionSimple(queue);
				}
				return size;
			}
			return 0;
		}
		
		/**
		 * 
		 * @param parent
		 * @param exReason
		 * @return Return the removed objects. If this method can not process, it will return 0.
		 */
		private int sendMessage(Object parent, Exception exReason)
		{
			int totalSize = 0;
			if(parent instanceof ConcurrentLinkedQueue) {
				ConcurrentLinkedQueue clq = (ConcurrentLinkedQueue)parent;
				while(clq.size() > 0) {
					Attributable a = (Attributable)clq.poll();
					// A failing handler does not stop the drain, so every polled node is counted
					try { onRemoveMessage(a, exReason); } catch (RuntimeException e) { logger.error("onRemoveMessage failed", e); }
					totalSize ++;
				}
				return totalSize;
			}else if(parent instanceof ConcurrentHashMap){
				ConcurrentHashMap hash = (ConcurrentHashMap)parent;
				Iterator itr = hash.entrySet().iterator();
				while(itr.hasNext()){
					Map.Entry entry = (Map.Entry)itr.next();
					Object queue = entry.getValue();
					if(queue != null)
						totalSize += sendMessage(queue, exReason);
				}
				return totalSize;
			}else if(parent instanceof Attributable){
				try { onRemoveMessage((Attributable)parent, exReason); } catch (RuntimeException e) { logger.error("onRemoveMessage failed", e); }
				return 1;
			}
			return 0;
		}
	};
	

	Runnable timeoutRunnable = new Runnable() {
		// Sleeps a full timeout between sweeps, so a message can stay up to about twice the
		// timeout before the sweeper removes it. With a timeout of zero or less it sleeps 1000 ms
		// and the sweep removes nothing. Exceptions from a sweep are swallowed so the thread keeps
		// running.
		public void run() {
			while (autoCheckTimeout) {
				try {
					Thread.sleep(miTimeOut > 0 ? miTimeOut : 1000);
					checkTimeout();
				} catch (Exception ex) {
					
				}
			}
		}
	};
	private void checkTimeout(){
		checkTimeout(this);
	}
	private void checkTimeout(ConcurrentHashMap parent){
		// Visits every branch; the type of each value decides between recursing and scanning a
		// leaf queue.
		Iterator itr = parent.entrySet().iterator();
		while(itr.hasNext()){
			Map.Entry entry = (Map.Entry)itr.next();
			Object child = entry.getValue();
			if(child != null){
				if(child instanceof ConcurrentLinkedQueue){
					checkTimeout((ConcurrentLinkedQueue)child);
				}else
					checkTimeout((ConcurrentHashMap)child);
			}
		}
	}
	/**
	 * Only heads are checked and the scan of a queue stops at the first unexpired one, so one
	 * queue never holds up the others. With flexible timeout each head's own timeout decides, and
	 * each pass pauses 20 ms.
	 */
	protected void checkTimeout(ConcurrentLinkedQueue queue){
		boolean msgExist = true;
		// miTimeOut is read again on every pass, so setting it to zero or less stops a sweep in
		// progress.
		while(miTimeOut > 0){
			if(queue.isEmpty())
				break;
			Attributable msg = (Attributable)queue.peek();
			Date dt = (Date)msg.getAttribute(MESSAGE_DATE);
			int privateTimeout = miTimeOut;
			if (mblFlexibleTimeout){
				privateTimeout = getPrivateTimeout(msg);
				// Never-expiring head: the sweep of this queue ends here.
				if(privateTimeout < 0)
					break;
			}
			if (dt.getTime() + privateTimeout < new java.util.Date().getTime()){
				// Removes that exact message; false means a concurrent detach already took it, and
				// then neither the counter nor the hook is touched, so the message is not counted
				// twice.
				msgExist = queue.remove(msg);
				if (msgExist) {
					logger.warn("Message timeout:" + msg.getAttributes().toString());
					descQueueSize();
					// The return value is ignored here because the message has already left the
					// queue.
					onMessageTimedOut(msg);
				}			
			}else{
				break;
			}
			if (mblFlexibleTimeout){
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {}
			}
		}// end while

	}

	
	public synchronized void clear()
	{
		// Drops every branch without calling any hook, then zeroes the counter.
		super.clear();
		miAtomicQueueSize.set(0);
	}
	
	public void setFlexibleTimeout(boolean flexibleTimeout){
		// Read by both checkMessageTimeout and the sweeper for each message, so the change applies
		// from the next check.
		mblFlexibleTimeout = flexibleTimeout;
	}
	
	/** This method will release all objects in here. Does not trigger any exception
	 * 
	 * @return Number of element is released
	 */
	public int release(){
		return release(this);
	}
	
	private int release(ConcurrentHashMap parent){
		// Drains every leaf but leaves the maps and the now-empty queues in place; the counter
		// drops once per message, just before onReleaseMessage is called.
		Iterator itr = parent.entrySet().iterator(); 
		int totalRelease = 0;
		while(itr.hasNext()){
			Map.Entry entry = (Map.Entry)itr.next();
			Object child = entry.getValue();
			if(child != null){
				if(child instanceof ConcurrentLinkedQueue){
					totalRelease += release((ConcurrentLinkedQueue)child);
				}else
					totalRelease += release((ConcurrentHashMap)child);
			}
		}
		return totalRelease;
	}
	private int release(ConcurrentLinkedQueue parent){
		int totalRelease = 0;
		// Messages that other threads poll away during the drain are neither counted nor passed to
		// the hook.
		while(!parent.isEmpty()){
			Attributable msg = (Attributable)parent.poll();
			if(msg != null){
				totalRelease++;
				descQueueSize();
				onReleaseMessage(msg);
			}
		}
		return totalRelease;
	}
	/** This method will be called when we release a msessage.
	 * The default action will do nothing. Therefore you can override this method
	 * 
	 * @param msg The message will be released.
	 */
	protected void onReleaseMessage(Attributable msg){
		
	}
	
	public static void main_test(String[] args) {
		// Exercises ConcurrentHashMap's key-set iterator while the map is being changed. The
		// iterator is weakly consistent, so puts and removes during iteration do not throw
		// ConcurrentModificationException, and entries added meanwhile may or may not be visited.
		try{
			ConcurrentHashMap hash = new ConcurrentHashMap();
			for (int i = 0; i < 100; i++) {
				hash.put(String.valueOf(i), String.valueOf(i + 1000));
			}
			
			Set set = hash.keySet();
			Iterator itr = set.iterator();
			int i = 0;
			while (itr.hasNext()) {
				String strKey = (String) itr.next();
				
				hash.put(String.valueOf(i + 1000000), String.valueOf(i + 10000000));
				
				String msg = (String) hash.remove(strKey);
				if(msg != null){
					System.out.println(strKey + "::" + msg.toString());
					i++;
				}
			}
			
			System.out.println(i);
			System.out.println(hash.toString());
			set = hash.keySet();
			itr = set.iterator();
			while (itr.hasNext()) {
				String strKey = (String) itr.next();
								
				String msg = (String) hash.remove(strKey);
				if(msg != null){
					System.out.println(strKey + "::" + msg.toString());
					i++;
				}
			}
			// Three threads then put, iterate and remove on the same map at the same time.
			Thread t1 = new Thread(){
				public void run(){
					long i = 0;
					while(true){
						hash.put(String.valueOf(i), String.valueOf(i + 1000));
						i++;
					}
				}
			};
			Thread t2 = new Thread(){
				public void run(){
					Set set = hash.keySet();
					Iterator itr = set.iterator();
					int i = 0;
					while (itr.hasNext()) {
						String strKey = (String) itr.next();
						String msg = (String) hash.remove(strKey);
						
						if (msg != null) {
							System.out.println("t2 duyet va remove:" + strKey + "::" + msg.toString());
							i++;
							if (i % 1000 == 0){
								System.out.println("fadfsafadlkfjalfjdfljadf" + String.valueOf(i));
								break;
							}
						}
					}
				}
			};
			
			Thread t3 = new Thread(){
				public void run(){
					Set set = hash.keySet();
					Iterator itr = set.iterator();
					int i = 0;
					while (itr.hasNext()) {
						String strKey = (String) itr.next();
						String msg = (String) hash.remove(strKey);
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
			if(t2.isAlive() == false){
				t1.destroy();
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	public static void main(String[] args) {
		// Shows that holding the map's monitor in one thread does not block put or remove in
		// another, since ConcurrentHashMap does not lock on the map object for those calls.
		try{
			
		final ConcurrentHashMap vtTest = new ConcurrentHashMap();
		
		vtTest.put("abc", "1");
		Thread t1 = new Thread(){
			public void run(){
				try{
				synchronized (vtTest) {
					for(int i = 0; i < 100; i ++){
						
						System.out.println("add " + i);
						
						// Integer keys sit here beside the String key added above, as the raw map
						// type allows.
						vtTest.put(i, i);
						try{
							Thread.sleep(100);
						}catch(InterruptedException ex){
							
						}
					}
					
					while(true){
						try{
							while(true)
								Thread.sleep(100);
						}catch(InterruptedException ex){
							
						}
					}
				}
				}catch(Exception ex ){
					ex.printStackTrace();
				}
			}	
		};
		
		Thread t2 = new Thread(){
			public void run(){
				try{
					while(true){
					
					// size is read again on every loop test, so the bound moves while t1 keeps
					// adding.
					for(int i = 0; i < vtTest.size(); i++){

						System.out.println("remove " + i);
						
						vtTest.remove(i);
						try{
							Thread.sleep(100);
						}catch(InterruptedException ex){
							
						}
					}
					try{
						Thread.sleep(100);
					}catch(InterruptedException ex){
						
					}
					}
				}catch(Exception ex ){
					ex.printStackTrace();
				}
			}
		};
		
		t1.start();
		
		
		try{
			Thread.sleep(1000);
		}catch(InterruptedException ex){
			
		}
		
		t2.start();
		
		
		System.out.println("size" + vtTest.size());
		
		}catch(Exception ex){}
	}
	
	
	
	public static void main_test3(String[] strs){
		// Builds a two-level queue indexed by dspid then chnid, with a 100000 ms timeout and the
		// sweeper on, and attaches one message under each of chnid 1 and 2 within dspid 1.
		try{
			final Queue queue = new Queue(new String[]{"dspid","chnid"});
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
			
			Thread t2 = new Thread(){
				public void run(){
					try{
						Thread.sleep(50000);
						Message message2 = new Message();
						message2.setAttribute("dspid", "1");
						message2.setAttribute("chnid", "2");
						queue.attach(message2);
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}
			};
			
			Thread t3 = new Thread(){
				public void run(){
					try{
						synchronized (clq) {
							while(true){
								System.out.println("yyy");
								Thread.sleep(5000);
							}
						}
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}
			};
			Thread t1 = new Thread(){
				public void run(){
					try{
						Map map = new HashMap();
						map.put("dspid", "1");
						map.put("chnid", "2");
						
						queue.detach(map);
						System.out.println("Fss Queue size=" + queue.getQueueSize());
						map.put("chnid", "1");
						queue.detach(map);
						System.out.println("Fss Queue size=" + queue.getQueueSize());
						map.put("dspid", "1");
						map.put("chnid", "1");
						
						queue.remove(map, null);
						System.out.println("Fss Queue size=" + queue.getQueueSize());
						
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}
			};
			
			t3.start();
			
			Thread.sleep(2500);
			// This add is not blocked by t3 holding clq's monitor, since ConcurrentLinkedQueue
			// does not lock on itself.
			clq.add("1");
			System.out.println("xxx");
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	public boolean getFlexibleTimeout() {
		return mblFlexibleTimeout;
	}

}
