/*
 * Drains the shared log queue of LogServletThreadManager to the log servlet in batches. Each pass
 * takes up to 40 queued lines and sends them as one newline-joined request, falling back to a
 * local log on failure. It then removes that batch and fetches the next, and the thread ends on an
 * empty batch. URL and type are fixed when the manager starts the thread.
 */
package cn.gov.sollalio.dataexchange.thread;

import cn.gov.sollalio.dataexchange.log.AuditLogUtil;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Logger;

public class LogServletThread extends Thread {
	private static final Logger log = Logger.getLogger(LogServletThread.class);
	
	private LogServletThreadManager logServletThreadManager = LogServletThreadManager.getInstance();
	
	private final int LOG_STR_SIZE_PER_REQUEST = 40;
	private String logServletUrl = null;
	private String logType = null;
	
	public void run()
	{
		List logStrList = logServletThreadManager.getLogStrList(LOG_STR_SIZE_PER_REQUEST);
		while(true)
		{
			if(logStrList == null || logStrList.size() <= 0) break;
			
			log.info(new StringBuffer(String.valueOf(logStrList.size())).append(" record(s) will write to log servlet."));
			String logStr = "";
			// Example: three queued lines a, b and c become "a\nb\nc" in one request.
			for(int i = 0; i < logStrList.size(); i++)
			{
				if(i > 0) logStr = new StringBuffer(logStr).append("\n").toString();
				logStr = new StringBuffer(logStr).append(logStrList.get(i)).toString();
			}
			
			try {
				AuditLogUtil.writeToLogServlet(this.logServletUrl, logStr);				
			} catch (Exception e) {
				// servlet unreachable: write the batch to the fallback log
				Log logServletErrorLogger = LogFactory.getLog("logSevletErrorLog");
				for(int i = 0; i < logStrList.size(); i++)
				{
					// Each line is logged at the level of the thread's type; a type other than
					// INFO or ERROR writes nothing.
					if("INFO".equals(logType))
					{
						logServletErrorLogger.info(logStrList.get(i));
					}
					else if("ERROR".equals(logType))
					{
						logServletErrorLogger.error(logStrList.get(i));
					}
				}
			}
			// Runs whether or not the send failed, so a failed batch is not retried.
			logStrList = logServletThreadManager.removeAndGetLogStrList(logStrList, LOG_STR_SIZE_PER_REQUEST);
		}
		
		// The manager clears its reference with the last, empty batch (or here), so the next
		// addLogStr starts a fresh sender thread.
		logServletThreadManager.resetLogServletThread();
	}

	public void setLogServletUrl(String logServletUrl) {
		this.logServletUrl = logServletUrl;
	}
	
	public void setLogType(String logType)
	{
		this.logType = logType;
	}

}
