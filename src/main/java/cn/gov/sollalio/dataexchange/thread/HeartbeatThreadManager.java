/*
 * Keeps one process-wide registry of running heartbeat threads, keyed by serviceId. addThread
 * starts a HeartbeatThread and records it; the thread removes its own entry once its heartbeat
 * succeeds.
 */
package cn.gov.sollalio.dataexchange.thread;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class HeartbeatThreadManager {
    
	private static final Logger log = Logger.getLogger( HeartbeatThreadManager.class );

    private static HeartbeatThreadManager instance = null;

    private Map heartbeatThreadMap = new HashMap();

    private HeartbeatThreadManager()
    {
    }
    
    public static synchronized HeartbeatThreadManager getInstance()
    {
    	if(instance == null)
    	{
    		instance = new HeartbeatThreadManager();
    	}
    	return instance;
    }

    public synchronized boolean isInThreadMap(String serviceId)
    {    			
        return heartbeatThreadMap.containsKey(serviceId);
    }

    public synchronized void addThread(String serviceId, int heartbeatInt)
    {
    	// Starting before put still works: the new thread's removeThread call needs this same
    	// lock, so it waits until put is done. A repeated serviceId replaces the map entry without
    	// stopping the earlier thread.
    	Thread t = new HeartbeatThread(serviceId, heartbeatInt);
        t.start();
        heartbeatThreadMap.put(serviceId,t);
    }
    
    public synchronized void removeThread(String serviceId)
    {
        heartbeatThreadMap.remove(serviceId);
    }
}
