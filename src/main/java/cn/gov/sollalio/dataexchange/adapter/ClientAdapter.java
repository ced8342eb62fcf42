/*
 * Answers requests from higher-level units by reading adapter settings, filling in missing caller
 * details, and forwarding the request either to the ESB over SOAP or, while the heartbeat manager
 * has a thread registered for that service id, to an emergency class whose name comes from a
 * remote lookup. callService drives the whole path: it reads the configuration, fills in defaults,
 * builds the URL through generateUrl, makes the call, checks the response in handleOutputXml and
 * writes the audit log through writeAuditLog. The two response flags are instance state that
 * callService resets on entry, so isEmptyResponse and isErrorResponse describe only the latest
 * call on this object. When a call to the ESB cannot be sent, a heartbeat thread is registered for
 * that service, and later calls for it take the emergency path while the thread stays registered.
 */
package cn.gov.sollalio.dataexchange.adapter;

import cn.gov.sollalio.dataexchange.common.AdapterConstants;
import cn.gov.sollalio.dataexchange.common.AdapterUtils;
import cn.gov.sollalio.dataexchange.exception.AdapterConfigErrorException;
import cn.gov.sollalio.dataexchange.exception.AdapterEmptyResponse;
import cn.gov.sollalio.dataexchange.exception.AdapterException;
import cn.gov.sollalio.dataexchange.exception.AdapterExceptionHandler;
import cn.gov.sollalio.dataexchange.exception.ErrorCodeConstants;
import cn.gov.sollalio.dataexchange.exception.ExternalErrorResponse;
import cn.gov.sollalio.dataexchange.log.AuditLogUtil;
import cn.gov.sollalio.dataexchange.log.AuditSvcLog;
import cn.gov.sollalio.dataexchange.log.AuditSvcLogWriter;
import cn.gov.sollalio.dataexchange.thread.HeartbeatThreadManager;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 *
 * 此类提供给上级单位调用的接口, 通过服务编码不同可以调用不同的接口
 * 入参AdapterInput - 包括服务编码(serviceId), 请求报文XML串(inputXml)及可选的
 * 用户ID(uid)等信息
 *
 */

public class ClientAdapter {
  /**
   * Set only by handleOutputXml when the response body is empty, in which case callService returns
   * an empty-response XML instead.
   */
  private boolean emptyResponseFlag = false;
  /**
   * Set whenever the returned XML is an error, whether it was built here from an exception or came
   * back from the ESB or from the emergency lookup; callService reads it after handleOutputXml to
   * choose between a failure and a success audit entry.
   */
  private boolean errorResponseFlag = false;


  public ClientAdapter() {
  }


