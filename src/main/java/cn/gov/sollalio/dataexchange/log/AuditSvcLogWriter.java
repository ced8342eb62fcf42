/*
 * Writes an audit entry to the local log. When the flag is "Y" (any case), it also queues the
 * entry for asynchronous delivery to the log servlet through LogServletThreadManager.
 */
package cn.gov.sollalio.dataexchange.log;

import cn.gov.sollalio.dataexchange.thread.LogServletThreadManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AuditSvcLogWriter {
	public static Log innerLog  = LogFactory.getLog( AuditSvcLog.class );
	
	public void info(AuditSvcLog log, String logToServlet, String logServletUrl)
	{
		// The type is set before toLog and read back with getLogType. The manager uses it only
		// when this call starts a new sender thread.
		log.setLogType("INFO");
		String logStr = log.toLog();
		innerLog.info(logStr);
		
		if("Y".equalsIgnoreCase(logToServlet))
		{
			LogServletThreadManager lstm = LogServletThreadManager.getInstance();
			// queue is full: keep the entry in the fallback log instead
			if(!lstm.addLogStr(log.getLogType(), logServletUrl, logStr))
			{
				Log logServletErrorLogger = LogFactory.getLog("logSevletErrorLog");
				logServletErrorLogger.info(logStr);
			}
		}
	}
	
	public void error(AuditSvcLog log, String logToServlet, String logServletUrl)
	{
		// Same flow as info, at ERROR level for both the local log and the fallback log.
		log.setLogType("ERROR");
		String logStr = log.toLog();
		innerLog.error(logStr);
		
		if("Y".equalsIgnoreCase(logToServlet))
		{
			LogServletThreadManager lstm = LogServletThreadManager.getInstance();
			// queue is full: keep the entry in the fallback log instead
			if(!lstm.addLogStr(log.getLogType(), logServletUrl, logStr))
			{
				Log logServletErrorLogger = LogFactory.getLog("logSevletErrorLog");
				logServletErrorLogger.error(logStr);
			}
		}
	}
}
