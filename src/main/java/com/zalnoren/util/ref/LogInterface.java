package com.zalnoren.util.ref;

import org.osgi.annotation.versioning.ProviderType;

/** 
* Basic functionality of the Log class
  @deprecated
 */
@ProviderType
@Deprecated
public interface LogInterface {
/**
Print the log messages on the standard output. 
@deprecated replaced by system property "mbs.log.usedispatcher"/"mbs.util.ref.log.level"/"mbs.util.ref.log.printLevel".
 */
@Deprecated
public static final boolean printOnConsole = false;

/**
 Debug flag.
 @deprecated replaced by system property "mbs.log.usedispatcher"/"mbs.util.ref.log.level".
 */
@Deprecated
public static final boolean debug = false;

/**
 Log error message.
 @param str message
 @param th optional exception
 */
public void error(String str, Throwable th);

/**
 Log warning message.
 @param str message
 @param th optional exception
 */
void warning(String str, Throwable th);

/**
 Log info message.
 @param str message
 */
void info(String str);

/**
 Log debug message.
 @param str message
 @param th optional exception
 */
public void debug(String str, Throwable th);

/**
 Close the log.
 */
public void close();

/**
 Option for printing on console.
 @param val new value
 */
public void setPrintOnConsole(boolean val);

/**
 Option for enabling debug messages.
 @param val new value
 */
public void setDebug(boolean val);

/**
 Retrieve value of the debug option.
 @return if the debugging option is on or off
 */
public boolean getDebug();

/**
 Retrieve value of the print on console option.
 @return if the printing on console option is on or off
 */
public boolean getPrintOnConsole();

}
