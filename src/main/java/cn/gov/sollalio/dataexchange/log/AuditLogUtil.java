/*
 * Formats timestamps as "yyyy-MM-dd HH:mm:ss" strings and sends audit log text to a remote log
 * servlet by HTTP POST. The formatter is one shared static instance, so each format goes through
 * the synchronized convertTimeToStr.
 */
package cn.gov.sollalio.dataexchange.log;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class AuditLogUtil {
	private static final Logger log = Logger.getLogger(AuditLogUtil.class);
	
	private static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
	private static SimpleDateFormat timeFormat = new SimpleDateFormat(TIME_PATTERN);
	
	/**
	 * Synchronized because SimpleDateFormat keeps mutable state and is not thread-safe. A null
	 * time gives null rather than an exception.
	 */
	public static synchronized String convertTimeToStr(Date time)
	{
		if(time == null) return null;
		return timeFormat.format(time);
	}
	
	public static String currentTimeStr()
	{
		// Timestamp is a Date subclass, so it formats directly; the pattern drops the
		// milliseconds.
		return convertTimeToStr(new Timestamp(System.currentTimeMillis()));
	}
	
	public static String writeToLogServlet(String logServletUrl, String logStr) throws Exception
	{
		log.debug(new StringBuffer("write log to servlet:").append(logServletUrl));
	    URL url = new URL(logServletUrl);
	    HttpURLConnection connection = (HttpURLConnection)url.openConnection();

	    connection.setRequestMethod("POST");
	    connection.setDoOutput(true);
	    connection.setDoInput(true);
	    connection.setUseCaches(false);

	    // The body is a single form field named logString. The one-argument URLEncoder.encode uses
	    // the platform default charset.
	    String content = new StringBuffer("logString=").append(URLEncoder.encode(logStr)).toString();

	    connection.connect();
	    OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
	    out.write(content);
	    out.flush();

	    InputStreamReader reader = new InputStreamReader(connection.getInputStream());
	    StringBuffer sb = new StringBuffer("");
	    // Reads the whole reply one char at a time until end of stream. Any I/O error, including
	    // an HTTP error status raised by getInputStream, propagates to the caller.
	    for(int ch = reader.read(); ch != -1; ch = reader.read())
	    	sb.append((char)ch);
	    String response = sb.toString();

	    reader.close();

	    connection.disconnect();
	    log.debug(new StringBuffer("log servlet response:").append(response));
	    
	    return response;
	}
}
