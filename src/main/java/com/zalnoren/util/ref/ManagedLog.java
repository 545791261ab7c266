/*
 * Extends Log with a ManagedService that Configuration Admin updates under the given PID, turning
 * Boolean configuration entries into bits of a long mask. Bit 0 is the general debug flag; every
 * other mapping key (0..32) names a module whose configuration property, when true, sets that
 * key's bit. logDebug passes only when bit 0 and the module's bit are both set, and all four log*
 * methods wrap the text with a prefix and the module's display name before handing it to Log.msg.
 * Construction registers the service when a context exists; close unregisters it and drops the
 * mapping.
 */
package com.zalnoren.util.ref;

import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.hash.HashIntObjNS;
import com.zalnoren.util.misc.BasicUtils;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**  
Creates a concrete Log service for handling the configuration admin service ("update" method) and keeping the debug messages level.<br>
Use this class to creates concrete Log services (or register it to configuration admin service) for you bundles.

 */
public class ManagedLog extends Log implements ManagedService {
/**
 Line separator used between the parts of a message.
 */
private static final String LF = PropertyUtils.getProperty(FrameworkUtil.getBundle(ManagedLog.class).getBundleContext(),"line.separator", "\n") ;
/**
 * Reports only failures of getDisplayName.
 */
private static final Logger LOGGER = LoggerFactory.getLogger(ManagedLog.class.getName());

/**
 Used to optimize the processing of debug values!
 */
public static final int DEBUG = 0; //start from 0 
/**
 * DEBUG here is bit 0 of mask and hides Log.DEBUG, which is why the code writes Log.DEBUG where it
 * means message level 4.
 */
public static final String DEBUG_PROP = "DEBUG"; 
/**
 Used to indicate if the messages should be printed or not on the console.
 @deprecated replaced by system property "mbs.log.usedispatcher"/"mbs.util.ref.log.level"/"mbs.util.ref.log.printLevel".
 */
@Deprecated
public static final int PRINT_ON_CONSOLE = 1; 
/**
 * Configuration key whose true value sets the print level to Log.DEBUG and false to 0.
 */
public static final String PRINT_ON_CONSOLE_PROP = "PRINT_ON_CONSOLE"; 


/**
 The mapping between message destination and the property into the configuration file. 
 @see #updated
 @see #getDisplayName 
 */
protected HashIntObjNS mapping;

/**
 Used with registration to the Configuration Admin Service.
 @see #updated
  */
protected String pid;

/**
 In case that the user wants to use a secondary update method , but register this class (and not his secondary class) to Config admin, this reference will keep the real service! 
 */
protected ManagedService parentMS;


/**
 * Bit n set means module key n is enabled, bit 0 being debug; DEBUG=true plus a true property for
 * key 3 gives 1|8 = 9.
 */
protected long mask = 0;

/**
 * Registration as ManagedService; null when there was no context.
 */
protected ServiceRegistration serviceReg;


/**
Creates a concrete Log services for a specific bundle and register it as a service to the BC. 
 By default <code>DEBUG</code> property is off. The other properties in the mapping where their names are the same as the mapping or the PID are used only with the configuration admin service themselves. See {@link ManagedService} for more info about the configuration file.
 If the PID is <code>null</code> the mapping keys are not checked.
 If there is wrong key
 (key &lt; 0 or &gt; 32), you will get {@link IllegalArgumentException}!
 @param pid is the concrete Log service PID for registering in the Configuration admin service.
 @param parentMS real {@link ManagedService} class to be used with the CM.
 @param mapping keys are integers from 0 to 32! Each mapping value should be key in the CA configuration. The key should represent the concrete module name which will be used into the logging for indication where the message is coming from.
 @param bc where the concrete Log will track the Logging service and/or register it (if it is not null)!
@deprecated
 */
@Deprecated
public ManagedLog(String baseName, boolean noEffect, BundleContext bc, HashIntObjNS mapping, String pid, ManagedService parentMS){
 // Delegates to Log so per-bundle level properties are read first.
 super(bc); 
 init(mapping, pid, parentMS);
}

/**
Creates a concrete Log service for a specific bundle and register it as a service to the BC. 
 By default <code>DEBUG</code> property is off. The other properties in the mapping where their names are the same as the mapping are used only with the configuration admin service themselves. See {@link ManagedService} for more info about the configuration file.
 If the PID is <code>null</code> the mapping keys are not checked.
 If there is wrong key
 (key &lt; 0 or &gt; 32), you will get {@link IllegalArgumentException}!
  @param mapping keys are integers from 0 to 32! Each mapping value should be key in the CA configuration. The key should represent the concrete module name which will be used into the logging for indication where the message is coming from.
 @param pid is the concrete Log service PID for registering in the Configuration admin service.
 @param parentMS real {@link ManagedService} class to be used with the CM.
 @param bc where the concrete Log will track the Logging service and/or register it (if it is not null)!
 */
public ManagedLog(BundleContext bc , HashIntObjNS mapping, String pid, ManagedService parentMS){
 super(bc); 
 init(mapping, pid, parentMS);
}


/**
 * Runs after Log's constructor, so on bad keys close() marks the instance closed before the
 * exception leaves. Registration comes last so Configuration Admin can call updated only once
 * mapping and pid are set.
 */
private void init(HashIntObjNS mapping, String pid, ManagedService parentMS){
 this.mapping = mapping;
 
 this.pid=pid;
 this.parentMS=parentMS;
 
 if(hasErrors()){ 
  close();
  throw new IllegalArgumentException(Messages.WRONG_KEYS_MAPPING);
 }
 
 if(this.bc!=null){
  Hashtable props = new Hashtable(1,1);
  props.put(Constants.SERVICE_PID,pid);
  serviceReg=this.bc.registerService(ManagedService.class.getName(),this,props);
 }
}

/**
 * Skipped when pid or mapping is null; any key below 0 or above 32 counts as an error.
 */
protected boolean hasErrors(){
 if ( pid == null || mapping==null ){
  return false;
 }
 
 for(int i=0;i<mapping.keys.length;i++){
  if(mapping.keys[i]<0||mapping.keys[i]>32) return true;
 }
 return false;
}

/**
 Gets if the debug is active.
 @see #setDebug
 @return value of option for debugging
 */
@Override
public boolean getDebug(){
 // Reads bit 0 only, independent of Log's level.
 return (mask&(1L<<DEBUG)) != 0;
}

/**
 Sets debug property. There is a condition for correct processing of the debug messages in this class! See above.
 */
@Override
public void setDebug(boolean val){ 
 // Besides bit 0, moves Log's level between DEBUG and the default so debug messages also pass
 // msg's level check.
 mask = val?mask|(1L<<DEBUG):mask&~(1L<<DEBUG);
 super.setDebug(val);
}

/**
 When you want to know if you are in the case to process a debug message of a specific level, use it!
 The mapping level should have return <code>true</code> from {@link #getDebug}, otherwise you not be able to process these messages without reading all mapping constants from the CA!
 */
public boolean getLevel(int level){
 // Needs bit 0 and the given bit: mask 9 gives true for level 3, mask 8 gives false.
 return getDebug()&&(mask&(1L<<level) )!= 0 ;
}

/* get called only if registered to config admin 
listener pattern is irrelevant here! */
public void updated(final Dictionary props) throws ConfigurationException {
 // A null dictionary clears every bit but leaves Log's levels alone and skips parentMS. A value
 // that is not Boolean throws ClassCastException, which is logged and stops the remaining updates,
 // yet parentMS is still called.
 if ( null == props ) {
  mask = 0;
  return;
 }
 
 try {
  Boolean tmp = (Boolean)props.get(DEBUG_PROP);
  if ( tmp != null ) {
   setDebug(tmp.booleanValue());
  }
  
  tmp = (Boolean)props.get(PRINT_ON_CONSOLE_PROP);
  if ( tmp != null ) {
   setPrintLevel(tmp.booleanValue() ? Log.DEBUG : 0);
  }
  
  updateMappings(props);
  
  // we need to set the debug if the mapping update does not change the mappings!!!!!
  setDebug( getDebug() ); 
 }
  catch(Exception exc){
    error(Messages.CANNOT_UPDATE_PROPERTIES,exc);
  }
 
 if ( parentMS != null ) { //should be AFTER this
  // A ConfigurationException from the parent propagates to Configuration Admin.
  parentMS.updated(props);
 }
}

/**
 * Every key except 0 is set from the property named by its mapping value; a missing or false
 * property clears the bit, so each update replaces all module bits. Bit 0 is left to DEBUG_PROP.
 */
protected void updateMappings(final Dictionary props){
 String confKey;
 Boolean tmp;
 for ( int i = 0; i < mapping.keys.length; i++ ) {
  if ( mapping.keys[i] != DEBUG ) {
   confKey = (String)mapping.get(mapping.keys[i]);
   tmp = (Boolean)props.get(confKey);    
   mask = tmp != null && tmp.booleanValue() ? mask | (1L << (mapping.keys[i])) : 
                                           mask & ~(1L << (mapping.keys[i]));
  }
 }
}

/**
  Logs level_debug message.
 */
public void logDebug(String prefix, int level, String msg, Throwable th){
 // Uses Log.DEBUG as the message level; the private msg additionally requires getLevel(level).
 msg(Log.DEBUG,prefix,level,msg,th);
}

/**
  Logs level_info message.
 */
public void logInfo(String prefix, int level, String msg){
 // For non-debug messages, level only picks the display name.
 msg(INFO,prefix,level,msg,null);
}

/**
  Logs level_error message.
 */
public void logError(String prefix, int level, String msg, Throwable th){
 msg(ERR,prefix,level,msg,th);
}

/**
  Logs level_warning message.
 */
public void logWarning(String prefix, int level, String msg, Throwable th){
 msg(WARN,prefix,level,msg,th);
}

/**
 Gets the mapping name corresponding to the given value.
 @param key a value from the mapping variable that this log is configured with
 @return the name they represent as per the mapping variable. If there is no match, "UNKNOWN" is returned.
 */
protected String getDisplayName(int key) {
	// Any exception, including the one thrown when close() has set mapping to null, is logged and
	// yields UNKNOWN.
	try{
	 String tmp = (String)mapping.get(key);
	 return tmp==null?Messages.UNKNOWN:tmp;
	}catch(Exception exc){
	 LOGGER.error(BasicUtils.getStackTrace(exc));
	}
	return Messages.UNKNOWN;
}

@Override
public void close(){
 // Log's close runs first so messages stop before the registration and configuration are dropped.
 super.close();
 if(serviceReg!=null){
  serviceReg.unregister();
  serviceReg=null;
 }
 pid=null;
 mapping=null;
 parentMS=null;
}

/**
 * One builder per instance, reused under its own lock so concurrent calls don't interleave.
 */
private final StringBuilder sb = new StringBuilder();

private void msg(int msgLevel,String prefix,int level,String msg,Throwable th){
 // Debug messages also need the module's bit; the other levels need only the log level.
 boolean ignore = msgLevel==Log.DEBUG && !getLevel(level); 
 if(msgLevel>getLogLevel() || ignore ) return;

 String tmp;
 synchronized (sb) {
  try{
   sb.append('[').append(prefix).append(']').append(LF)
       .append('[').append(getDisplayName(level)).append(']').append(LF)
       .append(msg).append(LF)
       .toString()
       ;
  }finally{
   // Taken in finally so the builder is cleared even if an append fails; prefix "P", level 3
   // mapped to "NET" and "hi" give "[P]", "[NET]", "hi" each followed by LF.
   tmp = sb.toString();
   sb.setLength(0);
  }
 }

 // Log.msg then routes the text to the service and console by level.
 msg(msgLevel, tmp, th);
}


}
