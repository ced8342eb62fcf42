/*
 * Polls a service in the background until it answers properly, then deregisters itself. Each round
 * sleeps for the interval first, then calls the service through ClientAdapter, and repeats while
 * the response is empty or an error. On success it removes its serviceId from
 * HeartbeatThreadManager, so a new heartbeat can be added for that service.
 */
package cn.gov.sollalio.dataexchange.thread;

import cn.gov.sollalio.dataexchange.adapter.AdapterInput;
import cn.gov.sollalio.dataexchange.adapter.ClientAdapter;
import cn.gov.sollalio.dataexchange.common.AdapterConstants;

import org.apache.log4j.Logger;

public class HeartbeatThread extends Thread {
    
	private static final Logger log = Logger.getLogger(HeartbeatThread.class);
    
    /**
     * Default pause of 30,000 ms (30 s) between calls.
     */
    private int heartbeatInt = 1000 * 30;
    
    private String serviceId;
    
    public HeartbeatThread(String serviceId ) {
        // The thread name is serviceId plus the heartbeat suffix; String.valueOf turns a null
        // serviceId into "null".
        super(new StringBuffer(String.valueOf(serviceId)).append(AdapterConstants.HEARTBEAT_SERVICE_ID_SUFFIX).toString());
        this.serviceId = serviceId;
    }

    public HeartbeatThread(String serviceId, int heartbeatInt) {
        this(serviceId);
        this.heartbeatInt = heartbeatInt;
    }
    
    public void run()
    {
    	ClientAdapter ca = new ClientAdapter();
    	AdapterInput ai = new AdapterInput();
    	// The request carries the thread name, which is the suffixed id, while the removal at the
    	// end uses the plain serviceId.
    	ai.setServiceId(this.getName());
    	// keep polling until the service answers with a non-empty, non-error response
    	do {
	        log.info(new StringBuffer("In thread (").append(this.getName()).append("), wait ").append(this.heartbeatInt)
	        		.append("ms for next Heartbeat"));
	        try {
				Thread.sleep(this.heartbeatInt);
			} catch (InterruptedException e) {
				log.error(new StringBuffer("thread exception:").append(e.getMessage()));
				e.printStackTrace();
			}
	
	        log.info(new StringBuffer("Heartbeat for thread (").append(this.getName()).append(")"));
	        ca.callService(ai);
	        
	        log.debug(new StringBuffer("isEmpty=").append(ca.isEmptyResponse()));
	        log.debug(new StringBuffer("isError=").append(ca.isErrorResponse()));
    	}
    	while(ca.isEmptyResponse() || ca.isErrorResponse());
    	
    	log.info(new StringBuffer("Check Heartbeat success for thread (").append(this.getName()).append(")"));
    	
    	HeartbeatThreadManager.getInstance().removeThread(this.serviceId);
    }
    
}
