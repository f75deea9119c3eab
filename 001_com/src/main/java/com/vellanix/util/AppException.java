package com.vellanix.util;

/**
 * Application error identified by a code (such as "FSS-10023"), with a context text and the
 * parameters its message is built from.
 */
public class AppException extends Exception
{
	private String mstrReason;
	private String mstrContext;
	private String mstrParameter;

	public AppException(String strReason, String strContext)
	{
		this(strReason, strContext, "");
	}

	public AppException(String strReason, String strContext, String strParameter)
	{
		// The base message is the code alone; getMessage adds the context and the parameter.
		super(strReason);
		mstrReason = StringUtil.nvl(strReason, "");
		mstrContext = StringUtil.nvl(strContext, "");
		mstrParameter = StringUtil.nvl(strParameter, "");
	}

	public String getReason()
	{
		return mstrReason;
	}

	public String getParameter()
	{
		return mstrParameter;
	}

	/**
	 * For example "FSS-10025: DBTableAuthenticator.authenticate (user1)"; an empty part is left
	 * out along with its separator.
	 */
	public String getMessage()
	{
		StringBuilder str = new StringBuilder(mstrReason);
		if (mstrContext.length() > 0)
			str.append(": ").append(mstrContext);
		if (mstrParameter.length() > 0)
			str.append(" (").append(mstrParameter).append(")");
		return str.toString();
	}
}
