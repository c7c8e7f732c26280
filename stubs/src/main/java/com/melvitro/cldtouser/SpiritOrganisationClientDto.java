/* Stand-in for the maker's framework class: an organization record of the user directory. */
package com.melvitro.cldtouser;

import java.util.Arrays;

public class SpiritOrganisationClientDto implements IOrganization {
	private String oid;
	private String oidExt;
	private String organisationName;
	private String email;
	private String[] telephoneNumber;
	private String[] facsimileTelephoneNumber;
	private String[] street;
	private String[] state;
	private String[] postalCode;
	private String[] locality;

	@Override
	public void setOid(String oid) {
		this.oid = oid;
	}

	@Override
	public String getOid() {
		return oid;
	}

	@Override
	public void setOidExt(String oidExt) {
		this.oidExt = oidExt;
	}

	@Override
	public String getOidExt() {
		return oidExt;
	}

	@Override
	public void setOrganisationName(String name) {
		this.organisationName = name;
	}

	@Override
	public String getOrganisationName() {
		return organisationName;
	}

	@Override
	public void setEmail(String email) {
		this.email = email;
	}

	@Override
	public String getEmail() {
		return email;
	}

	@Override
	public void setTelephoneNumber(String[] numbers) {
		this.telephoneNumber = numbers;
	}

	@Override
	public String[] getTelephoneNumber() {
		return telephoneNumber;
	}

	@Override
	public void setFacsimileTelephoneNumber(String[] numbers) {
		this.facsimileTelephoneNumber = numbers;
	}

	@Override
	public String[] getFacsimileTelephoneNumber() {
		return facsimileTelephoneNumber;
	}

	@Override
	public void setStreet(String[] street) {
		this.street = street;
	}

	@Override
	public String[] getStreet() {
		return street;
	}

	@Override
	public void setState(String[] state) {
		this.state = state;
	}

	@Override
	public String[] getState() {
		return state;
	}

	@Override
	public void setPostalCode(String[] postalCode) {
		this.postalCode = postalCode;
	}

	@Override
	public String[] getPostalCode() {
		return postalCode;
	}

	@Override
	public void setLocality(String[] locality) {
		this.locality = locality;
	}

	@Override
	public String[] getLocality() {
		return locality;
	}

	/** Lists the values that are set, e.g. "SpiritOrganisationClientDto[oid=1.2.3, organisationName=Lab]". */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("SpiritOrganisationClientDto[");
		append(sb, "oid", oid);
		append(sb, "oidExt", oidExt);
		append(sb, "organisationName", organisationName);
		append(sb, "email", email);
		append(sb, "telephoneNumber", telephoneNumber);
		append(sb, "facsimileTelephoneNumber", facsimileTelephoneNumber);
		append(sb, "street", street);
		append(sb, "state", state);
		append(sb, "postalCode", postalCode);
		append(sb, "locality", locality);
		return sb.append("]").toString();
	}

	static void append(StringBuilder sb, String name, Object value) {
		if (value == null)
			return;
		if (sb.charAt(sb.length() - 1) != '[')
			sb.append(", ");
		sb.append(name).append('=').append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
	}
}
