/* Stand-in for the maker's framework class: a user record of the user directory with names, contacts and address. */
package com.melvitro.cldtouser;

public class SpiritUserClientDto implements IPerson {
	private String[] surname;
	private String[] givenName;
	private String[] title;
	private String displayName;
	private String[] uid;
	private SpiritOrganisationClientDto loginOrganisation;
	private String[] homePhone;
	private String[] telephoneNumber;
	private String[] mobile;
	private String[] mail;
	private String[] pager;
	private String[] street;
	private String[] state;
	private String[] postalCode;
	private String[] locality;

	@Override
	public String[] getSurname() {
		return surname;
	}

	@Override
	public void setSurname(String[] surname) {
		this.surname = surname;
	}

	@Override
	public String[] getGivenName() {
		return givenName;
	}

	@Override
	public void setGivenName(String[] givenName) {
		this.givenName = givenName;
	}

	@Override
	public String[] getTitle() {
		return title;
	}

	@Override
	public void setTitle(String[] title) {
		this.title = title;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	@Override
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	@Override
	public String[] getUid() {
		return uid;
	}

	public void setUid(String[] uid) {
		this.uid = uid;
	}

	@Override
	public IOrganization getLoginOrganisation() {
		return loginOrganisation;
	}

	@Override
	public void setLoginOrganisation(SpiritOrganisationClientDto organisation) {
		this.loginOrganisation = organisation;
	}

	public String[] getHomePhone() {
		return homePhone;
	}

	public void setHomePhone(String[] homePhone) {
		this.homePhone = homePhone;
	}

	public String[] getTelephoneNumber() {
		return telephoneNumber;
	}

	public void setTelephoneNumber(String[] telephoneNumber) {
		this.telephoneNumber = telephoneNumber;
	}

	public String[] getMobile() {
		return mobile;
	}

	public void setMobile(String[] mobile) {
		this.mobile = mobile;
	}

	public String[] getMail() {
		return mail;
	}

	public void setMail(String[] mail) {
		this.mail = mail;
	}

	public String[] getPager() {
		return pager;
	}

	public void setPager(String[] pager) {
		this.pager = pager;
	}

	public String[] getStreet() {
		return street;
	}

	public void setStreet(String[] street) {
		this.street = street;
	}

	public String[] getState() {
		return state;
	}

	public void setState(String[] state) {
		this.state = state;
	}

	public String[] getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String[] postalCode) {
		this.postalCode = postalCode;
	}

	public String[] getLocality() {
		return locality;
	}

	public void setLocality(String[] locality) {
		this.locality = locality;
	}

	/** Lists the values that are set. */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("SpiritUserClientDto[");
		SpiritOrganisationClientDto.append(sb, "uid", uid);
		SpiritOrganisationClientDto.append(sb, "displayName", displayName);
		SpiritOrganisationClientDto.append(sb, "title", title);
		SpiritOrganisationClientDto.append(sb, "givenName", givenName);
		SpiritOrganisationClientDto.append(sb, "surname", surname);
		SpiritOrganisationClientDto.append(sb, "homePhone", homePhone);
		SpiritOrganisationClientDto.append(sb, "telephoneNumber", telephoneNumber);
		SpiritOrganisationClientDto.append(sb, "mobile", mobile);
		SpiritOrganisationClientDto.append(sb, "mail", mail);
		SpiritOrganisationClientDto.append(sb, "pager", pager);
		SpiritOrganisationClientDto.append(sb, "street", street);
		SpiritOrganisationClientDto.append(sb, "state", state);
		SpiritOrganisationClientDto.append(sb, "postalCode", postalCode);
		SpiritOrganisationClientDto.append(sb, "locality", locality);
		SpiritOrganisationClientDto.append(sb, "loginOrganisation", loginOrganisation);
		return sb.append("]").toString();
	}
}