  /**
   * Returns the service's response XML, an empty-response XML or an error XML from
   * AdapterExceptionHandler, and the two flags tell the caller which of these it got.
   */
  public String callService(AdapterInput input) {

    AuditSvcLog svcLog = new AuditSvcLog();
    svcLog.setStartTime(AuditLogUtil.currentTimeStr());
    svcLog.setLogFrom(AdapterConstants.LOG_FROM_ESB);
    // Reset on every call because the object can be reused; otherwise an earlier error would turn
    // this call's audit entry into a failure.
    emptyResponseFlag = false;
    errorResponseFlag = false;

    // A null input or a blank service id is replaced by a fresh input with an empty id, so the
    // code below can use input without null checks.
    if (input == null || !this.validateString(input.getServiceId())) {
      // 输入无效时使用空的服务编码继续处理
      input = new AdapterInput();
      input.setServiceId("");
    }

    // 判断是不是心跳服务 -- 若是,则不需要补充请求信息,不需要写日志, 所以跳过去.
    String serviceId = input.getServiceId();
    // For a heartbeat id, the code below skips filling in defaults, always calls the ESB even if
    // the id is registered with the heartbeat manager, and writes no audit log.
    boolean isHeartBeatSvc = this.isHeartBeatService(serviceId);

    // 定义统一变量
    String appId = null;
    String ipAddress = null;
    String orgId = null;
    String heartbeatInt = null;
    String sessionTimeout = null;
    String esbServerIp = null;
    String esbServerPort = null;
    String esbServiceProtocal = null;
    String esbServiceAddress = null;
    String emgyServerIp = null;
    String emgyServerPort = null;
    String emgyServiceProtocal = null;
    String emgyServiceAddress = null;
    String logServletServerIp = null;
    String logServletServerPort = null;
    String logServletProtocal = null;
    String logServletAddress = null;
    String logWriteToServlet = null;

    // 读取配置文件参数 - 如果读取错误,直接返回错误
    // 如果读取不到值则赋予默认值
    try {
      // 获取本级APP_ID
      appId = AdapterUtils.getAdapterPropertiesValue(AdapterConstants.PROP_APP_ID, "");

      // 获取IP_ADDRESS
      ipAddress = AdapterUtils.getAdapterPropertiesValue(AdapterConstants.PROP_IP_ADDRESS, "");

      // 获取所属机构的组织代码
      orgId = AdapterUtils.getAdapterPropertiesValue(AdapterConstants.PROP_ORG_ID, "");

      // 获取心跳间隔
      heartbeatInt = AdapterUtils.getAdapterPropertiesValue(AdapterConstants.PROP_HEARTBEAT_INTERVAL, "300000");

      // 会话超时时间
      sessionTimeout = AdapterUtils.getAdapterPropertiesValue(AdapterConstants.PROP_SESSION_TIMEOUT, "30000");

      // 读取ESB服务的地址设置
      esbServerIp = AdapterUtils.getAdapterPropertiesValue(AdapterConstants.PROP_ESB_SERVER_IP, "");

      esbServerPort = AdapterUtils.getAdapterPropertiesValue(AdapterConstants.PROP_ESB_SERVER_PORT, "");

      // 获取ESB服务通信协议
      esbServiceProtocal = AdapterUtils.getAdapterPropertiesValue(AdapterConstants.PROP_ESB_PROXY_SERVICE_PROTOCAL, "");

      esbServiceAddress = AdapterUtils.getAdapterPropertiesValue(AdapterConstants.PROP_ESB_PROXY_SERVICE_ADDRESS, "");

      // 读取获取 应急包类接口 的地址设置
      emgyServerIp = AdapterUtils.getAdapterPropertiesValue(AdapterConstants.PROP_EMGY_SERVER_IP, "");

      emgyServerPort = AdapterUtils.getAdapterPropertiesValue(AdapterConstants.PROP_EMGY_SERVER_PORT, "");

      // 获取获取 应急包类接口 的通信协议
      emgyServiceProtocal = AdapterUtils.getAdapterPropertiesValue(AdapterConstants.PROP_EMGY_SERVICE_PROTOCAL, "");

      emgyServiceAddress = AdapterUtils.getAdapterPropertiesValue(AdapterConstants.PROP_EMGY_SERVICE_ADDRESS, "");

      // 读取log servlet的地址设置
      logServletServerIp = AdapterUtils.getAdapterPropertiesValue(AdapterConstants.PROP_LOG_SERVLET_SERVER_IP, "");

      logServletServerPort = AdapterUtils.getAdapterPropertiesValue(AdapterConstants.PROP_LOG_SERVLET_SERVER_PORT, "");

      // 获取log servlet 的通信协议
      logServletProtocal = AdapterUtils.getAdapterPropertiesValue(AdapterConstants.PROP_LOG_SERVLET_PROTOCAL, "");

      logServletAddress = AdapterUtils.getAdapterPropertiesValue(AdapterConstants.PROP_LOG_SERVLET_ADDRESS, "");

      logWriteToServlet = AdapterUtils.getAdapterPropertiesValue(AdapterConstants.PROP_LOG_WRITE_TO_SERVLET, "");

    } catch (Exception e) {
      // Any failure while reading properties ends the call here with an error XML and no audit
      // entry, because the log URL has not been built yet.
      log.error("fail to read property file");
      AdapterExceptionHandler handler = new AdapterExceptionHandler();
      ExternalErrorResponse errorResponse = handler.handleAdapterException(new AdapterException(ErrorCodeConstants.ERROR_CODE_CANNOT_FIND_ADAPTER_PROPERTIES_FILE, e.getMessage(), e));

      errorResponseFlag = true;
      return errorResponse.toXml();
    }

    // 将心跳间隔字符串转换为Int型
    int heartbeatInterval = Integer.parseInt(heartbeatInt);

    // 不是心跳服务才补充请求信息
    if (isHeartBeatSvc == false) {
      // 若获取不到appId等数据 则赋默认值
      if (input.getAppId() == null || input.getAppId().trim().length() == 0) {
        // Caller values are replaced only when null or blank after trimming; for example, an appId
        // of "  " becomes the configured APP_ID.
        input.setAppId(appId);
      }

      if (input.getIpAddress() == null || input.getIpAddress().trim().length() == 0) {
        // This configured default lasts only if the local host lookup below fails; otherwise the
        // server's own address replaces it.
        input.setIpAddress(ipAddress);
      }

      if (input.getOrgId() == null || input.getOrgId().trim().length() == 0) {
        input.setOrgId(orgId);
      }

      if (input.getInputXml() == null) {
        input.setInputXml("");
      }

      // 不从客户端输入的报文中获取ip而是由服务端指定.
      try {
        String serverAddress = InetAddress.getLocalHost().toString();
        serverAddress = serverAddress.substring(serverAddress.lastIndexOf("/") + 1); // 形式为 主机名/ip地址, 所以要取后面的ip部分
        input.setIpAddress(serverAddress);
      } catch (UnknownHostException e) {
        // 无法取到主机的ip地址,不影响后续工作.
        log.error("fail to get server ip");
      }
    }

    String logUrl = new StringBuffer(logServletProtocal).append("://").append(logServletServerIp).append(logServletServerPort.trim().equals("") ? "" : new StringBuffer(":").append(logServletServerPort).toString()).append(logServletAddress).toString();

    // The request body is rewritten before either call path uses it, and the rewritten body is
    // also what writeAuditLog records.
    String inputXml = AdapterUtils.handleNestingCDATA(input.getInputXml());
    input.setInputXml(inputXml);

    String retXml = "";

    // 调用ESB服务, 该服务的心跳线程运行期间改为调用应急包
    HeartbeatThreadManager heartbeatManager = HeartbeatThreadManager.getInstance();

    try {
      // The service takes the emergency path only while the heartbeat manager holds a thread for
      // its id.
      if (isHeartBeatSvc == false && heartbeatManager.isInThreadMap(serviceId)) {
        // Changes the log source so that this call's audit entry shows it took the emergency path.
        svcLog.setLogFrom(AdapterConstants.LOG_FROM_EMGY);
        String emgyUrl = generateUrl(emgyServiceProtocal, emgyServerIp, emgyServerPort, emgyServiceAddress, AdapterConstants.CALL_EMGY_PACKAGE);
        retXml = callEmergencyClassDirectly(emgyUrl, input, sessionTimeout);
      } else {
        log.info("------===Try to call ESB");
        String esbUrl = generateUrl(esbServiceProtocal, esbServerIp, esbServerPort, esbServiceAddress, AdapterConstants.CALL_ESB_PACKAGE);
        retXml = callEsbService(esbUrl, input, sessionTimeout);
      }
    } catch (AdapterException ae) {
      log.error(new StringBuffer("Error occured: ").append(ae.getMessage()).toString());
      AdapterExceptionHandler handler = new AdapterExceptionHandler();
      ExternalErrorResponse errorResponse = handler.handleAdapterException(ae);

      errorResponseFlag = true;

      if (isHeartBeatSvc == false) {
        // ESB不可达时启动该服务的心跳线程
        if (ErrorCodeConstants.ERROR_CODE_FAIL_TO_CALL_ESB_SERVICE.equals(ae.getErrorCode()) && !heartbeatManager.isInThreadMap(serviceId)) {
          heartbeatManager.addThread(serviceId, heartbeatInterval);
        }
        this.writeAuditErrorLog(logWriteToServlet, logUrl, svcLog, input, "fail", ae.getErrorMessage());
      }
      ae.printStackTrace();

      return errorResponse.toXml();

    } catch (Exception e) {
      log.error(new StringBuffer("------===Call esb service error, service id(").append(input.getServiceId()).append(") abnormal - ").append(e.getMessage()).toString());
      e.printStackTrace();

      // A heartbeat failure returns AD_00_0007 and writes no audit log. Any other service gets
      // AD_00_0001 and a failed audit log.
      if (isHeartBeatSvc) {
        AdapterExceptionHandler handler = new AdapterExceptionHandler();
        ExternalErrorResponse errorResponse = handler.handleAdapterException(new AdapterException(ErrorCodeConstants.ERROR_CODE_CALL_HEART_BEAT_FAILED, "Fail to call heart beat.", new Exception()));
        errorResponseFlag = true;
        return errorResponse.toXml();
      }

      ExternalErrorResponse errorResponse = new AdapterExceptionHandler().handleAdapterException(new AdapterException(ErrorCodeConstants.ERROR_CODE_UNKNOWN_EXCEPTION, e.getMessage(), e));
      errorResponseFlag = true;
      this.writeAuditErrorLog(logWriteToServlet, logUrl, svcLog, input, "fail", e.getMessage());
      return errorResponse.toXml();
    }

    // 验证ESB或应急包返回值是否正确
    retXml = handleOutputXml(retXml);

    // 写日志 -- 如果不是心跳服务则写日志
    if (isHeartBeatSvc == false) {
      // Also true when the emergency lookup returned an error XML, because
      // callEmergencyClassDirectly sets the flag itself.
      if (isErrorResponse()) {
        this.writeAuditErrorLog(logWriteToServlet, logUrl, svcLog, input, "fail", StringUtils.left(retXml, 400));
      } else {
        this.writeAuditInfoLog(logWriteToServlet, logUrl, svcLog, input, "success", "success");
      }
    }

    return retXml;
  }


