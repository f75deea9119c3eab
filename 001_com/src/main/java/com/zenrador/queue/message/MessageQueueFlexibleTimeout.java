/*
 * Stores a per-message timeout under the attribute "TimeoutPrivate" and reads it back, using the
 * caller's default when the attribute is missing or unreadable.
 */
package com.zenrador.queue.message;

public abstract class MessageQueueFlexibleTimeout extends MessageQueue {


	public void setTimeoutPrivate(int timeout) {
		this.setAttribute("TimeoutPrivate", timeout);
	}

	public int getTimeoutPrivate(int timeout) {
		Object t = this.getAttribute("TimeoutPrivate");
		
		// An Integer or a Long is narrowed with intValue. A String such as "30" is parsed to 30.
		// "abc", null or any other type returns the given default.
		if ((t instanceof Integer) || (t instanceof Long)) {
			return ((Number) t).intValue();
			
		} else if (t instanceof String) {
			
			try {
				return Integer.parseInt((String) t);
			} catch (NumberFormatException ex) {
				return timeout;
			}
		}
		return timeout;
	}

}
