/*
 * Starts a process through MonitoredProcess and takes over its streams: on the monitoring thread,
 * monitor() reads every available stdout and stderr line, passes each to the callback, and records
 * the last stdout line and the time of the last read. Callers talk to the process through write(),
 * which sends bytes to stdin and may wait for a reply line, and skipLines(), which waits until
 * output has been quiet for a given span. Both sides meet on ioSync: monitor() notifies it after
 * each stdout line and, while a write is waiting, pauses there so the writer can take lastLine.
 */
package com.zalnoren.util.process;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This is a specialized version of a monitored process intended to be used for reading
 * output from process and writing or waiting for some input or output. It provides means
 * for writing to the process and reading from it. In addition it is possible for some
 * output to be awaited. 
 * 
 * <p> When a new line is received in one of the process's streams(stdout, stderr) the
 * callback's corresponding method will be invoked. This should be used only for
 * reading from the process's streams(stdout, stderr).However input may be provided to the 
 * process using the {@link #write} methods.
 *
 * <p>Another means for providing information to this process is invoking the {@link #skipLines}
 * method. This is an alternative to waiting for some string to be received from the process's
 * streams. 
 * 
 * <p>Note: This class is not thread safe. Be careful when calling different
 * {@link #write} methods simultaneously. Only one thread should
 * write to the process and read from it.
 */
public final class TerminalMonitoredProcess extends MonitoredProcess {
    /** Use this sync for input output */
    private final Object ioSync = new Object();
    /**
     * The child's stdin, written only by write() while holding ioSync.
     */
    private final OutputStream in;
    private final InputStream out;
    private final InputStream err;
    /**
     * Collect the bytes of the current line; after readLine they may hold one character read past
     * a lone terminator, which starts the next line.
     */
    private final ByteArrayOutputStream outBuf;
    private final ByteArrayOutputStream errBuf;
    /**
     * Set by monitor() before each line is read; 0 means nothing has been read yet, and
     * skipLines() then measures quiet time from its own start.
     */
    private long lastReadTime = 0;
    /**
     * Most recent stdout line, set under ioSync by monitor() and returned by write(); stderr lines
     * never change it.
     */
    private String lastLine = null;
    /**
     * Wait span of a write() that is waiting; while it is positive, monitor() pauses after each
     * stdout line.
     */
    private long waitResponse;
    //
    private final TerminalMonitoredProcessCallback callback;

    /**
     * A specialized version of the {@link MonitoredProcess} providing methods for reading from
     * both streams of the process and writing to it. It also does the job of reading from the
     * IO streams and redirecting reads back to the callback.
     *
     * @param args the arguments of the process
     * @param monDelay the time in <i>millis</i> between consecutive calls to
     * {@link #monitor() }
     * @param runGC if {@code true} then after the monitored process finishes
     * {@code System.gc()} will be executed in order to clean up the memory
     * @param fCallback an optional callback to be called when the process gets dead or is forced
     * to be dead. This callback should be IO capable
     * @throws java.io.IOException if an error occurs while starting the process
     */
    public TerminalMonitoredProcess(
            String[] args,
            long monDelay,
            boolean runGC,
            TerminalMonitoredProcessCallback fCallback) throws IOException {
    	this(args, null, null, monDelay, runGC, fCallback);
    }
    
    /**
     * A specialized version of the {@link MonitoredProcess} providing methods for reading from
     * both streams of the process and writing to it. It also does the job of reading from the
     * IO streams and redirecting reads back to the callback.
     *
     * @param args the arguments of the process
     * @param dir
     * @param monDelay the time in <i>millis</i> between consecutive calls to
     * {@link #monitor() }
     * @param runGC if {@code true} then after the monitored process finishes
     * {@code System.gc()} will be executed in order to clean up the memory
     * @param fCallback an optional callback to be called when the process gets dead or is forced
     * to be dead. This callback should be IO capable
     * @throws java.io.IOException if an error occurs while starting the process
     */
    public TerminalMonitoredProcess(
            String[] args,
            File dir,
            long monDelay,
            boolean runGC,
            TerminalMonitoredProcessCallback fCallback) throws IOException {
    	this(args, null, dir, monDelay, runGC, fCallback);
    }

    /**
     * A specialized version of the {@link MonitoredProcess} providing methods for reading from
     * both streams of the process and writing to it. It also does the job of reading from the
     * IO streams and redirecting reads back to the callback.
     *
     * @param args the arguments of the process
     * @param envp
     * @param dir
     * @param monDelay the time in <i>millis</i> between consecutive calls to
     * {@link #monitor() }
     * @param runGC if {@code true} then after the monitored process finishes
     * {@code System.gc()} will be executed in order to clean up the memory
     * @param fCallback an optional callback to be called when the process gets dead or is forced
     * to be dead. This callback should be IO capable
     * @throws java.io.IOException if an error occurs while starting the process
     */
    public TerminalMonitoredProcess(
            String[] args,
            String[] envp,
            File dir,
            long monDelay,
            boolean runGC,
            TerminalMonitoredProcessCallback fCallback) throws IOException {
        // The superclass starts the monitoring thread and creates the process, so process is
        // non-null from here on.
        super(args, envp, dir, monDelay, runGC, fCallback);
        // Reads the wrapped process's streams directly, because this class overrides its own
        // stream getters to throw.
        this.in = process.getOutputStream();
        this.out = process.getInputStream();
        this.err = process.getErrorStream();
        this.outBuf = new ByteArrayOutputStream(80);
        this.errBuf = new ByteArrayOutputStream(80);
        // Kept in a separate field because the superclass's callback is private and typed only as
        // MonitoredProcessCallback.
        this.callback = fCallback;
    }

    /**
     * Returns the last read time from any of the process' streams(stdout, stderr).
     *
     * @return the last read time <i>in millis</i>.
     */
    final public long getLastReadTime() {
        return lastReadTime;
    }

    /**
     * Skips output until no line has been read for {@code lineRate} <i>millis</i>.<br>
     * It's safe to invoke this method from an IO callback (from within {@link
     * TerminalMonitoredProcessCallback#onErrLine(java.lang.String, com.zalnoren.util.process.TerminalMonitoredProcess)}
     * or {@link TerminalMonitoredProcessCallback#onOutLine(java.lang.String, com.zalnoren.util.process.TerminalMonitoredProcess)}
     *
     * @param lineRate the time in <i>millis</i> without output after which the method returns;
     * 0 means the method returns immediately
     */
    final public void skipLines(long lineRate) {
        long start = System.currentTimeMillis();
        while (true) {
            // Quiet time counts from the last read, or from this call's start if nothing has been
            // read: with lineRate 500 and a read 200 millis ago, time is 200, so the method waits
            // again.
            long time = System.currentTimeMillis() - (lastReadTime == 0 ? start : lastReadTime);
            if (time < lineRate) {
                // sWait runs for the full lineRate even if notified, so each pass lasts at least
                // lineRate; an interrupt ends the method.
                if (!sWait(ioSync, lineRate)) { // wait it to be awakened
                    return; // failed
                }
            } else {
                return;
            }
            // Also stops once monitoring has ended, since no further output will be read.
            if (!isRunning()) {
                return;
            }
        }
    }

    /**
     * Writes the given string message to the process's stdin.<br/>
     * <b>Note:</b> This method does not wait for response, and does not set the state as {@code
     * waitForResponse}; state the user must use the skipLines() to check for an expected response
     * or set the state to be {@code waitForResponse}.
     *
     * @param msg the message to be sent as a string
     * @throws IOException if an error occured during writing
     */
    public final void write(String msg) throws IOException {
        // Encodes with the platform default charset; -1 means no wait, so nothing is waited for
        // and null is returned.
        write(msg.getBytes(), -1);
    }

    /**
     * Writes some text to the process's stdin and waits the given amount of time for process's
     * response. If the process responds the {@code last read line} will be returned.<br/>
     * <b>Note:</b> set the state as {@code waitForResponse} informing the {@link #skipLines(long)}
     * that there is a process which is waiting on the read operation.
     *
     * @param msg the message to send
     * @param waitForResponse wait period for response. If not positive, nothing is waited for.
     * @return the read line from the process' out or null if nothing was waited for.
     * @throws IOException if an error occured during writing
     */
    public final String write(String msg, long waitForResponse) throws IOException {
        return write(msg.getBytes(), waitForResponse);
    }

    /**
     * Writes the given bytes to the process's stdin and waits the given amount of time for the
     * process to respond. If the process responds the {@code last read line} will be returned.
     * <br/>
     * <b>Note:</b> set the state as {@code waitForResponse} informing the {@link #skipLines(long)}
     * that there is a process which is waiting on the read operation.
     *
     * @param bytes the message to send
     * @param waitForResponse wait period for response. If not positive, nothing is waited for.
     * @return the read line from the process' out or null if nothing was waited for.
     * @throws IOException if an error occured during writing
     */
    public final String write(byte[] bytes, long waitForResponse) throws IOException {
        String ret = null;
        // ioSync is held across the write and the wait; sWait's Object.wait releases it so that
        // monitor() can store lastLine in the meantime.
        synchronized (ioSync) {
            try {
                in.write(bytes);
                in.flush();
            } catch (IOException e) {
                // A failed write closes the process, waiting up to one second for the monitoring
                // thread, and then rethrows.
                destroy(1000);
                throw e;
            } catch (RuntimeException e) {
                destroy(1000);
                throw e;
            }

            // Stored for monitor(), which pauses after each stdout line for this span until the
            // wait below ends.
            waitResponse = waitForResponse;
            if (waitForResponse > 0) {
                /* skip lines for the given period of time */
                sWait(ioSync, waitForResponse);
                // lastLine is not cleared before writing, so if no new line arrives during the
                // wait, the line read before the write is returned.
                ret = lastLine;
                waitResponse = 0;
                // Wakes monitor() from its pause after a line and skipLines() from its wait.
                ioSync.notifyAll();//notify skipLines()
            }
        }
        return ret;
    }

    /**
     * Use {@link com.zalnoren.util.process.TerminalMonitoredProcess#write(java.lang.String, long) }
     * instead.
     *
     * @inheritDoc
     */
    public InputStream getInputStream() {
        // Its streams are consumed by monitor() on the monitoring thread, so access goes through
        // write() and the callbacks instead.
        throw new UnsupportedOperationException(Messages.NOT_ALLOWED);
    }

    /**
     * Use {@link com.zalnoren.util.process.TerminalMonitoredProcess#write(java.lang.String, long) }
     * instead.
     *
     * @inheritDoc
     */
    public OutputStream getOutputStream() {
        throw new UnsupportedOperationException(Messages.NOT_ALLOWED);
    }

    /**
     * Use {@link com.zalnoren.util.process.TerminalMonitoredProcess#write(java.lang.String, long) }
     * instead.
     *
     * @inheritDoc
     */
    public InputStream getErrorStream() {
        throw new UnsupportedOperationException(Messages.NOT_ALLOWED);
    }

    /**
     * This method reads all output available from this process IO streams line by line into
     * the internal buffers. The callback provided to the constructor will be invoked 
     * once a line ends for that stream.
     */
    protected final void monitor() throws Exception {
        // available() guarantees only one byte, so readLine may block in read() until the rest of
        // the line or the end of the stream arrives.
        while (out.available() > 0) {
            lastReadTime = System.currentTimeMillis();
            final String line = readLine(out, outBuf);
            // The callback runs on the monitoring thread before lastLine is updated; no further
            // output is read while it runs.
            if (callback != null) {
                callback.onOutLine(line, this);
            }
            synchronized (ioSync) {
                lastLine = line; // for further use in write()
                ioSync.notifyAll();//notify skipLines()
                // While a write is waiting, the pause releases ioSync so the writer can take
                // lastLine; sWait resumes for the remaining time after a notify, so each stdout
                // line read during the wait costs the whole waitResponse span.
                if (waitResponse > 0) { // if there is write set up as waitForResponse
                    /* wait for the given period of time. This
					 * time can be interrupted by notify by the write()
					 * method */
                    sWait(ioSync, waitResponse);
                }
            }
        }
        //
        while ((err != null) && (err.available() > 0)) {
            lastReadTime = System.currentTimeMillis();
            final String line = readLine(err, errBuf);
            if (callback != null) {
                callback.onErrLine(line, this);
            }
        }
    }

    /**
     * Reads a line ended by CR, LF, a CR/LF pair in either order or the end of the stream.
     * A character read past a single line terminator is kept in {@code buf} for the next line;
     * a kept terminator ends an empty line.
     */
    static final String readLine(InputStream is, ByteArrayOutputStream buf) throws IOException {
        int ch;
        int next;
        int kept = buf.size() == 1 ? buf.toByteArray()[0] : 0;
        if (kept == '\n' || kept == '\r') {
            buf.reset();
        } else {
            kept = 0;
        }
        while (true) {
            ch = (kept != 0) ? kept : is.read();
            kept = 0;
            // next holds the partner of the terminator just read, so the LF of a CR/LF pair, or
            // the CR of an LF/CR pair, can be swallowed as part of one line break.
            next = 0;
            if (ch == '\n') {
                next = '\r';
                break;
            }
            if (ch == '\r') {
                next = '\n';
                break;
            }
            if (ch == -1) {
                // End of stream finishes the line without lookahead; with nothing buffered, the
                // result is an empty string.
                break;
            }
            buf.write(ch);
        }
        // toString decodes with the platform default charset, and reset empties the buffer before
        // any lookahead byte is stored.
        final String ret = buf.toString();
        buf.reset();
        // Looks ahead only at a byte that is already available: in "a\r\nb" the LF is consumed,
        // while in "a\nb" the b is kept in buf to begin the next line. If the LF of a CR/LF pair
        // arrives later, the next call returns an empty line.
        if (next != 0 && is.available() > 0) {
            ch = is.read();
            if (ch != next && ch != -1) {
                buf.write(ch);
            }
        }
        return ret;
    }
}
