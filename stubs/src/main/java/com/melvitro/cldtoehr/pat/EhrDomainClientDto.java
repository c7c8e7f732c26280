/* Stand-in for the maker's framework class: the assigning authority (domain) of a patient id. */
package com.melvitro.cldtoehr.pat;

public class EhrDomainClientDto {
	private String authUniversalID;
	private String authUniversalIDType;

	public String getAuthUniversalID() {
		return authUniversalID;
	}

	public void setAuthUniversalID(String authUniversalID) {
		this.authUniversalID = authUniversalID;
	}

	public void setAuthUniversalIDType(String authUniversalIDType) {
		this.authUniversalIDType = authUniversalIDType;
	}

	@Override
	public String toString() {
		return "&" + authUniversalID + "&" + authUniversalIDType;
	}
}
