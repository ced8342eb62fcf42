/*
 * String constants shared by the adapter code: placeholder tokens that are spliced into two SOAP
 * request templates and later swapped for real values, the names of the classpath properties files
 * and the keys read from them, and fragments used to build or take apart XML. AdapterUtils uses
 * the file names, the return-flag tokens, the CDATA strings and the charset. ExternalErrorResponse
 * uses the XML header. Unlike the other members, soapXml and emgyXml are not final.
 */
package cn.gov.sollalio.dataexchange.common;

/**
 * 定义适配器相关的常量
 *
 */
public class AdapterConstants {

	// SOAP报文Body部分包含的关键字变量，以便后续替换真实值
	public static final String KEY_SERVICE_ID = "###SERVICE_ID###";
	public static final String KEY_USER_ID = "###USER_ID###";
	public static final String KEY_APP_ID = "###APP_ID###";
	public static final String KEY_ORG_ID = "###ORG_ID###";
	public static final String KEY_IP_ADDRESS = "###IP_ADDRESS###";
	public static final String KEY_REQUEST_STRING = "###REQUEST_STRING###";
	
	// SOAP报文返回错误时包含的关键字
	public static final String KEY_ERROR_FLAG = "###ERROR_FLAG###";
	public static final String KEY_ERROR_CODE = "###ERROR_CODE###";
	public static final String KEY_ERROR_MESSAGE = "###ERROR_MESSAGE###";
	public static final String KEY_INTERNAL_ERROR_MESSAGE = "###INTERNAL_ERROR_MESSAGE###";
	
	// SOAP报文返回正常时包含的关键字
	public static final String KEY_ESB_RETURN_FLAG_BEGIN = "###ESB_RETURN_FLAG_BEGIN###";
	/**
	 * splitSoapBody keeps only the text between the first BEGIN token and the last END token of a
	 * response, so the two tokens must bracket the payload.
	 */
	public static final String KEY_ESB_RETURN_FLAG_END= "###ESB_RETURN_FLAG_END###";
	
	/**
	 * 采用SOAP协议时的报文
	 */
	public static String soapXml = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ent=\"http://www.transport-dept.example/soa_service/\"> " +
"<soapenv:Header/><soapenv:Body>  <ent:Execute>  <serviceId>" + KEY_SERVICE_ID + "</serviceId>  <userId>" + KEY_USER_ID +
"</userId>  <appId>" + KEY_APP_ID + "</appId>  <orgId>" + KEY_ORG_ID + "</orgId>  <ipAddress>" + 
KEY_IP_ADDRESS + "</ipAddress>  <requestString><![CDATA[" + KEY_REQUEST_STRING + "]]></requestString> </ent:Execute> </soapenv:Body> </soapenv:Envelope>";

	/**
	 * 采用SOAP协议时的报文, 适用于应急调用
	 */
	public static String emgyXml = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ent=\"http://www.transport-dept.example/soa_service/\"> " +
"<soapenv:Header/><soapenv:Body>  <ent:getEmergencyClassName>" + 
"  <in0>" + KEY_SERVICE_ID + "</in0> </ent:getEmergencyClassName> </soapenv:Body> </soapenv:Envelope>";

	
	// 系统参数定义文件名称
	public static final String ADAPTER_PROPERTY_FILE_NAME = "hnjt_dataexchange_client_adaptor.properties";
	/**
	 * Maps error codes from ErrorCodeConstants to display text for AdapterExceptionHandler. Like
	 * the adapter file, it is loaded from the classpath again on every lookup.
	 */
	public static final String ADAPTER_ERROR_MESSAGE_FILE_NAME = "hnjt_dataexchange_error_message.properties";
	
	// 系统参数定义文件名中包含的属性
	public static final String PROP_ESB_SERVER_IP = "ESB_SERVER_IP";
	public static final String PROP_ESB_SERVER_PORT = "ESB_SERVER_PORT";
	public static final String PROP_ESB_PROXY_SERVICE_PROTOCAL = "ESB_PROXY_SERVICE_PROTOCAL";
	public static final String PROP_ESB_PROXY_SERVICE_ADDRESS = "ESB_PROXY_SERVICE_ADDRESS";
	public static final String PROP_EMGY_SERVER_IP = "EMERGENCY_SERVICE_SERVER_IP";
	public static final String PROP_EMGY_SERVER_PORT = "EMERGENCY_SERVICE_SERVER_PORT";
	public static final String PROP_EMGY_SERVICE_PROTOCAL = "EMERGENCY_SERVICE_PROTOCAL";
	public static final String PROP_EMGY_SERVICE_ADDRESS = "EMERGENCY_SERVICE_ADDRESS";
	
	public static final String PROP_LOG_SERVLET_SERVER_IP = "LOG_SERVLET_SERVER_IP";
	public static final String PROP_LOG_SERVLET_SERVER_PORT = "LOG_SERVLET_SERVER_PORT";
	public static final String PROP_LOG_SERVLET_PROTOCAL = "LOG_SERVLET_PROTOCAL";
	public static final String PROP_LOG_SERVLET_ADDRESS = "LOG_SERVLET_ADDRESS";
	public static final String PROP_LOG_WRITE_TO_SERVLET = "LOG_WRITE_TO_SERVLET";
	
	public static final String PROP_APP_ID = "APP_ID";
	public static final String PROP_IP_ADDRESS = "IP_ADDRESS";
	public static final String PROP_ORG_ID = "ORG_ID";

	public static final String CALL_ESB_PACKAGE = "ESB_PACKAGE";
	public static final String CALL_EMGY_PACKAGE = "EMGY_PACKAGE";	
	public static final String CALL_LOG_SERVER = "LOG_SERVER";
	
	public static final String PROP_HEARTBEAT_INTERVAL = "HEARTBEAT_INTERVAL";
	public static final String PROP_SESSION_TIMEOUT = "SESSION_TIMEOUT";
	public static final String HEARTBEAT_SERVICE_ID_SUFFIX = "_HEARTBEAT";
	
	/**
	 * Written at the start of every ExternalErrorResponse.toXml result.
	 */
	public static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	public static final String XML_CDATA_BEGIN = "<![CDATA[";
	public static final String XML_CDATA_END = "]]>";
	/**
	 * Replacing "]]>" with this text ends the current CDATA section after "]]" and opens a new one
	 * that starts with ">". The literal text therefore survives inside an outer CDATA block:
	 * "a]]>b" becomes "a]]]]><![CDATA[>b", which a parser reads back as "a]]" followed by ">b".
	 */
	public static final String XML_CDATA_REPLACEMENT = "]]]]><![CDATA[>";
	
	/**
	 * sendRequest uses this charset both to write the request body and to decode the response.
	 */
	public static final String  CHARSET_UTF8 = "utf-8";
	
	public static final String LOG_FROM_ESB = "ESB";
	public static final String LOG_FROM_EMGY = "EMGY";
}
