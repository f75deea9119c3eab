package com.vellanix.queue;

import java.util.Vector;

/**
 * A node of an index tree: its key and its child nodes (the elements at the last level).
 */
public class Index
{
	public Object mobjKey;
	/**
	 * Created empty with each node, so a node never has a null child list.
	 */
	public Vector mvtChild = new Vector();
}