  /**
   * 调用ESB服务
   *
   * @param soapUrl - 调用ESB服务的URL
   * @param input - 适配器输入对象
   * @param timeout - 超时时间
   * @return 去掉SOAP外壳后的响应报文
   */
  private String callEsbService(String soapUrl, AdapterInput input, String timeout) throws Exception {
    // Builds the SOAP request from the AdapterConstants.soapXml template, sends it, and returns
    // only the SOAP body.
    log.info(new StringBuffer("------===Call ESB service: ").append(input.getServiceId()).toString());
    log.info(new StringBuffer("soapUrl=").append(soapUrl).toString());

    // quoteReplacement makes any $ or \ in the caller's values land literally instead of being
    // read as group references by replaceAll; a null value is sent empty.
    String reqStr = AdapterConstants.soapXml.replaceAll(AdapterConstants.KEY_SERVICE_ID, Matcher.quoteReplacement(input.getServiceId())).replaceAll(AdapterConstants.KEY_USER_ID, Matcher.quoteReplacement(StringUtils.defaultString(input.getUid()))).replaceAll(AdapterConstants.KEY_APP_ID, Matcher.quoteReplacement(StringUtils.defaultString(input.getAppId()))).replaceAll(AdapterConstants.KEY_ORG_ID, Matcher.quoteReplacement(StringUtils.defaultString(input.getOrgId()))).replaceAll(AdapterConstants.KEY_IP_ADDRESS, Matcher.quoteReplacement(StringUtils.defaultString(input.getIpAddress()))).replaceAll(AdapterConstants.KEY_REQUEST_STRING, Matcher.quoteReplacement(StringUtils.defaultString(input.getInputXml())));
    log.debug(new StringBuffer("request XML: ").append(reqStr).toString());

    String xml = "";

    try {
      // Any send failure becomes the failed-ESB-call code, which is the one code that makes
      // callService register a heartbeat thread.
      xml = AdapterUtils.sendRequest(soapUrl, reqStr, timeout);
    } catch (Exception e) {
      log.error("调用ESB服务失败!", e);
      throw new AdapterException(ErrorCodeConstants.ERROR_CODE_FAIL_TO_CALL_ESB_SERVICE,  e.getMessage(), e);
    }
    log.debug(new StringBuffer("response XML: ").append(xml).toString());

    xml = AdapterUtils.splitSoapBody(xml);
    log.debug(new StringBuffer("response to client XML: ").append(xml).toString());

    return xml;
  }


