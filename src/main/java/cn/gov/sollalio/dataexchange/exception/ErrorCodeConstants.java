/*
 * Error codes carried by adapter exceptions, in the form "AD_00_" plus a four-digit number.
 * AdapterExceptionHandler uses each code as a key in the error-message properties file to find
 * display text and falls back to the raw code when no entry exists.
 */
package cn.gov.sollalio.dataexchange.exception;

/**
 * 定义内部异常代码
 *
 */
public class ErrorCodeConstants {
	public static final String ERROR_CODE_UNKNOWN_EXCEPTION = "AD_00_0001";
	public static final String ERROR_CODE_CANNOT_FIND_ADAPTER_PROPERTIES_FILE = "AD_00_0002";
	public static final String ERROR_CODE_INVOKE_EMERGENCY_SERVICE_ERROR = "AD_00_0003";
	public static final String ERROR_CODE_EMERGENCY_CLASS_NAME_NOT_DEFINED = "AD_00_0004";
	public static final String ERROR_CODE_COULD_NOT_LOAD_EMERGENCY_CLASS = "AD_00_0005";
	public static final String ERROR_CODE_FAIL_TO_READ_APP_ID = "AD_00_0006";
	public static final String ERROR_CODE_CALL_HEART_BEAT_FAILED = "AD_00_0007";
	public static final String ERROR_CODE_TIME_OUT = "AD_00_0008";
	public static final String ERROR_CODE_UNSUPPORTED_REQUEST_ENCODING = "AD_00_0009";
	public static final String ERROR_CODE_FAIL_TO_CALL_ESB_SERVICE = "AD_00_0010";
	public static final String ERROR_CODE_FAIL_TO_CONFIG_ESB_SERVER = "AD_00_0011";
	public static final String ERROR_CODE_FAIL_TO_CONFIG_EMGY_SERVER = "AD_00_0012";
}
