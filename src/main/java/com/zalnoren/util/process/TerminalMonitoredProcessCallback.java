package com.zalnoren.util.process;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * This is a callback to be used for callbacks from a {@link TerminalMonitoredProcess}. Certain
 * methods of this callback will be invoked when new line is received in one of the process's
 * streams(stdout, stderr). This should be used only for reading from the process's streams(stdout,
 * stderr).However input may be provided to the process using the {@code TerminalMonitoredProcess.write}
 * methods.<br>
 * Another means for providing information to the {@code TerminalMonitoredProcess} is invoking the
 * {@link TerminalMonitoredProcess#skipLines} method. This is an alternative to waiting for some
 * string to be received from the process's streams.<br>
 * The line methods of this callback are invoked from the process monitoring thread. The
 * implementation could implement threaded calls if long operations are expected.
 */
@ConsumerType
public interface TerminalMonitoredProcessCallback extends MonitoredProcessCallback {

    /**
     * Invoked once a line from the {@code stdout} of the this {@link TerminalMonitoredProcess} is
     * read. This is the place the user shall process the {@code line} parameter.
     *
     * @param line the read line from process's {@code stdout}
     * @param realProcess the process the line was read from
     */
    void onOutLine(String line, TerminalMonitoredProcess realProcess);

    /**
     * Invoked once a line from the {@code stderr} of the this {@link TerminalMonitoredProcess} is
     * read. This is the place the user shall process the {@code line} parameter.
     *
     * @param line the read line from process's {@code stderr}
     * @param realProcess the process the line was read from
     */
    void onErrLine(String line, TerminalMonitoredProcess realProcess);
}
