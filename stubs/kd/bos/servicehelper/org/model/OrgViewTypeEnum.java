// Stand-in for the host platform: org views (functions) by their view type code.
package kd.bos.servicehelper.org.model;

public enum OrgViewTypeEnum {
	IS_ORGUNIT("00"), IS_ADMINISTRATIVE("01");

	private final String viewType;

	OrgViewTypeEnum(String viewType) {
		this.viewType = viewType;
	}

	public String getViewType() {
		return viewType;
	}
}
