package com.zalnoren.util.pcommands;

/**
 * Help of one command: its names, usage text and the descriptions of its arguments and options.
 */
public class CommandInfo {

	private final String[] names;

	private final String usage;

	private final String[] args;

	/**
	 * Creates the help of a command.
	 *
	 * @param names the names of the command, the main one first
	 * @param usage the usage text
	 * @param args names and descriptions of the arguments and options, in pairs
	 */
	public CommandInfo(String[] names, String usage, String[] args) {
		this.names = names;
		this.usage = usage;
		this.args = args;
	}

	/** @return the names of the command */
	public String[] getNames() {
		return names;
	}

	/** @return the usage text */
	public String getUsage() {
		return usage;
	}

	/** @return names and descriptions of the arguments and options, in pairs */
	public String[] getArguments() {
		return args;
	}
}
