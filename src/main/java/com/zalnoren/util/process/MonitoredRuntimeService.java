package com.zalnoren.util.process;

import java.io.File;
import java.io.IOException;

import org.osgi.annotation.versioning.ProviderType;

/**
 * The {@code MonitoredRuntimeService} is a service which configures and provides access to the java
 * {@code Runtime}. When no such service is registered the {@code Runtime} itself is used.
 */
@ProviderType
public interface MonitoredRuntimeService {

    /**
     * A delegator for {@link java.lang.Runtime#exec(java.lang.String[], java.lang.String[],
     * java.io.File) }.
     *
     * @param args the program arguments with the program executable as a first argument
     * @param envp the environment containing the variables from the {@code system.props} in the
     * name=value format
     * @param dir the process's working directory
     *
     * @return the created process
     *
     * @throws IOException if anything goes wrong during the creation of the process
     */
    Process exec(String[] args, String[] envp, File dir) throws IOException;

    /**
     * A delegator for {@link java.lang.Runtime#exec(java.lang.String[], java.lang.String[],
     * java.io.File) } which might use
     * internal mechanism for pre-processing the containing the program name(file name) and the program arguments.
     *
     * @param pgmAndArgs program name(file name) and the program arguments
     * @param envp the environment containing the variables from the {@code system.props} in the
     * name=value format
     * @param dir the process's working directory
     * @param preprocessPgm true if any program processing should take place
     *
     * @return the created process
     *
     * @throws IOException if anything goes wrong during the creation of the process
     */
    Process exec(String[] pgmAndArgs, String[] envp, File dir, boolean preprocessPgm) throws IOException;

    /**
     * The same as {@link #exec(java.lang.String[], java.lang.String[], java.io.File) } but instead
     * of creating
     * {@link java.lang.Process} instance the process is only launched
     *
     * @param args the program arguments with the program executable as a first argument
     * @param envp the environment containing the variables from the {@code system.props} in the
     * name=value format
     * @param dir the process's working directory
     *
     * @throws IOException if anything goes wrong during the creation of the process
     */
    void bg(String[] args, String[] envp, File dir) throws IOException;

    /**
     * The same as {@link #exec(java.lang.String[], java.lang.String[], java.io.File, boolean) } but
     * instead
     * of creating
     * {@link java.lang.Process} instance the process is only launched
     *
     * @param pgmAndArgs program name(file name) and the program arguments
     * @param envp the environment containing the variables from the {@code system.props} in the
     * name=value format
     * @param dir the process's working directory
     * @param preprocessPgm true if any program processing should take place
     *
     */
    void bg(String[] pgmAndArgs, String[] envp, File dir, boolean preprocessPgm) throws IOException;
}
