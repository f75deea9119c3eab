/*
 * Keeps Attributable messages in a tree of nested ConcurrentHashMapTime maps, one level per index
 * attribute name, with ConcurrentLinkedQueueTime leaves that hold messages in arrival order.
 * attach builds or follows the path given by the message's index attribute values and stamps a
 * date on the message. get, detach, getQueueSize, remove and removeTriggerException follow the
 * same path from a filter map, and a filter with no value at a level fans out over every key at
 * that level. A counter, miQueueSize, is kept apart from the tree and is changed by attach,
 * detach, timeouts and removals, either at once or through a background adjust thread that drains
 * removed branches. A second background thread sweeps out expired messages and, when enabled,
 * branches that have stayed empty too long.
 */
package com.zenrador.queue;

import com.zenrador.queue.time.ConcurrentHashMapTime;
import com.zenrador.queue.time.ConcurrentLinkedQueueTime;
import com.zenrador.queue.message.Message;
import com.vellanix.queue.Attributable;
import com.vellanix.queue.Index;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;

/**
 * The queue object is itself the root map: its keys are values of the first index attribute, and
 * its values are deeper maps or, for a single index level, leaf queues.
 */
public class QueuePro extends ConcurrentHashMapTime<String, Object> {

	/**
	 * Attribute key under which attach stores the Date the message entered the queue, unless the
	 * message already has one. Timeout checks and the oldest-first choice in removeFirstElelement
	 * and getFirstElelement compare against this date.
	 */
	public static final String MESSAGE_DATE = "MDT";

	/**
	 * Ordered index attribute names. Entry i names the attribute whose value is the key at tree
	 * level i, and the last entry names the level whose values map to leaf queues.
	 */
	private String mstrArrayIndex[];

	/**
	 * Limit checked by attach against the counter, not against the tree. A negative value disables
	 * the check, and 0 rejects every attach.
	 */
	private int miMaxQueueSize = 10000;

	/**
	 * Message count as this class accounts for it. While removed branches are still being drained
	 * it can differ from getRealQueueSize, and every lookup returns early when it is 0 or less.
	 */
	private int miQueueSize = 0;

	/**
	 * Maximum message age in ms. A value of 0 or less turns off checkMessageTimeout and the
	 * sweep's removals, and the default of 60000 is one minute.
	 */
	private int miTimeOut = 60000;

	/**
	 * Time in ms that a branch map or leaf queue may stay empty before the sweep unlinks it. It is
	 * used only while mblCheckBranchTimeout is set.
	 */
	private int miBranchTimeOut = 120000;

    private boolean mblCheckBranchTimeout = false;

	private Logger logger = Logger.getLogger(QueuePro.class);

	/**
	 * Removed branches waiting for the adjust thread. remove is overridden so that the first node
	 * with the same node ID, compared with ==, is deleted by index.
	 */
	private Vector<RemoveNode> mvtAdjustQueueSize = new Vector<RemoveNode>() {
		public boolean remove(Object obj) {
			RemoveNode node = (RemoveNode) obj;
			for (int i = 0; i < this.size(); i++) {
				RemoveNode nodeCompare = this.elementAt(i);
				if (node.getNodeID() == nodeCompare.getNodeID()) {
					this.remove(i);
					break;
				}
			}
			return false;
		}
	};

	/**
	 * Set when a branch is handed over, so that the adjust thread skips its 100 ms wait once and
	 * then clears the flag.
	 */
	private boolean mblNotifyRemove = false;

	/**
	 * When true, removals hand branches to threadAdjustQueueSize instead of lowering the counter
	 * at once. setAdjustQueueSize sets it and also starts that thread.
	 */
	private boolean mblAdjustQueueSize = false;
	
	/**
	 * Used in ms in two places: trigger waits this long before its second drain, and the adjust
	 * thread keeps a node on its list until the node is older than this.
	 */
	private int timeWaitAttachDetach = 500;
	
	/**
	 * Only recorded by setAutoCheckTimeout. No other method reads it.
	 */
	private boolean autoCheckTimeout = true;

	/**
	 * Create a new queue object
	 * 
	 * @param strIndex
	 *            an array of index keys
	 */
	public QueuePro( String[] strIndex )
	{
		// The array is kept by reference, so later writes to it by the caller change the index
		// levels of this queue.
		mstrArrayIndex = strIndex;
	}

	public String[] getIndexKey() {
		return mstrArrayIndex;
	}

	/**
	 * Get the time out value for this queue
	 * 
	 * @return The time out for this queue
	 */
	public int getTimeOut() {
		return miTimeOut;
	}

	/**
	 * Set a new time out for this queue
	 * 
	 * @param iTimeOut
	 *            The new time out value in milli seconds
	 */
	public void setTimeOut(int iTimeOut) {
		// Takes effect on the next check. The sweep thread reads the value again on each loop to
		// pick its sleep time.
		miTimeOut = iTimeOut;
	}
	
	public void setBranchTimeOut(int iBranchTimeOut) {
		miBranchTimeOut = iBranchTimeOut;
	}

	/**
	 * Turns empty-branch removal during the sweep on or off.
	 */
	public void checkBranchTimeOut(boolean blCheckBranchTimeout) {
		mblCheckBranchTimeout = blCheckBranchTimeout;
	}

