package com.zenrador.queue;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Simple Queue Implementation a Blocked detach thread when all of list element has been detach
 */
public class SimpleNotifyQueue<E> {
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
	 * Notify Object
	 */
	private Object lockObject = new Object();
	
	/**
	 * Time wait in millis, 0 means wait until notified when queue has no element
	 */
	private int mintTimeWaitMilis = 0;
	
	/**
	 * Number of Detach is waiting
	 */
	
	private AtomicInteger aintWaitingDetach = new AtomicInteger(0);
	
	/**
	 * True : Detach Object will be wait
	 */
	private boolean mblWaitDetach  = true;
	

	
	
	/**
	 * Constructor
	 */
	public SimpleNotifyQueue(){}
	
	/**
	 * Detach will wait or not wait
	 */
	public boolean getWaitDetach(){
		return mblWaitDetach;
	}
	
	public void setWaitDetach(boolean blWaitDetach){
		mblWaitDetach = blWaitDetach;
	}
	
	public int getTimeWaitMilis(){
		return mintTimeWaitMilis;
	}
	
	public void setTimeWaitMilis(int iTimeWaitMilis){
		// A negative wait becomes 0, and for detach 0 means wait until notified.
		mintTimeWaitMilis = (iTimeWaitMilis >= 0 ? iTimeWaitMilis : 0);
	}	
	
	/**
	 * Set the maximum queue size
	 * @param iMaxSize
	 */
	public void setMaxQueueSize(int iMaxSize){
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
		// A negative maximum disables the limit.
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
	 */
	public void attach(E element) throws QueueSizeException,Exception{
		if(MAX_QUEUE_SIZE >= 0){
			// The check and the add are separate steps, so concurrent attaches can push the size
			// past the maximum.
			if(getQueueSize()>= MAX_QUEUE_SIZE){
				throw new QueueSizeException("FSS-10023","Maximum queue element "+MAX_QUEUE_SIZE+" exceeded");
			}
		}
		queue.add(element);
		// The counter rises only after the add, so for a short time getQueueSize can be one lower
		// than the real contents.
		aiQueueSize.incrementAndGet();
		// Notify only when a waiting detach is registered; waiters add themselves before their
		// second poll under the lock, so an element added in between is picked up either by that
		// poll or by this notify.
		if(mblWaitDetach && aintWaitingDetach.get() >0){
			synchronized (lockObject) {
				// notify wakes a single waiter for each added element.
				lockObject.notify();
			}
		}
	}
	
	
	/**
	 * Get and remove top element (no wait)
	 * @return	Top element or <code>null</code> if there is no element in queue
	 * @throws	Exception
	 */
	public E detachNoWait() throws QueueSizeException,Exception{
		// Never blocks, whatever mblWaitDetach is set to.
		E objReturn = queue.poll();
		if(objReturn!=null){
			aiQueueSize.decrementAndGet();
		}
		
		return objReturn;
	}
	
	
	/**
	 * Get and remove top element (with time wait, wait until has an element if no element in queue.
	 * Return <code>null</code> : No element and time out) with default time wait is <code>mintTimeWaitMilis</code>
	 * @return	Top element or <code>null</code> if there is no element in queue
	 * @throws	Exception
	 */
	public E detach() throws QueueSizeException,Exception{
		return detach(mintTimeWaitMilis);
	}
	/**
	 * Get and remove top element (with time wait, wait until has an element if no element in queue
	 * Return <code>null</code> : No element and time out)
	 * @param timewait	Millisecond
	 * @return	Top element or <code>null</code> if there is no element in queue
	 * @throws	Exception
	 */
	public E detach(int timewait) throws QueueSizeException,Exception{
	
		E objReturn =  queue.poll();
		//If queue has element 
		if(objReturn!=null){
			aiQueueSize.decrementAndGet();
			return objReturn;
		}
		//If queue has no element, get remove or not with time wait
				
		if(mblWaitDetach){
		
			// Counted before taking the lock so that attach sees the waiter and sends a notify.
			aintWaitingDetach.incrementAndGet();
			synchronized (lockObject) {
				// Checked again under the lock so an element added since the first poll is not
				// missed while waiting.
				objReturn = queue.poll();
				if(objReturn!=null){
					//Real detach here					
					aiQueueSize.decrementAndGet();
					aintWaitingDetach.decrementAndGet();
					return objReturn;
				}
				// Also returns on timeout, on a spurious wakeup or from releaseAllWaiting, so the
				// poll below may find nothing and return null.
				lockObject.wait(timewait);
			}
			aintWaitingDetach.decrementAndGet();
			//Real detach here
			objReturn = queue.poll();
			if(objReturn!=null){
				aiQueueSize.decrementAndGet();
			}
			return objReturn;
		}
		
		// Only reached when waiting is turned off, and then it is always null.
		return objReturn;
	}
	
	/**
	 * Get queue size
	 */
	public int getQueueSize(){
		return aiQueueSize.get();
	}
	
	/**
	 * Get number of detach is waiting
	 */
	public int getNumberOfWaitingDetach(){
		return aintWaitingDetach.get();
	}
	
	/**
	 * Release all waiting. If use concurrent Thread push object to queue at the same time, we can call method to
	 * release all waiting when Thread Pooling stop.
	 */
	public void releaseAllWaiting(){
		synchronized (lockObject) {
			// Wakes every waiter; each then polls once and returns null if the queue is empty.
			lockObject.notifyAll();
		};
	}
}
