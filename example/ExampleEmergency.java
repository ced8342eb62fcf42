/*
 * Answers a call locally, with no remote service, by building an EmergencyReply element from the
 * input's service id, with the request XML inside a CDATA section.
 */
package example;

import cn.gov.sollalio.dataexchange.adapter.AdapterInput;
import cn.gov.sollalio.dataexchange.adapter.IDataExchange;

/**
 * The caller's emergency class: answers for a service while the ESB is down.
 */
public class ExampleEmergency implements IDataExchange {
  public String execute(AdapterInput input) {
    return new StringBuffer("<EmergencyReply><serviceId>").append(input.getServiceId())
      .append("</serviceId><requestString><![CDATA[").append(input.getInputXml())
      .append("]]></requestString></EmergencyReply>").toString();
  }
}