	/**
	 * Attach a new message object to the queue. This method will throw an exception if a maximum
	 * number of queue elements has been reached.
	 * 
	 * @param msg
	 *            The message object to be appended to the queue
	 * @exception Exception
	 *                If a MaxQueueSize has been set and its value exceeded
	 */
	public void attach( Attributable msg )
			throws Exception
	{
		// Compares the counter, not the tree. With the default of 10000, an attach made while the
		// counter is at 10000 throws.
		if (miMaxQueueSize >= 0 && getQueueSize() >= miMaxQueueSize) {
			throw new Exception( "Maximum queue element (" + miMaxQueueSize + ") exceeded" );
		}

		// parent moves one level down per index name. Levels below the root are ConcurrentHashMap
		// instances.
		ConcurrentHashMap parent = this;
		Object child = parent;
		String key = null;

		// Runs once per index name and breaks when i reaches the array length. Only the last level
		// adds msg to a leaf queue.
		for (int i = 0;; i++) {
			if (i < mstrArrayIndex.length) {
				// The attribute value must be a String, or the cast throws ClassCastException.
				key = (String) (msg.getAttribute( mstrArrayIndex[i] ));

				// Maps already created for earlier levels stay in place, empty, when a later
				// attribute is missing. The counter is not incremented in that case.
				if (key == null) {
					throw new Exception( "You cann't attach message" +
							" haven't attribute in Index Queue" );
				}

				child = parent.get( key );

				// Creation happens under the parent's lock, and the key is read again inside the
				// lock. Two attachers racing on a new key then share one child, and neither
				// overwrites the other's queue or map.
				if (child == null) {
					synchronized (parent) {

						// The date is stamped before the message is added, so every message placed
						// by attach carries one.
						if (i == mstrArrayIndex.length - 1) {
							Date dt = (Date) msg.getAttribute( MESSAGE_DATE );

							if (dt == null) {
								msg.setAttribute( MESSAGE_DATE, new Date() );
							}

							child = parent.get( key );

							if (child == null) {
								// The new leaf holds msg before it is put into the map, so other
								// threads never find it empty.
								ConcurrentLinkedQueueTime end = new ConcurrentLinkedQueueTime();
								end.add( msg );
								parent.put( key, end );
							} else {
								((ConcurrentLinkedQueue) child).add( msg );
							}
						} else {
							child = parent.get( key );

							if (child == null) {
								child = new ConcurrentHashMapTime();
								parent.put( key, child );
							}

							parent = (ConcurrentHashMap) child;
						}
					}
				} else {
					// Fast path for an existing child, taken without a lock.
					// ConcurrentLinkedQueue.add is thread-safe by itself.
					if (i == mstrArrayIndex.length - 1) {
						Date dt = (Date) msg.getAttribute( MESSAGE_DATE );

						if (dt == null) {
							msg.setAttribute( MESSAGE_DATE, new Date() );
						}
						((ConcurrentLinkedQueue) child).add( msg );
					} else {
						parent = (ConcurrentHashMap) child;
					}
				}

			} else {
				break;
			}
		}

		// Counted only after the message is in a leaf. A throw earlier in the method leaves the
		// counter unchanged.
		incQueueSize();

		return;
	}

	/**
	 * A null filter counts as an empty map, which leaves every level open. The result is the
	 * oldest head within the first branch, in map iteration order, that yields a message, not
	 * necessarily the oldest in the whole tree.
	 */
	public Attributable detach( Map mapAttribute ) {
		if( mapAttribute == null ) {
			mapAttribute = new HashMap();
		}

		return detach( mapAttribute, mstrArrayIndex, this );
	}

	/**
	 * A filter value at a level selects that child. An open last level takes the oldest head among
	 * that map's leaves, and an open earlier level tries each child in turn and returns the first
	 * hit. Example with index {dspid, chnid} and filter {chnid=2}: level 0 is open, so each dspid
	 * map is searched with {chnid}, and the first leaf found under "2" is polled.
	 */
	private Attributable detach( Map mapAttribute, String[] strArrayIndex, ConcurrentHashMap parent )
	{

		// A counter of 0 or less is taken to mean an empty queue, and the tree is not looked at.
		if( miQueueSize <= 0 ) {
			return( null );
		}

		String key = null;
		Object child = parent;

		int length = strArrayIndex.length;
		for( int i = 0; i < length; i++ ) {
			key = (String) mapAttribute.get( strArrayIndex[i] );

			if( key != null ) {
				child = parent.get( key );

				//May be isEmpty in queue!
				if( child == null ) {
					return null;
				}

				if( i == length - 1 ) {
					// poll takes the head of the leaf, which is its oldest message because attach
					// appends.
					Attributable result = (Attributable) ( (ConcurrentLinkedQueue) child ).poll();

					if( result != null ) {
						// The counter is lowered before the timeout check. An expired message is
						// therefore counted out even when onMessageTimedOut returns null and the
						// caller receives null.
						descQueueSize();
						result = checkMessageTimeout( result );
					}

					return result;
				} else {
					parent = (ConcurrentHashMap) child;

					continue;
				}
			} else {
				if( i == length - 1 ) {
					Attributable result = removeFirstElelement( parent );

					if( result != null ) {
						descQueueSize();
						result = checkMessageTimeout( result );
					}

					return result;
				} else {
					// Copies the index names after level i for the recursive call. Example: with 3
					// names and i = 0, indexChild holds entries 1 and 2.
					String[] indexChild = new String[length - (i + 1)];
					System.arraycopy( strArrayIndex, i + 1, indexChild, 0, length - (i + 1) );

					Set set = parent.keySet();
					Iterator itr = set.iterator();

					while( itr.hasNext() ) {
						String strKey = (String) itr.next();
						ConcurrentHashMap queue = (ConcurrentHashMap) parent.get( strKey );
						if( queue != null ) {
							Attributable result = detach( mapAttribute, indexChild, queue );
							if( result != null )
								return result;
						}
					}

					// No child branch yielded a message, so null is returned.
					break;
				}
			}
		}

		return( null );
	}

	/**
	 * Peeks the head of every leaf queue in a last-level map and polls the queue whose head has
	 * the earliest MESSAGE_DATE. The starting bound is now plus 10000 ms, so heads dated more than
	 * 10 s ahead are never chosen. Because before is strict, on equal dates the queue seen first
	 * wins.
	 */
	public Attributable removeFirstElelement( ConcurrentHashMap<String, ConcurrentLinkedQueue> parent ) {
		Set set = parent.keySet();
		Iterator itr = set.iterator();
		Date minDate = new Date( System.currentTimeMillis() + 10000 );
		String earlyKey = null;

		while( itr.hasNext() ) {
			String strKey = (String) itr.next();
			ConcurrentLinkedQueue queue = parent.get( strKey );
			Attributable msg = null;
			if( queue != null ) {
				msg = (Attributable) queue.peek();
				if( msg != null ) {
					Date dt = (Date) msg.getAttribute( MESSAGE_DATE );

					if( dt.before( minDate ) ) {
						earlyKey = strKey;
						minDate = dt;
					}
				}
			}
		}

		if( earlyKey != null ) {
			return ( (Attributable) parent.get( earlyKey ).poll() );
		} else {
			return null;
		}

	}

	/**
	 * Same oldest-head scan as removeFirstElelement, but it returns the chosen message without
	 * removing it.
	 */
	public Attributable getFirstElelement( ConcurrentHashMap<String, ConcurrentLinkedQueue> parent ) {
		Set set = parent.keySet();
		Iterator itr = set.iterator();
		Date minDate = new Date( System.currentTimeMillis() + 10000 );
		Attributable earlyMessage = null;

		while( itr.hasNext() ) {
			String strKey = (String) itr.next();
			ConcurrentLinkedQueue queue = parent.get( strKey );
			Attributable msg = (Attributable) queue.peek();
			if( msg != null ) {
				Date dt = (Date) msg.getAttribute( MESSAGE_DATE );

				if( dt.before( minDate ) ) {
					earlyMessage = msg;
					minDate = dt;
				}
			}
		}

		return earlyMessage;
	}

