package com.zalnoren.util.process;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * This interface is intended to be used in order to provide a callback for the {@link MonitoredProcess}. Certain 
 * methods will be called from within most of methods of the process. This callback should be implemented with care and
 * shouldn't throw exceptions or can be left empty.
 * <p>There is no need synchronized invocation of these methods. The callback can be ignored.
 */
@ConsumerType
public interface MonitoredProcessCallback {

    /**
     * Invoked once the process is closed. This method will be called even if {@code destroy()}
     * wasn't invoked from this process.
     *
     * @param process the closed process
     */
    public void onClose(MonitoredProcess process);

    /**
     * Invoked if {@code destroy()} has been invoked from this class on a {@code running} {@link
     * Process} and the process hasn't exited afterwards. This method
     * will be invoked in the same thread in which {@code destroy()} was called
     *
     * @param process the closed process
     */
    public void onCloseHang(MonitoredProcess process);
}
