/* Stand-in for the maker's framework class: the service event a document records (code and time span). */
package com.lanbelor.cda.base.data;

import java.util.Date;

public class DocumentationOf {
	private ConceptDescriptor serviceEventCode;
	private Date effectiveTime;
	private Date endTime;

	public ConceptDescriptor getServiceEventCode() {
		return serviceEventCode;
	}

	public void setServiceEventCode(ConceptDescriptor serviceEventCode) {
		this.serviceEventCode = serviceEventCode;
	}

	public Date getEffectiveTime() {
		return effectiveTime;
	}

	public void setEffectiveTime(Date effectiveTime) {
		this.effectiveTime = effectiveTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	/** True when a code with a value or a start or end time is set. */
	public boolean hasValue() {
		return serviceEventCode != null && serviceEventCode.hasValue() || effectiveTime != null || endTime != null;
	}

	@Override
	public String toString() {
		return "DocumentationOf[serviceEventCode=" + serviceEventCode + ", effectiveTime=" + effectiveTime + ", endTime=" + endTime
				+ "]";
	}
}
