package cn.gov.sollalio.dataexchange.exception;

/**
 * 系统配置错误
 *
 */
public class AdapterConfigErrorException extends AdapterException {
	private static final long serialVersionUID = 8897626281881163251L;

	/**
	 * 构造方法
	 * @param errorCode 错误代码
	 * @param errorMsg 错误信息
	 * @param ex 原始异常
	 * 
	 */
	public AdapterConfigErrorException(String errorCode, String errorMsg, Exception ex) {
		// ex is handed on to AdapterException together with the code and the message.
		super(errorCode, errorMsg, ex);
	}
}
