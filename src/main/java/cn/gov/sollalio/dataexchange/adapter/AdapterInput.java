/*
 * Holds one call's service id, request XML and optional caller details. Every field except
 * serviceId starts as the empty string, so an unset field reads as "" and is null only if set to
 * null.
 */
package cn.gov.sollalio.dataexchange.adapter;

/**
 * 适配器输入对象 - 服务编码(serviceId), 请求报文XML串(inputXml)及可选的用户ID(uid)等信息
 * 可选项默认为空串, 未设置时仍可填入SOAP报文
 */
public class AdapterInput {
  /**
   * This is the only field with no default, so it stays null until setServiceId is called.
   */
  private String serviceId;
  private String uid = "";
  private String appId = "";
  private String orgId = "";
  private String ipAddress = "";
  private String inputXml = "";

  public String getServiceId() {
    return serviceId;
  }

  public void setServiceId(String serviceId) {
    this.serviceId = serviceId;
  }

  public String getUid() {
    return uid;
  }

  public void setUid(String uid) {
    this.uid = uid;
  }

  public String getAppId() {
    return appId;
  }

  public void setAppId(String appId) {
    this.appId = appId;
  }

  public String getOrgId() {
    return orgId;
  }

  public void setOrgId(String orgId) {
    this.orgId = orgId;
  }

  public String getIpAddress() {
    return ipAddress;
  }

  public void setIpAddress(String ipAddress) {
    this.ipAddress = ipAddress;
  }

  public String getInputXml() {
    return inputXml;
  }

  public void setInputXml(String inputXml) {
    this.inputXml = inputXml;
  }
}
