/*
 * Builds the fixed reply for an empty result, which is the shared XML header followed by an empty
 * EmptyResponse element.
 */
package cn.gov.sollalio.dataexchange.exception;

import cn.gov.sollalio.dataexchange.common.AdapterConstants;

/**
 * 用于返回空结果的报文模型类
 *
 */
public class AdapterEmptyResponse {

	/**
	 * 按默认格式序列化该模型类对象
	 * @return 返回空结果的报文
	 */
	public String toXml() {
		StringBuffer xml = new StringBuffer(AdapterConstants.XML_HEADER);
		xml.append("<EmptyResponse></EmptyResponse>");
		return xml.toString();
	}
}
