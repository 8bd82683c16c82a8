// Stand-in for the host platform: who works, where and in which language (set by the runner's context command).
package kd.bos.context;

public class RequestContext {

	private static RequestContext current = new RequestContext();

	private long currUserId;
	private long orgId;
	private String tenantCode = "";
	private String lang = "zh_CN";

	public static RequestContext get() {
		return current;
	}

	public long getCurrUserId() {
		return currUserId;
	}

	public void setCurrUserId(long currUserId) {
		this.currUserId = currUserId;
	}

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}

	public String getTenantCode() {
		return tenantCode;
	}

	public void setTenantCode(String tenantCode) {
		this.tenantCode = tenantCode;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}
}
