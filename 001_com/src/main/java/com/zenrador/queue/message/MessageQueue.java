/*
 * Abstract message base that keeps its attributes in a synchronized Hashtable. getContent renders
 * that table with toString, and getAttributes returns the table itself, not a copy.
 */
package com.zenrador.queue.message;

import java.util.Hashtable;
import java.util.Map;

public abstract class MessageQueue implements com.vellanix.queue.Message {

	private Hashtable hash;

	public MessageQueue() {
		hash = new Hashtable();
	}

	public String getContent() throws Exception {
		return this.hash.toString();
	}

	public Object getAttribute(java.lang.String key) {
		return this.hash.get(key);
	}

	public void setAttribute(java.lang.String key, java.lang.Object obj) {
		// A null key or null value makes Hashtable throw NullPointerException.
		this.hash.put(key, obj);
	}

	public Map getAttributes() {
		return this.hash;
	}

	public void setAttributes(Map map) {
		this.hash.putAll(map);
	}
}
