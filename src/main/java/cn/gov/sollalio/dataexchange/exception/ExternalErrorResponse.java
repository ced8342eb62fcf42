/*
 * Model of the error reply sent to external systems, filled by AdapterExceptionHandler and turned
 * into an XML string by toXml. The error flag is fixed at "-1" and has no setter, while code and
 * messages are set one by one. The output contains "ErrorResponse" and "errorFlag", which
 * AdapterUtils.isErrorXml detects.
 */
package cn.gov.sollalio.dataexchange.exception;

import cn.gov.sollalio.dataexchange.common.AdapterConstants;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * 用于返回错误信息的报文模型类
 *
 */
public class ExternalErrorResponse {

	/**
	 * Every instance reports "-1", since no code path changes this field.
	 */
	private String errorFlag = "-1";
	private String errorCode;
	private String errorMessage;
	private String internalErrorMessage;
	
	public String getErrorFlag() {
		return errorFlag;
	}
	
	public String getErrorCode() {
		return errorCode;
	}
	
	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}
	
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	
	public String getInternalErrorMessage() {
		return internalErrorMessage;
	}
	
	public void setInternalErrorMessage(String internalErrorMessage) {
		this.internalErrorMessage = internalErrorMessage;
	}
	
	/**
	 * 按默认格式序列化该模型类对象
	 * @return 返回错误信息的报文
	 */
	public String toXml() {
		// Only the internal message is escaped. The code and the message lookup text are written
		// as they are, so any markup in them goes straight into the XML.
		StringBuffer xml = new StringBuffer(AdapterConstants.XML_HEADER);
		xml.append("<ErrorResponse>");
		xml.append("<errorFlag>").append(errorFlag).append("</errorFlag>");
		xml.append("<errorCode>").append(errorCode).append("</errorCode>");
		xml.append("<errorMessage>").append(errorMessage).append("</errorMessage>");
		// The internal text goes through escapeXml, so "<" becomes "&lt;". A null field, here or
		// in the lines above, is written as the text "null".
		xml.append("<internalErrorMessage>").append(StringEscapeUtils.escapeXml(internalErrorMessage)).append("</internalErrorMessage>");
		xml.append("</ErrorResponse>");
		return xml.toString();
	}
}