	/**
	 * Returns msg unchanged while it is within miTimeOut, and otherwise returns whatever
	 * onMessageTimedOut gives back. Example: with a timeout of 60000 and a date of 0, the check at
	 * 61000 finds 60000 < 61000 and treats the message as expired, while at exactly 60000 it does
	 * not.
	 */
	public Attributable checkMessageTimeout( Attributable msg )
	{
		if( miTimeOut > 0 ) {
			Date dt = (Date) msg.getAttribute( MESSAGE_DATE );

			if( ( dt.getTime() + miTimeOut ) < ( new Date() ).getTime() ) {
				msg = onMessageTimedOut( msg );
			}
		}

		return( msg );
	}

	public Attributable get()
	{
		Map map = new HashMap();
		return get( map );
	}

	/**
	 * Same walk as detach, but it peeks instead of polling and never changes the counter.
	 */
	public Attributable get( Map mapAttribute )
	{
		if( mapAttribute == null ) {
			mapAttribute = new HashMap();
		}

		return get( mapAttribute, mstrArrayIndex, this );
	}

	/**
	 * Follows the same level-by-level rules as the private detach, on any subtree given as parent
	 * with the matching tail of index names.
	 */
	public Attributable get( Map mapAttribute, String[] strArrayIndex, ConcurrentHashMap parent )
	{
		if( miQueueSize <= 0 ) {
			return( null );
		}

		String key = null;
		Object child = parent;

		int length = strArrayIndex.length;

		for( int i = 0; i < length; i++ ) {
			key = (String) mapAttribute.get( strArrayIndex[i] );

			if( key != null ) {
				child = parent.get( key );

				if( child == null ) {
					return( null );
				}

				if( i == length - 1 ) {
					Attributable result = (Attributable) ( (ConcurrentLinkedQueue) child ).peek();

					if( result != null ) {
						result = checkMessageTimeout( result );
					}

					return result;
				} else {
					parent = (ConcurrentHashMap) child;

					continue;
				}
			} else {
				if( i == length - 1 ) {
					Attributable result = getFirstElelement( parent );

					if( result != null ) {
						result = checkMessageTimeout( result );
					}

					return result;
				} else {
					String[] indexChild = new String[length - (i + 1)];
					System.arraycopy( strArrayIndex, i + 1, indexChild, 0, length - (i + 1) );

					Set set = parent.keySet();
					Iterator itr = set.iterator();

					while( itr.hasNext() ) {
						String strKey = (String) itr.next();
						ConcurrentHashMap queue = (ConcurrentHashMap) parent.get( strKey );
						if( queue != null ) {
							Attributable result = get( mapAttribute, indexChild, queue );
							if( result != null )
								return result;
						}
					}

					break;
				}
			}
		}

		return( null );
	}

	/**
	 * Counts messages matching the filter by walking the tree, not by reading the counter.
	 */
	public int getQueueSize( Map mapAttribute )
	{
		return getQueueSize( mapAttribute, mstrArrayIndex, this, false );
	}

	/**
	 * Returns the counter itself, which may be negative, when it is 0 or less. A given key that is
	 * absent gives 0, and a full path gives that leaf's size. An open last level sums its subtree
	 * only if some earlier key matched, so an empty filter returns 0, and getRealQueueSize gives
	 * the total. Example with {dspid=1}: level 0 matches, level 1 is open, and all leaves under
	 * dspid 1 are summed.
	 */
	public int getQueueSize( Map mapAttribute, String[] strArrayIndex, ConcurrentHashMap parent, boolean checkExistBefore ) {
		if( miQueueSize <= 0 )
			return miQueueSize;

		String key = null;
		Object child = parent;
		int length = strArrayIndex.length;

		for( int i = 0; i < length; i++ ) {
			key = (String) mapAttribute.get( strArrayIndex[i] );

			if( key != null ) {
				child = parent.get( key );

				if( child == null ) {
					return 0; // Not exits this node
				}

				// Records that a key matched, which allows an open last level further down to be
				// counted.
				checkExistBefore = true;

				if( i == ( length - 1 ) ) {
					int iSize = 0;

					if( child != null ) {
						iSize = ( (ConcurrentLinkedQueue) child ).size();
					}

					return iSize;
				}

				parent = (ConcurrentHashMap) child;
				continue;
			} else {
				if( i == ( length - 1 ) ) {
					if( checkExistBefore == false ) {
						return 0;
					}

					return getQueueSize( parent );
				}

				String[] indexChild = new String[length - ( i + 1 )];
				System.arraycopy( strArrayIndex, i + 1, indexChild, 0, length - ( i + 1 ) );

				Set set = parent.keySet();
				Iterator itr = set.iterator();

				int size = 0;
				while( itr.hasNext() ) {
					String strKey = (String) itr.next();
					ConcurrentHashMap queue = (ConcurrentHashMap) parent.get( strKey );
					if( queue != null ) {
						size += getQueueSize( mapAttribute, indexChild, queue, checkExistBefore );
					}
				}

				return size;
			}
		}

		return 0;
	}

	/**
	 * Sums the sizes of all leaf queues below parent. Any child that is not a
	 * ConcurrentLinkedQueue is treated as a nested map. ConcurrentHashMap iteration is weakly
	 * consistent, so changes made during the walk may or may not be counted.
	 */
	public int getQueueSize( ConcurrentHashMap parent ) {
		Set set = parent.keySet();
		Iterator itr = set.iterator();
		int size = 0;

		while( itr.hasNext() ) {
			String strKey = (String) itr.next();
			Object queue = parent.get( strKey );
			if( queue != null ) {
				if( queue instanceof ConcurrentLinkedQueue ) {
					size += ( (ConcurrentLinkedQueue) queue ).size();
				} else {
					size += getQueueSize( (ConcurrentHashMap) queue );
				}
			}
		}

		return size;
	}

