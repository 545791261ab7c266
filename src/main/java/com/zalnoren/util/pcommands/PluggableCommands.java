package com.zalnoren.util.pcommands;

import java.io.PrintStream;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * Command group.
 */
@ConsumerType
public interface PluggableCommands {

    /**
     * <p>
     * Get the unique group name. Note that the application must not contain two or
     * more groups with the same name. Also it is a good practice to always use namespace,
     * as the project name.
     * </p>
     * <p>
     * e.g. myapp:configuration
     * </p>
     *
     * @return the unique command group name.
     */
    String getGroupName();

    /**
     * Return string message describing the command group.
     *
     * @return the string message describing the command group or null.
     */
    String getGroupHelpMessage();

    /**
     * Execute the command with the specified arguments.
     *
     * @param command The command to be executed.
     * @param args the command arguments.
     * @param output the stream the output is sent to.
     */
    void executeCommand(String command, String[] args, PrintStream output);

    /**
     * Get the registered commands help information.
     *
     * @return the array of CommandInfo entries.
     */
    CommandInfo[] getCommandsInfo();

}
