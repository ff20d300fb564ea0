/*
 * Periodically reloads pod configuration through SenspodConfigManager on its own thread, which the
 * constructor starts after registering itself as SenspodConfigManager.refreshTask. The first
 * refresh allows the cache and fallback; afterwards each full refresh is followed by ten
 * 100-second waits, each ending in a refreshSensPodInfo call. The loop ends only when running
 * turns false, and then the task clears refreshTask.
 */
package com.norlavio.senscore.podserver;

import com.norlavio.senscore.log.MyLog;

final class BasicDataRetriever extends Thread {

    final SenspodConfigManager factory;
    boolean running = false;

    private BasicDataRetriever(SenspodConfigManager factory) {
    	
        this.factory = factory;
        SenspodConfigManager.refreshTask = this;
        start();
    }

    /**
     * The byte argument is unused and only selects this constructor, which does the same as the
     * private one.
     */
    BasicDataRetriever(SenspodConfigManager factory, byte unused) {
        this(factory);
    }

    /**
     * The first refresh prefers the cached copies or built-in defaults; later ones ask the server,
     * with no fallback to the cache.
     */
    @Override
    public final void run() {
    	String myname = "Retrieve_basic_data";
        Thread.currentThread().setName(myname);
        
        boolean fallback = true;
        boolean useCache = true;
        running = true;
        
        try {
            factory.refresh(useCache, fallback);
        } catch (Exception ee) {
        	MyLog.e(myname, ee.toString());
        }
        
        while (running) {
            fallback = false;
            useCache = false;
            try {
                factory.refresh(useCache, fallback);
            } catch (Exception ee) {
            	MyLog.e(myname, ee.toString());
            }
            // 10 x 100 seconds
            int count = 10;
            // The do-while runs its body exactly ten times: count starts at 10 and stops when
            // --count reaches 0, so a full refresh comes about every 1000 seconds and a pod info
            // refresh about every 100 seconds.
            do {
	            try {
	            	// sleep 100 seconds
	                Thread.sleep(100000L);
	            } catch (Exception ee) {
	            	MyLog.e(myname, ee.toString());
	            }
            	SenspodConfigManager.refreshSensPodInfo(fallback);
            } while(--count > 0);            
        }
        
        // Clearing refreshTask on exit leaves SenspodConfigManager without a reference to a
        // finished task.
        running = false;
        SenspodConfigManager.refreshTask = null;       
    }
}
