/*
 * A checked exception that carries an error code along with its message and cause. The message is
 * handed to Exception, so getErrorMessage and getMessage always return the same text.
 */
package cn.gov.sollalio.dataexchange.exception;

/**
 * 适配器内部异常, 带错误代码
 *
 */
public class AdapterException extends Exception {
	private static final long serialVersionUID = 3546118421567301471L;

	private String errorCode;

	/**
	 * 构造方法
	 * @param errorCode 错误代码
	 * @param errorMsg 错误信息, 也是getMessage()的值
	 * @param ex 原始异常
	 */
	public AdapterException(String errorCode, String errorMsg, Exception ex) {
		super(errorMsg, ex);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return getMessage();
	}
}
