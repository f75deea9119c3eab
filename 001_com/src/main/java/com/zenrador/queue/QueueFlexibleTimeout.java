/*
 * A Queue built from index names that turns on flexible timeout when constructed.
 */
package com.zenrador.queue;

public class QueueFlexibleTimeout extends Queue{
	
	public QueueFlexibleTimeout(String []strIndex){
		super(strIndex);	
		
		//Support Flexible timeout
		setFlexibleTimeout(true);
	}


}
