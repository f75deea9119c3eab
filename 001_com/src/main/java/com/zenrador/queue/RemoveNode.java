package com.zenrador.queue;

/**
 * Remove Node
 */
public class RemoveNode {
	
	private Object mObjectRemove = null;
	private long firstTime = 0;
	private Exception triggerException = null;
	private long removeNodeID;
	/**
	 * Constructor	
	 */
	public RemoveNode (){
		// firstTime is the moment the node was created, which gives the starting point for how
		// long it has waited.
		firstTime = System.currentTimeMillis();
		// Each node takes the next ID from RemoveNodeSequence, whichever constructor builds it.
		removeNodeID = RemoveNodeSequence.nextVal();
	}
	
	/**
	 * Constructor
	 * @param	obj		Use for remove object
	 */
	public RemoveNode(Object obj){
		removeNodeID = RemoveNodeSequence.nextVal();		
		mObjectRemove = obj;
		firstTime = System.currentTimeMillis();
	}
	
	/**
	 * Constructor
	 * @param	obj		Use for remove object
	 */
	public RemoveNode(Object obj, Exception triggerEx){
		removeNodeID = RemoveNodeSequence.nextVal();		
		mObjectRemove = obj;
		firstTime = System.currentTimeMillis();
		triggerException = triggerEx;
	}
	
	/** 
	 * @return		First time in periodic remove server
	 */
	public long getFirstTime(){
		return firstTime;
	}
	
	/**
	 * @return	Remove Object
	 */
	public Object getObject(){
		return mObjectRemove;	
	}
	
	/**
	 * Return Exception trigger
	 */
	public Exception getTriggerException(){
		return triggerException;
	}
	
	public long getNodeID(){
		return removeNodeID;
	}
}
