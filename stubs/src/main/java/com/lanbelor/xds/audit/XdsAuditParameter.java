/* Stand-in for the maker's framework class: values for the audit record of a request. */
package com.lanbelor.xds.audit;

public class XdsAuditParameter {
	private final String sourceDevice;
	private final String userId;
	private final String userName;
	private final String destination;

	public XdsAuditParameter(String sourceDevice, String userId, String userName, String destination) {
		this.sourceDevice = sourceDevice;
		this.userId = userId;
		this.userName = userName;
		this.destination = destination;
	}

	@Override
	public String toString() {
		return "Audit[source=" + sourceDevice + ", user=" + userId + "/" + userName + ", destination=" + destination + "]";
	}
}