  /**
   * 调用应急包 - 先通过远程接口获取应急包的类名, 再直接调用该类
   *
   * @param emgyUrl - 应急包对应的服务的URL
   * @param input - 适配器输入对象
   * @param timeout - 超时时间
   * @return 应急包类返回的报文, 或远程接口返回的错误报文
   * @throws AdapterException
   */
  private String callEmergencyClassDirectly(String emgyUrl, AdapterInput input, String timeout) throws AdapterException {
    // Works in two steps: a SOAP lookup carrying only the service id returns a class name in its
    // body, and that class is then created by reflection and run on the full input.
    log.info("------===Call Emergency");
    log.debug(new StringBuffer("emgyUrl=").append(emgyUrl).toString());

    String reqStr = AdapterConstants.emgyXml.replaceAll(AdapterConstants.KEY_SERVICE_ID, Matcher.quoteReplacement(input.getServiceId()));
    log.debug(new StringBuffer("request XML: ").append(reqStr).toString());

    String xml = "";

    try {
      xml = AdapterUtils.sendRequest(emgyUrl, reqStr, timeout);

    } catch (Exception e) {
      log.error("调用应急包web服务失败!", e);
      throw new AdapterException(ErrorCodeConstants.ERROR_CODE_INVOKE_EMERGENCY_SERVICE_ERROR, e.getMessage(), e);
    }

    log.debug(new StringBuffer("response XML: ").append(xml).toString());

    String emerClass = AdapterUtils.splitSoapBody(xml);

    // An empty lookup body means no emergency class is defined for this service.
    if (AdapterUtils.isEmptyXml(emerClass)) {
      throw new AdapterException(ErrorCodeConstants.ERROR_CODE_EMERGENCY_CLASS_NAME_NOT_DEFINED, "应急包未定义", new Exception());
    }

    // An error XML from the lookup is returned as the result with the error flag set, so
    // callService audits it as a failure.
    if (AdapterUtils.isErrorXml(emerClass)) {
      errorResponseFlag = true;
      return emerClass;
    }

    log.info(new StringBuffer("emergency class name: ").append(emerClass).toString());

    String retXml;

    try {
      // The named class needs a no-argument constructor and must implement IDataExchange. A
      // failure to load, instantiate or cast it, or an exception thrown by execute, is reported
      // under the same could-not-load code.
      Class emergencyClass = Class.forName(emerClass);
      IDataExchange ide = (IDataExchange) emergencyClass.newInstance();

      retXml = ide.execute(input);
    } catch (Exception e) {
      throw new AdapterException(ErrorCodeConstants.ERROR_CODE_COULD_NOT_LOAD_EMERGENCY_CLASS, e.getMessage(), e);
    }

    log.debug(new StringBuffer("response from emergency XML: ").append(retXml).toString());

    return retXml;
  }


