package com.zenrador.queue.message;

import java.util.Hashtable;
import java.util.Map;

/**
 * Attribute bag backed by a Hashtable. Each call is synchronized on its own, and a null key or
 * value throws NullPointerException.
 */
public class Message implements com.vellanix.queue.Attributable {

	Hashtable hash;

	public Message() {
		hash = new Hashtable();
	}

	/**
	 * Gets the value of a specific attributes that has been associated to this
	 * Message. If the attribute is not defined then null is returned.
	 * 
	 * @param strKey
	 *            the name of the attribute to get from this Attributable.
	 * @return Object the value of the corresponding attribute or null.
	 * @see #setAttributes
	 */
	public Object getAttribute(java.lang.String strKey) {
		return hash.get(strKey);
	}

	/**
	 * Stores more attributes to this message.
	 * 
	 * @param strKey
	 *            the name of the new attribute.
	 * @param objValue
	 *            the value of the new attribute.
	 * @see #getAttribute
	 */
	public void setAttribute(java.lang.String strKey, java.lang.Object objValue) {
		hash.put(strKey, objValue);
	}

	/**
	 * Gets the list of all the attributes that have been stored in this
	 * Message.
	 * 
	 * @return Map the attributes of this message.
	 * @see #setAttributes
	 */
	public Map getAttributes() {
		// Returns the live table rather than a copy, so changes made through it change this
		// message.
		return hash;
	}

	/**
	 * Stores more attributes from a map into this object
	 * 
	 * @param map
	 *            the map containing more key-value pairs to be stored.
	 * @see #getAttributes
	 */
	public void setAttributes(Map map) {
		// Throws NullPointerException for a null map or for any null key or value in it.
		hash.putAll(map);
	}

	/**
	 * Leaves an existing value in place and returns it. Otherwise it stores objValue and returns
	 * null.
	 */
	public Object putIfAbsent(String strKey, Object objValue) {
		Object old = hash.get(strKey);
		if (old == null) {
			hash.put(strKey, objValue);
		}
		return old;
	}
}
