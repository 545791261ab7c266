/*
 * One class plays two roles: a top-level instance keeps a lazily created table of per-event
 * instances, and each per-event instance holds a name, a count, a running total and the start tick
 * of a measurement in progress. begin and end look up or create the named entry and start or stop
 * it; starting a running event or ending an idle one throws IllegalStateException, which Log turns
 * into a warning. toString and print report count, total and average per event.
 */
package com.zalnoren.util.ref;

import com.zalnoren.util.time.Time;

import java.util.Hashtable;
import java.util.Map;

/**
 Used in logging to estimate processing time.  

 <p> After {@link #begin} we should call {@link #end} for the same event.
 <pre>

     final static long START = Time.getTick();
     // ....
     my.log.measure("Start time" + (Time.getTick() - START) );

     or start/end

     my.log.begin("messages display");
     // ....
     my.log.end("messages display");

 </pre>
*/
class MicroBench {

/**
 * Null until the first begin or end; per-event entries never fill it.
 */
private Map<String, MicroBench> events;

/**
 Name of the measured event.
 */
private String event;

/**
 A counter reflecting how many times we went through this "checkpoint".
 */
private int count;

/**
 Total time accumulated for this event.
 */
private long total;

/**
 Tick at which the current measurement started, 0 if none is running.
 */
private long start;
/**
 Creates the holder of the measured events.
 */
public MicroBench(){
}

/**
   Prints collected statistics.
 */
public final String toString(){
 // Empty string when nothing was measured; every entry is preceded by a newline.
 if(events==null) return "";
       
 StringBuilder sb = new StringBuilder();
 
 synchronized(events){
  for (MicroBench e : events.values()){
          e.print(sb.append('\n'));
   };
 }
 return sb.toString();
}

/**
 Starts event measurement.
 Measurements for different events could execute in parallel or recursively but measurements of the same event cannot be nested.
 @param startEvent to start counting for.
 @return milliseconds of the current moment. 
 */
public final long begin(String startEvent){
 // Returns the start tick; throws if this event is already running.
 return getBench(startEvent).start();
}

/**
 Stops event measurement.
 @param startEvent to start counting for.
 @return milliseconds between current moment and start moment of {@link #begin(String)}!
 */
public final long end(String startEvent){
 // Returns the elapsed ticks; throws if this event was not started.
 return getBench(startEvent).end();
}

/**
   Resets our checkpoint statistics to a meaningful state.
 */
public final void reset() {
 if(events==null) return;
 
 // Entries keep their names, so they still print afterwards with count 0.
 synchronized(events){
  for (MicroBench e : events.values()) {
                e.rst();
        };
 }
}

/**
   Prints collected statistics.
 */
public void print() { 
 if(events==null) return;
 
 synchronized(events){
  for (MicroBench x : events.values()){
    // Uses the overridable print, which writes to standard output.
    print(x.event, x.count, x.total, x.avg());
   };
 }
}

//-------------- these methods can be used for custom presentation of data
/**
   Used by {@link #print()} to print collected statistics.
   Current implementation prints to std out...
   @param totalTime is milliseconds elapsed for all measurements of this event.
   @param averageTime is the average milliseconds of one measurement.
   @param count number of times this event is measured.
 */
protected void print( final String event, final int count, final long totalTime, final double averageTime ){ 
 String msg = event + ": count = " + count + ", total = " + (totalTime) + " (ms), " + "average = " + averageTime + " (ms)";
 System.out.println( msg );
}

/**
 Returns the measurement for specific event.
 @param startEvent event name
 */
private MicroBench getBench(String startEvent){
 // Table with initial capacity 5 is created on first use; an unknown name gets a fresh idle entry.
 if(events==null) events = new Hashtable<String,MicroBench>(5);
 
 MicroBench e = events.get(startEvent);
 if(e==null){
  events.put(startEvent, e = new MicroBench(startEvent));
 }

 return e;
}

private MicroBench(String event){
 this.event=event;
 // Starts idle, with start 0.
 rst();
}

/**
 Starts event checkpoint.
 @return milliseconds of the current moment. 
 */
private long start(){
 // A start of 0 means idle, so a second begin before end throws.
 if(start!=0) throw new IllegalStateException(); 
 
 return start=Time.getTick();
}

/**
 Stops event checkpoint(if started before).
 @return milliseconds between current moment and start moment of {@link #start}!
 */
private long end(){
 // Clearing start below lets the same event be measured again.
 if(start==0) throw new IllegalStateException();
 
 long endTime=Time.getTick();
 long duration=endTime-start;
 start=0; //start for another measure cycle
 
 count++;
          total += duration;
 
 return duration;
}

/**
 Resets the measurement for this event to the initial state.
 */
private void rst(){
 count = 0;
 total = start = 0;
}


/**
 Returns average value of the measurement.

 @return average time needed for execution or just time
 */
private double avg(){
 double time = 0.0;
 // The multiply and divide by 1000.0 leave total/count in double: total 10 over count 4 gives 2.5;
 // count 0 gives 0.0.
 if(count>0) time = (total*1000.0)/count/1000.0;
 return time;
}

private StringBuilder print(StringBuilder sb) {
 // Same line format as print(String, int, long, double), appended to the given builder instead of
 // printed.
 return sb.append(event)
            .append( ": count = " ).append(count)
            .append(", total = " ).append(total)
            .append(" (ms), " ).append("average = ")
            .append(avg())
            .append(" (ms)");
}




} //MicroBench
