/*
 * Holds the single bounded queue of log lines and the one sender thread that drains it. addLogStr
 * appends a line and starts a LogServletThread if none is set. The thread reads with
 * getLogStrList, then calls removeAndGetLogStrList after each batch. Queue and thread-reference
 * changes are synchronized on the one instance, so an add and the decision to stop cannot
 * interleave.
 */
package cn.gov.sollalio.dataexchange.thread;

import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

public class LogServletThreadManager {

	private static final Logger log = Logger.getLogger( LogServletThreadManager.class );
	
	private static LogServletThreadManager instance = null;
	private List logStrList = new Vector();
	
	private LogServletThread logServletThread = null;
		
	/**
	 * Cap of 500 lines; further adds are refused until the sender removes a batch.
	 */
	private final int STR_LIST_MAX_SIZE = 500;

	private LogServletThreadManager()
    {
    }
    
    public static synchronized LogServletThreadManager getInstance()
    {
    	if(instance == null)
    	{
    		instance = new LogServletThreadManager();
    	}
    	return instance;
    }
	
    public synchronized boolean addLogStr(String logType, String logServletUrl, String logStr)
    {
    	boolean ret = false;
    	if(logStrList.size() < STR_LIST_MAX_SIZE)
    	{
    		logStrList.add(logStr);
    		ret = true;
    	}
    	// Runs even when the line was refused, so a full queue still gets a sender.
    	if(logServletThread == null)
    	{		
    		logServletThread = new LogServletThread();
    		logServletThread.setLogServletUrl(logServletUrl);
    		logServletThread.setLogType(logType);
    		logServletThread.start();
    	}
    	return ret;
    }
    
    public synchronized List getLogStrList(int length)
    {
    	Vector retLogStrList = null;
    	// Returns a copy, never null. With 45 queued and length 40 it gives the first 40, then 5,
    	// then an empty list.
    	if(logStrList.size() <= length)retLogStrList = new Vector(logStrList) ;
    	else retLogStrList = new Vector(logStrList.subList(0, length));
    	return retLogStrList;
    }
    
    public synchronized void removeLogStrList(List removedLogStrList)
    {
    	// the sent batch is the leading entries; equal lines queued after it stay
    	logStrList.subList(0, removedLogStrList.size()).clear();
    }
    
    public synchronized List removeAndGetLogStrList(List removedLogStrList, int length)
    {
    	removeLogStrList(removedLogStrList);
    	List newList = getLogStrList(length);
    	// the sender stops on an empty list: clear it under the same lock, so the next add starts one
    	if(newList.isEmpty()) logServletThread = null;
    	return newList;
    }
    
    public synchronized void resetLogServletThread()
    {
    	// Only the thread the field refers to clears it, so a finished sender never clears a newer
    	// one started by addLogStr.
    	if(logServletThread == Thread.currentThread()) logServletThread = null;
    }
}