  public boolean isEmptyResponse() {
    return emptyResponseFlag;
  }


  public boolean isErrorResponse() {
    return errorResponseFlag;
  }


  private String handleOutputXml(String outputXml) {

    // An empty body is turned into the empty-response XML before the error check, so an empty body
    // is never flagged as an error.
    if (AdapterUtils.isEmptyXml(outputXml)) {
      emptyResponseFlag = true;
      return new AdapterEmptyResponse().toXml();
    }

    // An error body is returned unchanged; only the flag records it, and nothing here clears a
    // flag that is already set.
    if (AdapterUtils.isErrorXml(outputXml)) {
      errorResponseFlag = true;
    }

    return outputXml;
  }

  /**
   * 判断服务是否是心跳服务 - 只要是服务编码以“_HEARTBEAT”为结尾的均为心跳服务
   */
  private boolean isHeartBeatService(String serviceId) {
    if (serviceId != null) {
      return serviceId.endsWith(AdapterConstants.HEARTBEAT_SERVICE_ID_SUFFIX);
    } else {
      return false;
    }
  }

  private void writeAuditInfoLog(String logToServlet, String logServletUrl, AuditSvcLog svcLog, AdapterInput input, String logBrief, String logDetail) {
    this.writeAuditLog(logToServlet, logServletUrl, svcLog, "INFO", input, logBrief, logDetail);
  }

