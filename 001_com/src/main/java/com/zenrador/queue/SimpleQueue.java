package com.zenrador.queue;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Simple non-blocking Queue Implementation
 */
public class SimpleQueue<E> {
	/**
	 * Max queue size 
	 */
	private int MAX_QUEUE_SIZE = 100000;
	
	/**
	 * Atomic variable to get queue size
	 */
	private AtomicInteger aiQueueSize  = new AtomicInteger(0);
	
	/**
	 * Internal implement used is ConcurrentLinkedQueue which is thread safe.
	 */
	private ConcurrentLinkedQueue<E> queue = new ConcurrentLinkedQueue<E>();
	
	/**
	 * Constructor
	 */
	public SimpleQueue(){}
	
	/**
	 * Set the maximum queue size
	 * @param iMaxSize
	 */
	public void setMaxQueueSize(int iMaxSize){
		// A negative value means no limit, as the checks test for MAX_QUEUE_SIZE >= 0.
		MAX_QUEUE_SIZE = iMaxSize;
	}
	
	/**
	 * Get maximum queue size
	 */
	public int getMaxQueueSize(){
		return MAX_QUEUE_SIZE;
	}
	
	/**
	 * Check has free space or not
	 * @return	True : has free space , False : no space
	 */
	public boolean hasFreeSpace(){
		if(MAX_QUEUE_SIZE >= 0){
			if(getQueueSize()>= MAX_QUEUE_SIZE){
				return false;
			}else{
				return true;
			}
		}
		
		return true;	
	}
	
	/**
	 * Append an element to tail of list
	 * @param element
	 * @return Size of queue after attach
	 */
	public int attach(E element) throws QueueSizeException,Exception{
		if(MAX_QUEUE_SIZE >= 0){
			// Size check and add are not atomic, so concurrent attaches can go over the limit.
			if(getQueueSize()>= MAX_QUEUE_SIZE){
				throw new QueueSizeException("FSS-10023","Maximum queue element "+MAX_QUEUE_SIZE+" exceeded");
			}
		}
		queue.add(element);
		// The returned size counts adds from other threads as well, so it is not an index of this
		// element.
		return aiQueueSize.incrementAndGet();
	}
	
	
	/**
	 * Get and remove top element (no wait)
	 * @return	Top element or <code>null</code> if there is no element in queue
	 * @throws	Exception
	 */
	public E detach() throws QueueSizeException,Exception{
		// Never blocks; an empty queue gives null and the counter stays the same.
		E objReturn = queue.poll();
		if(objReturn!=null){
			aiQueueSize.decrementAndGet();
		}
		
		return objReturn;
	}
	
	
	/**
	 * Get queue size
	 */
	public int getQueueSize(){
		return aiQueueSize.get();
	}
	
}
