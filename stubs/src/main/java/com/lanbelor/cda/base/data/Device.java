/* Stand-in for the maker's framework class: an authoring device (id, model, owning organization, contacts). */
package com.lanbelor.cda.base.data;

import com.melvitro.cldtouser.IOrganization;

public class Device {
	private Identifier identifier;
	private String manufacturerModelName;
	private IOrganization organization;
	private String telephoneNumber;
	private String mailAddress;

	public Identifier getIdentifier() {
		return identifier;
	}

	public void setIdentifier(Identifier identifier) {
		this.identifier = identifier;
	}

	public String getManufacturerModelName() {
		return manufacturerModelName;
	}

	public void setManufacturerModelName(String manufacturerModelName) {
		this.manufacturerModelName = manufacturerModelName;
	}

	public IOrganization getOrganization() {
		return organization;
	}

	public void setOrganization(IOrganization organization) {
		this.organization = organization;
	}

	public String getTelephoneNumber() {
		return telephoneNumber;
	}

	public void setTelephoneNumber(String telephoneNumber) {
		this.telephoneNumber = telephoneNumber;
	}

	public String getMailAddress() {
		return mailAddress;
	}

	public void setMailAddress(String mailAddress) {
		this.mailAddress = mailAddress;
	}

	@Override
	public String toString() {
		return "Device[identifier=" + identifier + ", manufacturerModelName=" + manufacturerModelName + ", organization="
				+ organization + ", telephoneNumber=" + telephoneNumber + ", mailAddress=" + mailAddress + "]";
	}
}
