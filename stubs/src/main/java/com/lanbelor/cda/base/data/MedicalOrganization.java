/* Stand-in for the maker's framework class: an organization together with the id of the resource it came from. */
package com.lanbelor.cda.base.data;

import com.melvitro.cldtouser.IOrganization;

public class MedicalOrganization {
	private final String resourceId;
	private final IOrganization organization;

	public MedicalOrganization(String resourceId, IOrganization organization) {
		this.resourceId = resourceId;
		this.organization = organization;
	}

	public IOrganization getOrganization() {
		return organization;
	}

	@Override
	public String toString() {
		return "MedicalOrganization[resourceId=" + resourceId + ", organization=" + organization + "]";
	}
}
