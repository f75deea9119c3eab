package com.vellanix.telnetj;

/**
 * The command line a Command is activated from.
 */
public interface CommandLineInterface
{
}
