/*
 * Turns an AdapterException into the ExternalErrorResponse returned to the external caller. The
 * exception's code is looked up as a key in the error-message properties file to get display text,
 * and the code itself is used when no usable text is found. The exception's own message is kept as
 * the internal message.
 */
package cn.gov.sollalio.dataexchange.exception;

import cn.gov.sollalio.dataexchange.common.AdapterConstants;
import cn.gov.sollalio.dataexchange.common.AdapterUtils;

import org.apache.log4j.Logger;

/**
 * 适配器异常辅助处理
 *
 */
public class AdapterExceptionHandler {
	private static final Logger log = Logger.getLogger(AdapterExceptionHandler.class);
	
	/**
	 * 将适配器内部异常转换为需要返回外部系统的报文
	 * @param ae 适配器异常
	 * @return 需要返回外部系统的报文
	 */
	public ExternalErrorResponse handleAdapterException(AdapterException ae) {
		ExternalErrorResponse errorResponse = new ExternalErrorResponse();

		String errorCode = ae.getErrorCode();	
		errorResponse.setErrorCode(errorCode);
		
		String errorMsg = null;
		try {
			// The file is read again on every call. Any failure, such as a missing file, is only
			// logged and leaves errorMsg null, so the fallback below still applies.
			errorMsg = AdapterUtils.getPropertiesValue(AdapterConstants.ADAPTER_ERROR_MESSAGE_FILE_NAME, ae.getErrorCode());
		}
		catch(Exception e) {
			log.error("Could not open propertiese file:" + AdapterConstants.ADAPTER_ERROR_MESSAGE_FILE_NAME);
		}
		
		// A missing or blank entry falls back to the code, so "AD_00_0002" with no entry produces
		// the message "AD_00_0002".
		if (errorMsg == null || errorMsg.trim().length() == 0) {
			errorMsg = errorCode;
		}
		
		errorResponse.setErrorMessage(errorMsg);
		
		// The internal message keeps the exception's own text; toXml later escapes it as XML.
		errorResponse.setInternalErrorMessage(ae.getMessage());
		
		return errorResponse;
	}

}
