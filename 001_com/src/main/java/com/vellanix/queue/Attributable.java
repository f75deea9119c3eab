package com.vellanix.queue;

import java.util.Map;

/**
 * An object that carries named attributes, as the indexed queues store and select it.
 */
public interface Attributable
{
	public Object getAttribute(String strKey);

	public void setAttribute(String strKey, Object objValue);

	public Map getAttributes();

	public void setAttributes(Map map);
}