	/**
	 * Runs after addNotifyRemove has already lowered the counter by realSize. The thread delivers
	 * each message of the removed branch to onRemoveMessage, then corrects the counter by realSize
	 * minus the number drained. Example: realSize 5 with 2 messages attached to the branch in the
	 * meantime gives 7 drained, so the counter is adjusted by -2.
	 */
	public void trigger( final Object object, final Exception excReason, final int realSize ) {

		// deliver the removed messages on a separate thread
		Thread th = new Thread() {

			// A leaf is polled until empty, a map is recursed into, and a single message is
			// delivered once. The result is the number of messages delivered.
			public int sendMessage( Object queue, Exception exReason ) {
				int size = 0;

				if( queue instanceof ConcurrentLinkedQueue ) {
					ConcurrentLinkedQueue clq = (ConcurrentLinkedQueue) queue;
					while( clq.size() > 0 ) {
						Attributable a = (Attributable) clq.poll();
						onRemoveMessage( a, exReason );
						size++;
					}
				} else if( queue instanceof ConcurrentHashMap ) {
					ConcurrentHashMap hash = (ConcurrentHashMap) queue;
					Set set = hash.keySet();
					Iterator itr = set.iterator();

					while( itr.hasNext() ) {
						String strKey = (String) itr.next();
						Object q = hash.get( strKey );
						if( q != null ) {
							size += sendMessage( q, exReason );
						}
					}
				} else if( queue instanceof Attributable ) {
					onRemoveMessage( (Attributable) queue, exReason );
					size++;
				}

				return size;
			}

			public void run() {
				int multipleQueueSize = 0;
				Exception ex = excReason;
				multipleQueueSize += sendMessage( object, ex );

				// Any difference between realSize and the number drained comes from attaches or
				// detaches that reached the branch after it was unlinked. Their own counter
				// changes are balanced out here.
				if( realSize - multipleQueueSize != 0 ) {
					logger.debug( "Adjust queue size because attach or detach continue after remove trigger ex branch:" + object.toString() + ":" + ( realSize - multipleQueueSize ) );
					adjustQueueSize( realSize - multipleQueueSize );
				}

				// wait, then deliver messages attached to the removed branch in the meantime
				try {
					// An interrupt only shortens the wait, and the second drain still runs.
					Thread.sleep( timeWaitAttachDetach );
				} catch( InterruptedException e ) {

				}

				// Messages attached to the branch during the wait were counted by attach, so they
				// are counted out here as they are delivered.
				multipleQueueSize = sendMessage( object, ex );

				if( multipleQueueSize != 0 ) {
					logger.debug( "Retry adjust queue size because attach or detach continue after remove trigger ex branch:" + object.toString() + ":" + multipleQueueSize );
					descQueueSize( multipleQueueSize );
				}
			}
		};
		th.start();

	}

	public int remove( Map mapAttribute ) {
		return remove( mapAttribute, mstrArrayIndex, this, false );
	}

	/**
	 * A full path unlinks that leaf. A matched prefix followed by open levels with no later values
	 * unlinks the whole map under the last matched key. An open level with later values fans out.
	 * With no key matched the result is 0. Example with {dspid=1}: root.remove("1") unlinks the
	 * map for dspid 1, and its messages are counted.
	 */
	public int remove( Map mapAttribute, String[] strArrayIndex, ConcurrentHashMap parent, boolean checkExistBefore ) {
		if( miQueueSize <= 0 ) {
			return miQueueSize;
		}

		String key = null;
		// pkey and pparent track the map holding the current branch, and its key, so the branch
		// can be unlinked when a later level is left open.
		String pkey = key;
		ConcurrentHashMap pparent = parent;

		Object child = parent;
		int length = strArrayIndex.length;

		for( int i = 0; i < length; i++ ) {
			key = (String) mapAttribute.get( strArrayIndex[i] );

			if( key != null ) {
				child = parent.get( key );

				if( child == null ) {
					return 0;
				}

				checkExistBefore = true;

				if( i == ( length - 1 ) ) {
					// Remove the element queue of this key
					ConcurrentLinkedQueue clq = (ConcurrentLinkedQueue) parent.remove( key );
					int iremove = 0;

					if( clq != null ) {
						iremove = clq.size();
					}

					// In plain mode this only lowers the counter, and the unlinked leaf is neither
					// drained nor delivered.
					addNotifyRemove( clq, iremove );

					return iremove;
				}

				pkey = key;
				pparent = parent;
				parent = (ConcurrentHashMap) child;
			} else {
				if( i < ( length - 1 ) ) {
					String[] indexChild = new String[length - ( i + 1 )];
					System.arraycopy( strArrayIndex, i + 1, indexChild, 0, length - ( i + 1 ) );

					// checkExistKeyMap returns true when none of the later names has a value.
					// Negating it means some deeper key is given, so the search fans out instead
					// of removing here.
					if( ! checkExistKeyMap( indexChild, mapAttribute ) ) {
						// continue recursive remove
						int iremove = 0;
						ConcurrentHashMap hash = parent;
						Set set = hash.keySet();
						Iterator itr = set.iterator();

						while( itr.hasNext() ) {
							String strKey = (String) itr.next();
							ConcurrentHashMap queue = (ConcurrentHashMap) hash.get( strKey );
							if( queue != null ) {
								iremove += remove( mapAttribute, indexChild, queue, checkExistBefore );
							}
						}
						return iremove;
					}
				}

				// No further keys given: remove the whole KeyMap
				if( checkExistBefore == false ) {
					return 0; // not exists this node
				}

				// The branch is unlinked first and counted afterwards, so the count covers what it
				// holds once the tree no longer leads to it.
				pparent.remove( pkey );
				int iSizeRemove = getQueueSize( parent );
				addNotifyRemove( parent, iSizeRemove );

				return iSizeRemove;
			}
		} // end for

		return 0;
	}

