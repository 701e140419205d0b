package com.pelviza.commons.threads;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
* NamedThread Factory. A convenience class
* that creates new named threads so we can assign names to the threads
* created.  If you don't do this, then the ThreadPools look like "pool-18-thread-5" in the 
* stack traces. You can't tell what pool the thread came from.  But if you use
* the NamedThreadFactory, you can create the pool and the threads in it called MyThreads and 
* now the stack traces are really easy to read and know what pool the threads came from.
*
*/
public class NamedThreadFactory implements ThreadFactory {
	
	   private final String     factoryName;
	   private final boolean  daemon;
	
	   /**
	    * Starts at 1, so the first thread is "name-1". Being atomic, concurrent newThread calls
	    * never get the same number.
	    */
	   private final AtomicInteger count = new AtomicInteger(1);
	
	/**
	* Constructor for a factory creating non-daemon threads
	*/
	public NamedThreadFactory(final String factoryName) {
	      this(factoryName,false);
	}
	
	   /**
	    * Constructor
	    */
	   public NamedThreadFactory(final String factoryName, final boolean daemon) {
	      // The separator is added once here. For example, "Workers" gives "Workers-1",
	      // "Workers-2".
	      this.factoryName = factoryName+ "-";
	      this.daemon      = daemon;
	   }
	
	   /**
	    * Creates a new named thread, but the name will be like "factoryName-10"
	    */
	   @Override
	   public Thread newThread(final Runnable r) {
	      final Thread t = new Thread(r,factoryName + count.getAndIncrement());
	      // Set explicitly so threads do not inherit daemon status from whichever thread calls
	      // newThread.
	      t.setDaemon(daemon);

	      return t;
	   }
}
