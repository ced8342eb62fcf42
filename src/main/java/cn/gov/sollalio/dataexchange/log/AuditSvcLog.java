/*
 * Collects the audit fields of one service call through setters and joins them into a single
 * pipe-separated line. Only logType can be read back; every other field leaves the object only
 * through toLog.
 */
package cn.gov.sollalio.dataexchange.log;

/**
 * 服务调用审计日志, 一条日志一行
 *
 */
public class AuditSvcLog {
	private String startTime;
	private String endTime;
	private String logFrom;
	private String serviceId;
	private String userId;
	private String orgId;
	private String appId;
	private String ipAddress;
	private String logBrief;
	private String logDetail;
	private String logType;

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public void setLogFrom(String logFrom) {
		this.logFrom = logFrom;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public void setLogBrief(String logBrief) {
		this.logBrief = logBrief;
	}

	public void setLogDetail(String logDetail) {
		this.logDetail = logDetail;
	}

	public String getLogType() {
		return logType;
	}

	public void setLogType(String logType) {
		this.logType = logType;
	}

	/**
	 * 各字段以|分隔, 写成一行
	 */
	public String toLog() {
		StringBuffer sb = new StringBuffer();
		// The output order is logType, startTime, endTime, logFrom, serviceId, userId, appId,
		// orgId, ipAddress, logBrief, logDetail; note that appId comes before orgId, unlike the
		// field declarations. A field that was never set is appended as "null". ClientAdapterTest
		// expects a line such as "INFO|<start>|<end>|ESB|S1||APP_T|ORG_T|<ip>|success|<q>ab</q>".
		sb.append(logType).append("|").append(startTime).append("|").append(endTime)
			.append("|").append(logFrom).append("|").append(serviceId).append("|").append(userId)
			.append("|").append(appId).append("|").append(orgId).append("|").append(ipAddress)
			.append("|").append(logBrief).append("|").append(logDetail);
		return sb.toString();
	}
}