	/**
	 * Returns true when no name in arrayIndex has a non-null value in map, and also for an empty
	 * array.
	 */
	public boolean checkExistKeyMap( String[] arrayIndex, Map map ) {
		for( int i = 0; i < arrayIndex.length; i++ ) {
			Object o = map.get( arrayIndex[i] );
			if( o != null ) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Same walk as remove, but the removed messages are reported to onRemoveMessage with
	 * excReason.
	 */
	public int removeTriggerException( Map mapAttribute, final Exception excReason ) {
		return removeTriggerException( mapAttribute, mstrArrayIndex, this, false, excReason );
	}

	/**
	 * Follows the same rules as remove. The only difference is the addNotifyRemove overload with
	 * an exception, which in plain mode also starts trigger to deliver the messages.
	 */
	public int removeTriggerException( Map mapAttribute, String[] strArrayIndex, ConcurrentHashMap parent, boolean checkExistBefore, final Exception exReason ) {
		if( miQueueSize <= 0 ) {
			return miQueueSize;
		}

		String key = null;
		String pkey = key;
		ConcurrentHashMap pparent = parent;

		Object child = parent;
		int length = strArrayIndex.length;

		for( int i = 0; i < length; i++ ) {
			key = (String) mapAttribute.get( strArrayIndex[i] );

			if( key != null ) {
				child = parent.get( key );

				if( child == null ) {
					return 0;
				}

				checkExistBefore = true;

				if( i == ( length - 1 ) ) {
					// Remove the element queue of this key
					ConcurrentLinkedQueue clq = (ConcurrentLinkedQueue) parent.remove( key );
					int iremove = 0;

					if( clq != null ) {
						iremove = clq.size();
					}

					// Example: a removed leaf holding 3 messages lowers the counter by 3, and a
					// trigger thread then delivers those 3 messages with exReason.
					addNotifyRemove( clq, exReason, iremove );

					return iremove;
				}

				pkey = key;
				pparent = parent;
				parent = (ConcurrentHashMap) child;
			} else {
				if( i < ( length - 1 ) ) {
					String[] indexChild = new String[length - ( i + 1 )];
					System.arraycopy( strArrayIndex, i + 1, indexChild, 0, length - ( i + 1 ) );

					if( ! checkExistKeyMap( indexChild, mapAttribute ) ) {
						// continue recursive remove
						int iremove = 0;
						ConcurrentHashMap hash = parent;
						Set set = hash.keySet();
						Iterator itr = set.iterator();

						while( itr.hasNext() ) {
							String strKey = (String) itr.next();
							ConcurrentHashMap queue = (ConcurrentHashMap) hash.get( strKey );
							if( queue != null ) {
								iremove += removeTriggerException( mapAttribute, indexChild, queue, checkExistBefore, exReason );
							}
						}
						return iremove;
					}
				}

				// No further keys given: remove the whole KeyMap
				if( checkExistBefore == false ) {
					return 0; // not exits this node
				}

				pparent.remove( pkey );
				int iSizeRemove = getQueueSize( parent );

				addNotifyRemove( parent, exReason, iSizeRemove );

				return iSizeRemove;
			}
		} // end for

		return 0;
	}

	/**
	 * Checks every key of mapDest, index names included.
	 */
	protected boolean matchAttributes( Map mapSrc, Map mapDest )
	{
		return matchAttributes( mapSrc, mapDest, true );
	}

	/**
	 * Check if all attributes in second message are present in the first message and have the same values. First parameter represents
	 * the source (current) message, second parameter represents message to be matched.
	 */
	protected boolean matchAttributes( Map mapSrc, Map mapDest, boolean bCheckAll )
	{
		// A null mapDest matches any source.
		if( mapDest != null ) {
			Iterator iterator = mapDest.entrySet().iterator();

			while( iterator.hasNext() ) {
				Map.Entry entry = (Map.Entry) iterator.next();

				String strKey = (String) entry.getKey();

				// With bCheckAll false, index attribute names are skipped through shouldCheckKey.
				if( bCheckAll || shouldCheckKey( strKey ) ) {
					Object objValue = entry.getValue();

					// A null value in mapDest places no condition on that key.
					if( objValue != null ) {
						Object obj = mapSrc.get( strKey );
						// A Vector value matches when the source value is one of its elements.
						// Example: a dest value of [A, B] matches a source value of B.
						if( objValue instanceof Vector ) {
							if( ( (Vector) objValue ).indexOf( obj ) >= 0 ) {
								continue;
							}
						} else if( objValue instanceof String ) {
							if( objValue.equals( "" ) ) {
								continue; // Match all (blank values)
							}
						}

						// Otherwise the values must be the same object or equal, so a source
						// lacking the key fails against any non-null dest value.
						if( objValue != obj && objValue.equals( obj ) == false ) {
							return false;
						}
					}
				}
			}
		}

		return( true );
	}

	/**
	 * False for index attribute names, true for all other keys.
	 */
	protected boolean shouldCheckKey( String strKey )
	{
		for( int iIndex = 0; iIndex < mstrArrayIndex.length; iIndex++ ) {
			if( mstrArrayIndex[iIndex].equals( strKey ) ) {
				return( false );
			}
		}

		return( true );
	}

	/**
	 * An empty filter leaves every level open; see the public detach(Map).
	 */
	public Attributable detach()
	{
		Map map = new HashMap();

		return detach( map );
	}

	/**
	 * Hook called for expired messages. The default returns null, so get and detach hand back null
	 * for an expired message, and the sweep ignores the return value.
	 */
	protected Attributable onMessageTimedOut( Attributable msg )
	{
		return null;
	}

	
	/**
	 * Hook called for each message drained from a branch removed with a reason. It runs on a
	 * trigger thread or on the adjust thread.
	 */
	protected void onRemoveMessage( Attributable msg, Exception excReason ) {
		// default implementation: do nothing
		
	}

	public int getQueueSize()
	{
		return miQueueSize;
	}

	/**
	 * Walks the whole tree, unlike getQueueSize(), which reads the counter.
	 */
	public int getRealQueueSize()
	{
		return getQueueSize( this );
	}

	public int getMaxQueueSize()
	{
		return( miMaxQueueSize );
	}

	/**
	 * A negative value disables the limit in attach.
	 */
	public void setMaxQueueSize( int iMaxQueueSize )
	{
		miMaxQueueSize = iMaxQueueSize;
	}

	/**
	 * Renders an Index tree with one line per child key, indented one tab per level. At the last
	 * index level each key is followed by a colon and its child count.
	 */
	private String toString( Index idx, int iLevel, String strTab )
	{
		StringBuffer str = new StringBuffer();
		int iIndex;

		for( iIndex = 0; iIndex < idx.mvtChild.size(); iIndex++ ) {
			Index idxChild = (Index) idx.mvtChild.elementAt( iIndex );
			str.append( strTab );
			str.append( idxChild.mobjKey );

			if( iLevel >= mstrArrayIndex.length - 1 ) {
				str.append( ":" + idxChild.mvtChild.size() + "\r\n" );
			} else {
				str.append( "\r\n" );
				str.append( toString( idxChild, iLevel + 1, strTab + "\t" ) );
			}
		}

		return( str.toString() );
	}

	/**
	 * Overwrites the counter, for example with the result of getRealQueueSize.
	 */
	public synchronized void adjustRealQueueSize( int realSize ) {
		miQueueSize = realSize;
	}

	/**
	 * Joins the entries with a space after each one. Example: {"a","b"} gives "a b " with a
	 * trailing space.
	 */
	private String convertArrayToString( String[] arr ) {
		if( arr == null || arr.length == 0 ) {
			return "";
		}

		String s = "";
		for( int i = 0; i < arr.length; i++ ) {
			s += arr[i] + " ";
		}

		return s;
	}

	/**
	 * Every write to miQueueSize goes through synchronized methods on this object. Updates from
	 * attaching threads, the adjust thread and trigger threads therefore do not overwrite one
	 * another.
	 */
	public synchronized void incQueueSize() {
		miQueueSize++;
	}

	public synchronized void descQueueSize() {
		miQueueSize--;
	}

	public synchronized void incQueueSize( int incValue ) {
		miQueueSize += incValue;
	}

	public synchronized void descQueueSize( int descValue ) {
		miQueueSize -= descValue;
	}

	/**
	 * Adds a signed value. trigger passes a negative one to lower the counter.
	 */
	public synchronized void adjustQueueSize( int adjustValue ) {
		miQueueSize += adjustValue;
	}

	public void setTimeWaitAttachDetach( int wait ) {
		timeWaitAttachDetach = wait;
	}

	/**
	 * A null branch changes nothing. In adjust mode the branch is queued for
	 * threadAdjustQueueSize, which drains it and lowers the counter by what it finds. Otherwise
	 * the counter drops at once by iSizeDesc.
	 */
	private void addNotifyRemove( Object oRemove, int iSizeDesc ) {
		if( oRemove == null ) {
			return;
		}

		if( mblAdjustQueueSize ) {
			RemoveNode node = new RemoveNode( oRemove );
			// hand the removed branch over to the adjust thread
			mvtAdjustQueueSize.addElement( node );

			// notifyAll requires holding the list's monitor, which is the same lock the adjust
			// thread waits on.
			synchronized( mvtAdjustQueueSize ) {
				mblNotifyRemove = true;
				mvtAdjustQueueSize.notifyAll();
			}
		} else {
			descQueueSize( iSizeDesc );
		}
	}

	/**
	 * Same hand-over as the two-argument overload. In plain mode the counter drops at once and a
	 * trigger thread delivers the messages with triggerEx.
	 */
	private void addNotifyRemove( Object oRemove, Exception triggerEx, int iSizeDesc ) {
		if( oRemove == null ) {
			return;
		}

		if( mblAdjustQueueSize ) {
			RemoveNode node = new RemoveNode( oRemove, triggerEx );
			// hand the removed branch over to the adjust thread
			mvtAdjustQueueSize.addElement( node );

			synchronized( mvtAdjustQueueSize ) {
				mblNotifyRemove = true;
				mvtAdjustQueueSize.notifyAll();
			}
		} else {
			descQueueSize( iSizeDesc );
			trigger( oRemove, triggerEx, iSizeDesc);
		}
	}

	/**
	 * The isAlive guard keeps a second call from starting the running thread again, which would
	 * throw. Turning the flag off leaves the thread running and idle.
	 */
	public void setAdjustQueueSize( boolean blAdjustQueueSize )
	{
		mblAdjustQueueSize = blAdjustQueueSize;

		if( mblAdjustQueueSize && ! threadAdjustQueueSize.isAlive() ) {
			threadAdjustQueueSize.start();
		}
	}

	/**
	 * Waits until the list is non-empty, then repeats passes until it is empty. Each pass works on
	 * a snapshot, drains every node and lowers the counter by the amount drained. A node is
	 * dropped once older than timeWaitAttachDetach and drained one last time in that pass. Example
	 * at 500 ms: a node handed over at t=0 is drained about every 100 ms until a pass after t=500.
	 */
	private Thread threadAdjustQueueSize = new Thread() {
		public void run() {
			while( true ) {
				try {
					synchronized( mvtAdjustQueueSize ) {
						// A node handed over before this point is not waited for
						if( mvtAdjustQueueSize.isEmpty() ) {
							mvtAdjustQueueSize.wait();
						}
					}

					Vector<RemoveNode> vtClone = new Vector<RemoveNode>();

					logger.debug( "Thread adjust have been notify" );
					while( mvtAdjustQueueSize.size() > 0 )
					{
						// The snapshot lets the pass iterate while addNotifyRemove appends and
						// nodes are removed from the live list.
						vtClone = (Vector) mvtAdjustQueueSize.clone();

						for( int i = 0; i < vtClone.size(); i++ ) {
							int realSize = 0;

							RemoveNode node = vtClone.elementAt( i );

							// After this removal the node is still drained below, which catches
							// messages attached just before it left the list.
							if( System.currentTimeMillis() - node.getFirstTime() > timeWaitAttachDetach )
							{
								mvtAdjustQueueSize.remove( node );
							}

							realSize = removeAction( node );

							if( realSize != 0 )
							{
								logger.debug( "Decrease queue size because of remove branch:" + realSize );
								descQueueSize( realSize );
							}
						} // end for

						// Without a new hand-over the thread waits up to 100 ms before the next
						// pass. A hand-over clears the flag here and skips the wait once.
						if( ! mblNotifyRemove ) {

							synchronized( mvtAdjustQueueSize ) {
								mvtAdjustQueueSize.wait( 100 );
							}
						} else {
							mblNotifyRemove = false;
						}
					}
				} catch( Exception e ) {

				}
			}
		}

		// A node with an exception has its messages delivered to onRemoveMessage. Otherwise they
		// are only polled and counted.
		private int removeAction( RemoveNode node ) {
			if( node.getTriggerException() != null ) {
				return sendMessage( node.getObject(), node.getTriggerException() );
			} else {
				return removeActionSimple( node.getObject() );
			}
		}

		// Polls every leaf below parent empty and returns the number of messages polled. Objects
		// of any other type count as 0.
		private int removeActionSimple( Object parent ) {
			int size = 0;

			if( parent instanceof ConcurrentLinkedQueue ) {
				ConcurrentLinkedQueue clq = (ConcurrentLinkedQueue) parent;

				while( ! clq.isEmpty() ) {
					clq.poll();
					size++;
				}
			} else if( parent instanceof ConcurrentHashMap ) {
				ConcurrentHashMap hash = (ConcurrentHashMap) parent;
				Set set = hash.keySet();
				Iterator itr = set.iterator();

				while( itr.hasNext() ) {
					String strKey = (String) itr.next();
					Object queue = hash.get( strKey );
					if( queue != null ) {
						size += removeActionSimple( queue );
					}
				}
				return size;
			}

			return size;
		}

		// A leaf is drained with delivery, a map is recursed into, and a lone message is delivered
		// once. The result is the number delivered.
		private int sendMessage( Object parent, Exception exReason ) {
			int totalSize = 0;

			if( parent instanceof ConcurrentLinkedQueue ) {
				ConcurrentLinkedQueue clq = (ConcurrentLinkedQueue) parent;

				while( clq.size() > 0 ) {
					Attributable a = (Attributable) clq.poll();
					// A failing handler does not stop the drain, so every polled node is counted
					try { onRemoveMessage( a, exReason ); } catch( RuntimeException e ) { logger.error( "onRemoveMessage failed", e ); }
					totalSize++;
				}
				return totalSize;
			} else if( parent instanceof ConcurrentHashMap ) {
				ConcurrentHashMap hash = (ConcurrentHashMap) parent;
				Set set = hash.keySet();
				Iterator itr = set.iterator();

				while( itr.hasNext() ) {
					String strKey = (String) itr.next();
					Object queue = hash.get( strKey );
					if( queue != null ) {
						totalSize += sendMessage( queue, exReason );
					}
				}

				return totalSize;
			} else if( parent instanceof Attributable ) {
				try { onRemoveMessage( (Attributable) parent, exReason ); } catch( RuntimeException e ) { logger.error( "onRemoveMessage failed", e ); }
				totalSize++;

				return totalSize;
			}

			return totalSize;
		}
	};

	/**
	 * Sweeps the tree for expired messages every miTimeOut ms. It is started only when the timeout
	 * is positive; a timeout made 0 or less later makes it sleep a second between passes.
	 */
	Thread threadTimeout = new Thread() {
		// Catching every exception keeps one failed pass from ending the sweep.
		public void run() {
			while( true ) {
				try {
					// miTimeOut is read anew on every loop.
					Thread.sleep( miTimeOut > 0 ? miTimeOut : 1000 );
					checkTimeout();
				} catch( Exception e ) {

				}
			}
		}
	};

	private void checkTimeout() {
		checkTimeout( this );
	}

	/**
	 * Classifies the root's children by type. The root itself is never removed as an empty branch.
	 */
	private void checkTimeout( ConcurrentHashMapTime parent ) {
		Set set = parent.keySet();
		Iterator itr = set.iterator();

		while( itr.hasNext() ) {
			String strKey = (String) itr.next();
			Object child = parent.get( strKey );
			if( child != null ) {
				// Any child that is not a ConcurrentLinkedQueueTime is cast to
				// ConcurrentHashMapTime.
				if( child instanceof ConcurrentLinkedQueueTime ) {
					checkTimeout( parent, strKey, (ConcurrentLinkedQueueTime)child );
				} else {
					checkTimeout( parent, strKey, (ConcurrentHashMapTime)child );
				}
			}
		}
	}

	/**
	 * Children are checked first, so branches unlinked below in this pass can leave this map empty
	 * in the same pass. The first pass that finds it empty stamps the time, and a later pass
	 * unlinks it once more than miBranchTimeOut ms have passed.
	 */
	private void checkTimeout( ConcurrentHashMapTime parent, String strChildKey, ConcurrentHashMapTime chmChild ) {
		Set set = chmChild.keySet();
		Iterator itr = set.iterator();

		while( itr.hasNext() ) {
			String strKey = (String) itr.next();
			Object child = chmChild.get( strKey );
			if( child != null ) {
				if( child instanceof ConcurrentLinkedQueueTime ) {
					checkTimeout( chmChild, strKey, (ConcurrentLinkedQueueTime)child );
				} else {
					checkTimeout( chmChild, strKey, (ConcurrentHashMapTime)child );
				}
			}
		}

        if (mblCheckBranchTimeout && chmChild.isEmpty()) {
            if (chmChild.getTimeEmpty() == -1) {
                chmChild.setTimeEmpty(System.currentTimeMillis());
            } else if ((System.currentTimeMillis() - chmChild.getTimeEmpty()) > miBranchTimeOut && chmChild.isEmpty()) {

                int iremove = 0;
                // The map was found empty, so iremove is normally 0, and the counter is not
                // lowered by any real messages here.
                ConcurrentHashMap chm = (ConcurrentHashMap) parent.remove(strChildKey);
                if (chm != null) {
                    iremove = chm.size();
                }
                logger.warn("Branch timeout:" + strChildKey);
                // In plain mode, anything attached to the branch after it was unlinked is still
                // delivered and counted out by trigger.
                addNotifyRemove(chm, new Exception("Remove branch empty because timeout"), iremove);
            }
        }

	}

	/**
	 * Removes expired heads oldest first and stops at the first head that has not expired. Example
	 * with a timeout of 60000, head dates 0, 30000 and 90000, and now at 100000: the first two
	 * expire, and the third (150000) stops the loop.
	 */
	private void checkTimeout( ConcurrentHashMap parent, String strKey, ConcurrentLinkedQueueTime queue ) {
		while( miTimeOut > 0 && !queue.isEmpty() )
		{
			Attributable msg = (Attributable) queue.peek();

			Date dt = (Date) msg.getAttribute( MESSAGE_DATE );

			if( ( dt.getTime() + miTimeOut ) < ( new Date() ).getTime() )
			{
				// remove(msg) is used instead of poll. If a detach took the message first, remove
				// returns false and the counter is not lowered twice.
				boolean msgExist = queue.remove( msg );
				if( msgExist ) {
					logger.warn( "Message timeout:" + msg.getAttributes().toString() );
					descQueueSize();
					// The hook's return value is ignored here.
					onMessageTimedOut( msg );
				}
			} else {
				break;
			}
		}

        // A leaf emptied for longer than miBranchTimeOut is unlinked the same way as an empty map.
        if (mblCheckBranchTimeout && queue.isEmpty()) {
            if (queue.getTimeEmpty() == -1) {
                queue.setTimeEmpty(System.currentTimeMillis());
            } else if ((System.currentTimeMillis() - queue.getTimeEmpty()) > miBranchTimeOut && queue.isEmpty()) {

                int iremove = 0;
                ConcurrentLinkedQueue clq = (ConcurrentLinkedQueue) parent.remove(strKey);
                if (clq != null) {
                    iremove = clq.size();
                }
                logger.warn("Branch timeout:" + strKey);
                addNotifyRemove(clq, new Exception("Remove branch empty because timeout"), iremove);
            }

        }

	}
	
	/**
	 * Starts the sweep only if miTimeOut is positive at this moment, so the timeout must be set
	 * first. Passing false does not stop a sweep that is already running.
	 */
	public void setAutoCheckTimeout( boolean autoCheck) {
		autoCheckTimeout = autoCheck;
		
		if( autoCheckTimeout && ! threadTimeout.isAlive() ) {
			if( miTimeOut > 0 ) {
				threadTimeout.start();
			}
		}
	}
	
	
	/**
	 * Exercises a ConcurrentHashMap whose key set is iterated while keys are added and removed,
	 * first on one thread and then with one adding thread and two removing threads.
	 */
	public static void main_test( String[] args )
	{
		try {
			final ConcurrentHashMap hash = new ConcurrentHashMap();

			for( int i = 0; i < 100; i++ ) {
				hash.put( String.valueOf( i ), String.valueOf( i + 1000 ) );
			}

			Set set = hash.keySet();
			Iterator itr = set.iterator();
			int i = 0;
			// Each step adds a new key and removes the current one. Whether the weakly consistent
			// iterator visits the new keys varies, so the printed count varies.
			while( itr.hasNext() ) {
				String strKey = (String) itr.next();
				hash.put( String.valueOf( i + 1000000 ), String.valueOf( i + 10000000 ) );

				String msg = (String) hash.remove( strKey );

				if( msg != null ) {
					System.out.println( strKey + "::" + msg.toString() );
					i++;
				}
			}
			System.out.println( i );

			System.out.println( hash.toString() );
			set = hash.keySet();
			itr = set.iterator();

			while( itr.hasNext() ) {
				String strKey = (String) itr.next();

				String msg = (String) hash.remove( strKey );

				if( msg != null ) {
					System.out.println( strKey + "::" + msg.toString() );
					i++;
				}
			}

			
			Thread t1 = new Thread() {
				public void run() {
					long i = 0;
					while( true ) {
						hash.put( String.valueOf( i ), String.valueOf( i + 1000 ) );
						i++;
					}
				}
			};

			Thread t2 = new Thread() {
				public void run() {
					Set set = hash.keySet();
					Iterator itr = set.iterator();
					int i = 0;
					while( itr.hasNext() ) {
						String strKey = (String) itr.next();

						String msg = (String) hash.remove( strKey );

						if( msg != null ) {
							System.out.println( "t2 duyet va remove:" + strKey + "::" + msg.toString() );
							i++;
						} else {
							continue;
						}

						// t2 stops after its 1000th successful removal, and t3 removes until its
						// iterator is exhausted.
						if( i % 1000 == 0 ) {
							System.out.println( "fadfsafadlkfjalfjdfljadf" + String.valueOf( i ) );
							break;
						}
					}

				}
			};

			Thread t3 = new Thread() {
				public void run() {
					Set set = hash.keySet();
					Iterator itr = set.iterator();
					int i = 0;
					while( itr.hasNext() ) {
						String strKey = (String) itr.next();

						String msg = (String) hash.remove( strKey );

						if( msg != null ) {
							System.out.println( "t3 duyet va remove:" + strKey + "::" + msg.toString() );
							i++;
						}
					}
				}
			};

			t1.start();
			t2.start();
			t3.start();

			if( ! t2.isAlive() ) {
				t1.destroy();
			}

		} catch( Exception ex ) {
			ex.printStackTrace();
		}
	}

	/**
	 * One thread adds 100 elements to a Vector at 100 ms intervals while holding the Vector's
	 * monitor, then keeps that monitor in an endless sleep loop. Vector's own methods lock that
	 * same monitor, so t2's removeElementAt and the final size call wait on t1.
	 */
	public static void main_test2( String[] args ) {
		try {
			final Vector vtTest = new Vector();
			vtTest.addElement( "abc" );

			Thread t1 = new Thread() {
				public void run() {
					try {
						synchronized( vtTest ) {
							for( int i = 0; i < 100; i++ ) {
								System.out.println( "add " + i );
								vtTest.addElement( i );
								try {
									Thread.sleep( 100 );
								} catch( InterruptedException e1 ) {
								}
							}

							while( true ) {
								try {
									Thread.sleep( 100 );
								} catch( InterruptedException e1 ) {
								}
							}
						}
					} catch( Exception ex1 ) {
						ex1.printStackTrace();
					}
				}
			};

			Thread t2 = new Thread() {
				public void run() {
					try {

						while( true ) {
							for( int i = 0; i < vtTest.size(); i++ ) {
								System.out.println( "remove " + i );
								vtTest.removeElementAt( i );
								try {
									Thread.sleep( 100 );
								} catch( InterruptedException e1 ) {
								}
							}

							try {
								Thread.sleep( 100 );
							} catch( InterruptedException e1 ) {
							}
						}
					} catch( Exception ex1 ) {
						ex1.printStackTrace();
					}
				}
			};

			t1.start();
			try {
				Thread.sleep( 1000 );
			} catch( InterruptedException e ) {
			}
			t2.start();

			System.out.println( "size" + vtTest.size() );
		} catch( Exception e ) {

		}
	}

	
	

	/**
	 * Builds a two-level queue indexed by dspid then chnid and attaches two messages under dspid
	 * 1, one with chnid 1 and one with chnid 2. A second thread then detaches by chnid alone and
	 * removes by a full filter, printing the size after each step, and t1 attaches another message
	 * later.
	 */
	public static void main( String[] strs )
	{
		try {
			
			final Queue queue = new Queue( new String[]{ "dspid", "chnid" } );
			queue.setTimeOut(100000);
			queue.setAutoCheckTimeout(true);
			
			Message message = new Message();
			message.setAttribute( "dspid", "1" );
			message.setAttribute( "chnid", "1" );
			
			queue.attach(message);
			
			Message message2 = new Message();
			message2.setAttribute( "dspid", "1" );
			message2.setAttribute( "chnid", "2" );
			
			queue.attach(message2);
			
			Thread t1 = new Thread() {
				public void run()
				{
					try {
						Thread.sleep(50000);
					
					Message message2 = new Message();
					message2.setAttribute( "dspid", "1" );
					message2.setAttribute( "chnid", "2" );
					
					queue.attach(message2);
					} catch (Exception ex1) {
						ex1.printStackTrace();
					}
				}
			};
			
			new Thread(){
				public void run(){
					try
					{
						
						Map map = new HashMap();
						
						// The filter gives only chnid, so the dspid level is left open.
						map.put("chnid", "2");
						queue.detach(map);
						
						System.out.println("Fss Queue size=" + queue.getQueueSize());

						// The same map is reused, so put replaces the chnid value and the filter
						// still leaves dspid open.
						map.put("chnid", "1");
						queue.detach(map);

						System.out.println("Fss Queue size=" + queue.getQueueSize());
						
						
						map.put("dspid", "1");
						map.put("chnid", "1");
						queue.remove(map, null);
						System.out.println("Fss Queue size=" + queue.getQueueSize());
					} catch( Exception ex1) {
						ex1.printStackTrace();
					}
				}
			}.start();
		
			// t1 starts after main sleeps 2500 ms and then sleeps 50000 ms itself, so its attach
			// comes about 52.5 s after start.
			Thread.sleep(2500);
			t1.start();
		} catch( Exception ex )
		{
			ex.printStackTrace();
		}
	}

	
}
