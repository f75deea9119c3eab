package com.zenrador.ha.store;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Simple Concurrent List
 */
public class ConcurrentList<E> {
	
	//Internal List implementation
	private List<E> mainList	= new CopyOnWriteArrayList<E>();
	/**
	 * Kept beside the list so the size can be read without touching the list; it only moves
	 * through add and remove on this class.
	 */
	private AtomicInteger atomicSize = new AtomicInteger(0);
	
	public ConcurrentList() {
		
	}

	public List<E> getMainList() {
		return mainList;
	}

	/**
	 * Add new element to list
	 * @param e : Element to add
	 * @return Size of current list
	 */
	public int add(final E e) {
		if (e == null) {
			// Null is dropped without any error and the size stays the same.
			return atomicSize.get();
		}
		
		mainList.add(e);
		return atomicSize.incrementAndGet();
	}

	public E get(final int index) {
		
		return mainList.get(index);
	}
	
	public E remove(final int index) {
		// An out of range index throws before the counter is changed.
		E e = mainList.remove(index);
		if(e != null){
			atomicSize.decrementAndGet();
		}
		
		return e;
	}

	/**
	 * Get size of list
	 * @return Size of current list
	 */
	public int getSize() {
		return atomicSize.get();
	}
}