  private void writeAuditErrorLog(String logToServlet, String logServletUrl, AuditSvcLog svcLog, AdapterInput input, String logBrief, String logDetail) {
    this.writeAuditLog(logToServlet, logServletUrl, svcLog, "ERROR", input, logBrief, logDetail);
  }

  /**
   * Stamps the end time here, so the logged interval runs from the start of callService to this
   * point; a logType other than "INFO" or "ERROR" writes nothing.
   */
  private void writeAuditLog(String logToServlet, String logServletUrl, AuditSvcLog svcLog, String logType, AdapterInput input, String logBrief, String logDetail) {
    AuditSvcLogWriter logWriter = new AuditSvcLogWriter();
    svcLog.setEndTime(AuditLogUtil.currentTimeStr());
    svcLog.setServiceId(input.getServiceId());
    svcLog.setUserId(input.getUid());
    svcLog.setOrgId(input.getOrgId());
    svcLog.setAppId(input.getAppId());
    svcLog.setIpAddress(input.getIpAddress());
    svcLog.setLogBrief(logBrief);

    // Keeps at most 390 characters; a 1000-character request is cut to its first 390, and the
    // whitespace removal below can make the result shorter still.
    int endIndex = input.getInputXml().length();
    if (endIndex > 390) {
      endIndex = 390;
    }

    // \s already matches \n, \r and \t, so every whitespace character is removed from the stored
    // detail.
    svcLog.setLogDetail(input.getInputXml().substring(0, endIndex).replaceAll("\\n\\r|\\n|\\r|\\s|\\t", ""));
    if ("INFO".equals(logType)) {
      logWriter.info(svcLog, logToServlet, logServletUrl);
    } else if ("ERROR".equals(logType)) {
      logWriter.error(svcLog, logToServlet, logServletUrl);
    }
  }


  /**
   * 判断字符串是否有效,等于null或空白串均为无效
   */
  private boolean validateString(String str) {
    // Blank means null, empty, or whitespace only.
    if (str != null && str.trim().length() > 0) {
      return true;
    }
    return false;
  }

  private String generateUrl(String serviceProtocal, String serverIp, String serverPort, String serviceAddress, String calledUrlType) throws AdapterException {
    String errMsg = "";
    String errCode = null;

    // All four parts must be non-blank; otherwise a configuration exception is thrown, and
    // callService turns it into an error XML.
    if (validateString(serviceProtocal) == false || validateString(serverIp) == false ||
      validateString(serverPort) == false || validateString(serviceAddress) == false) {
      // A calledUrlType that matches neither constant leaves errCode null and the log message
      // empty.
      if (AdapterConstants.CALL_ESB_PACKAGE.equals(calledUrlType)) {
        errMsg = "ESB服务未配置正确!";
        errCode = ErrorCodeConstants.ERROR_CODE_FAIL_TO_CONFIG_ESB_SERVER;
      } else if (AdapterConstants.CALL_EMGY_PACKAGE.equals(calledUrlType)) {
        errMsg = "ESB应急包类未配置正确";
        errCode = ErrorCodeConstants.ERROR_CODE_FAIL_TO_CONFIG_EMGY_SERVER;
      }

      log.error(new StringBuffer(errMsg)
        .append("信息：serviceProtocal:").append(serviceProtocal)
        .append(",serverIp").append(serverIp)
        .append(",serverPort").append(serverPort)
        .append(",serviceAddress").append(serviceAddress)
        .toString());

      throw new AdapterConfigErrorException(errCode,
        new StringBuffer("Server configured Error! Info: serviceProtocal=").append(serviceProtocal)
          .append(",serverIp=").append(serverIp)
          .append(",serverPort=").append(serverPort)
          .append(",serviceAddress=").append(serviceAddress)
          .append(";")
          .toString(),
        new Exception());
    }

    return new StringBuffer(serviceProtocal).append("://").append(serverIp).append(serverPort.trim().equals("") ? "" : new StringBuffer(":").append(serverPort).toString()).append(serviceAddress).toString();

  }

  /**
   * Static and public, so every ClientAdapter instance shares this one logger.
   */
  public static Logger log = Logger.getLogger(ClientAdapter.class);

}
