/*
 * A command whose activate and kill methods both do nothing at all.
 */
package com.vellanix.telnetj;

import java.io.IOException;

public class NullCommand implements Command
{
	public void activate(CommandLineInterface cli, String commandline) throws IOException
	{
	}

	public void kill() throws IOException
	{
	}
}
