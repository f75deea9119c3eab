package com.vellanix.telnetj;

import java.io.IOException;

/**
 * A command run from a command line interface.
 */
public interface Command
{
	/**
	 * The command is given the interface it runs from and its command line.
	 */
	public void activate(CommandLineInterface cli, String commandline) throws IOException;

	public void kill() throws IOException;
}
