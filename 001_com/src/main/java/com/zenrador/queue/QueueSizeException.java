package com.zenrador.queue;

import com.vellanix.util.AppException;

/**
 * Raised when an attach finds the queue at its maximum size (code FSS-10023).
 */
public class QueueSizeException extends AppException
{
	public QueueSizeException(String strReason, String strContext)
	{
		// The reason and context are passed to AppException unchanged.
		super(strReason, strContext);
	}
}
