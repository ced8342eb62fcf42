/*
 * Helpers for the adapter's request cycle. They read keys from classpath properties files,
 * classify a response string as empty or as an error, POST an XML string over HTTP and return the
 * raw reply, and prepare XML that is embedded or returned. splitSoapBody cuts the payload out of a
 * reply between the ESB return-flag tokens. handleNestingCDATA rewrites "]]>" so that a payload
 * can sit inside the requestString CDATA of the SOAP template. All methods are static and keep no
 * state apart from the logger.
 */
package cn.gov.sollalio.dataexchange.common;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

/**
 * 一些适配器工具方法
 *
 */
public class AdapterUtils {
	private static final Logger log = Logger.getLogger(AdapterUtils.class);
    
	/**
	 * 从配置文件中读取对应属性的值
	 * @param propFile 属性文件名称
	 * @param key 属性名
	 * @return 属性值
	 * @throws Exception
	 */
	public static String getPropertiesValue(String propFile, String key) throws Exception {
		return getPropertiesValue(propFile, key, null);
	}
	
	/**
	 * 从配置文件中读取对应属性的值
	 * @param propFile 属性文件名称
	 * @param key 属性名
	 * @param defaultValue 属性缺省值
	 * @return 属性值
	 * @throws Exception
	 */
	public static String getPropertiesValue(String propFile, String key, String defaultValue) throws Exception {
		// The file is opened and parsed anew on each call, with no caching. If the resource is
		// absent, the stream is null and Properties.load throws a NullPointerException, which
		// reaches the caller.
		InputStream in = AdapterUtils.class.getClassLoader().getResourceAsStream(propFile);
		Properties properties = new Properties();
		properties.load(in);
		// A missing key yields defaultValue, which the shorter overloads pass as null.
		String returnStr = properties.getProperty(key, defaultValue);
		in.close();
		return returnStr;
	}
	
	/**
	 * 从适配器配置文件中读取对应属性的值
	 * @param key 属性名
	 * @return 属性值
	 * @throws Exception
	 */
	public static String getAdapterPropertiesValue(String key) throws Exception {
		return getAdapterPropertiesValue(key, null);
	}

	/**
	 * Reads from the adapter properties file; defaultValue is returned when the key is absent.
	 */
	public static String getAdapterPropertiesValue(String key, String defaultValue) throws Exception {
		return getPropertiesValue(AdapterConstants.ADAPTER_PROPERTY_FILE_NAME, key, defaultValue);
	}
	
	
	
	/**
     * 判断返回值是否为空
     * @param xml
     * @return
     */
    public static boolean isEmptyXml(String xml) {
	    // Null, blank or whitespace-only text and the word "null" in any letter case all count as
	    // empty.
	    if (xml == null || xml.trim().length() == 0 || xml.equalsIgnoreCase("null")) {
	    	return true;
	    }
	    // This is a plain substring test, so "EmptyResponse" anywhere in the text, even inside
	    // data, marks the response as empty.
	    if(xml.indexOf("EmptyResponse") >= 0) {
	    	return true;
	    }
	    return false;
	}

    /**
     * 判断返回值是否为错误报文
     * @param xml
     * @return
     */
    public static boolean isErrorXml(String xml) {
    	if (xml == null) {
        	return false;
        }
	    // Output of ExternalErrorResponse.toXml contains both markers, so this returns true for
	    // it. Either substring alone anywhere in the text is enough.
	    if(xml.indexOf("ErrorResponse") >= 0 ||
	    		xml.indexOf("errorFlag") >= 0) {
	    	return true;
	    }
	    return false;
	}
       
    /**
     * 发送HTTP信息到服务端
     * @param serviceURL
     * @param xml
     * @param timeout 
     * @return
     * @throws Exception
     */
	public static String sendRequest(String serviceURL, String xml, String timeout) throws Exception {
		log.debug("Start sending  request......");
        URL url = new URL(serviceURL);
        HttpURLConnection rc = (HttpURLConnection) url.openConnection();
        // The timeout is a string of milliseconds, and the same value limits both connecting and
        // each read. A non-numeric string throws NumberFormatException before any connection is
        // made, and "0" means no limit for HttpURLConnection.
        rc.setConnectTimeout(Integer.parseInt(timeout));
        rc.setReadTimeout(Integer.parseInt(timeout));
        rc.setRequestMethod("POST");
        rc.setDoOutput(true);
        rc.setDoInput(true);
        rc.setUseCaches(false);
        rc.setRequestProperty("Content-Type", "text/xml; charset=utf-8");

        rc.connect();
        // Write the request
        OutputStreamWriter out = new OutputStreamWriter(rc.getOutputStream(), AdapterConstants.CHARSET_UTF8);
        out.write(xml);
        out.flush();

        log.debug("Request sent, reading response..... ");
        // Read the response
        InputStreamReader read = new InputStreamReader(rc.getInputStream(), AdapterConstants.CHARSET_UTF8);
        StringBuffer sb = new StringBuffer("");
        // Reads one char at a time until end of stream; the response is fully buffered in memory
        // before it is returned.
        int ch = read.read();
        while (ch != -1) {
            sb.append((char) ch);
            ch = read.read();
        }
        String response = sb.toString();
        read.close();
        rc.disconnect();
        return response;
	}
	
	/**
     * 取ESB返回的SOAP包中BODY部分
     * @param soapXml
     * @return
     */
	public static String splitSoapBody(String soapXml){
    	String xml = "";
    	// Unescaping first lets the flag tokens and the payload match even if the server returned
    	// them entity-escaped, for example "&lt;" turning back into "<".
    	soapXml = StringEscapeUtils.unescapeXml(soapXml);
    	int i = soapXml.indexOf(AdapterConstants.KEY_ESB_RETURN_FLAG_BEGIN);
    	int j = soapXml.lastIndexOf(AdapterConstants.KEY_ESB_RETURN_FLAG_END);
    	int len = AdapterConstants.KEY_ESB_RETURN_FLAG_BEGIN.length();
    	// If either token is missing, the result is "". If the last END token comes before the end
    	// of the first BEGIN token, substring throws StringIndexOutOfBoundsException.
    	if(i>=0 && j>=0){
	    	xml = soapXml.substring(i+len,j);	
    	}
    	return xml;
    }
	
	
    /**
     * 处理XML中的CDATA嵌套问题。当XML中包含CDATA块时，将其中的]]>替换为可嵌套的形式
     * @param xml
     * @return
     */
    public static String handleNestingCDATA(String xml){
    	String retXml = xml;
    	if(xml!=null && xml.indexOf(AdapterConstants.XML_CDATA_BEGIN) >= 0) {
    		// This runs only when the text already holds a CDATA block, and it rewrites every
    		// "]]>", including the one that closes that block. For example, "<![CDATA[x]]>"
    		// becomes "<![CDATA[x]]]]><![CDATA[>", which reads back as the original once wrapped
    		// in the template's CDATA.
    		retXml = xml.replaceAll(AdapterConstants.XML_CDATA_END, AdapterConstants.XML_CDATA_REPLACEMENT);
    	}
    	return retXml;
    }
}
