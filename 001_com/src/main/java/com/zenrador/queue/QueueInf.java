/*
 * Contract of a queue whose elements carry attributes: attach adds elements, and the detach, get,
 * remove and size methods work either on the whole queue or on the elements whose attributes match
 * a given map.
 */
package com.zenrador.queue;

import com.vellanix.queue.Attributable;

import java.util.Map;

/**
 * The operations of an indexed queue (Queue, NewQueue, SafeQueue).
 */
public interface QueueInf<E extends Attributable>
{
	public int getTimeOut();

	public void setTimeOut(int iTimeOut);

	public void setFlexibleTimeout(boolean flexibleTimeout);

	public boolean getFlexibleTimeout();

	public void setAutoCheckTimeout(boolean autoCheck);

	/**
	 * According to QueueSizeException, an attach can throw it when the queue is at its maximum
	 * size.
	 */
	public void attach(E msg) throws Exception;

	public E detach(Map mapAttribute);

	public E detach();

	public Attributable get();

	public Attributable get(Map mapAttribute);

	public int getQueueSize(Map mapAttribute);

	public int remove(Map mapAttribute);

	public int removeTriggerException(Map mapAttribute, Exception exReason);

	public boolean matchAttributes(Map mapSrc, Map mapDest);

	public boolean matchAttributes(Map mapSrc, Map mapDest, boolean bCheckAll);

	public int getQueueSize();

	public int getRealQueueSize();

	public int getMaxQueueSize();

	public void setMaxQueueSize(int iMaxQueueSize);

	public void clear();
}
