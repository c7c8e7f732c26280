/* Stand-in for the maker's framework class: an organization of the user directory (OID, name, contacts, address). */
package com.melvitro.cldtouser;

public interface IOrganization {
	void setOid(String oid);

	String getOid();

	void setOidExt(String oidExt);

	String getOidExt();

	void setOrganisationName(String name);

	String getOrganisationName();

	void setEmail(String email);

	String getEmail();

	void setTelephoneNumber(String[] numbers);

	String[] getTelephoneNumber();

	void setFacsimileTelephoneNumber(String[] numbers);

	String[] getFacsimileTelephoneNumber();

	void setStreet(String[] street);

	String[] getStreet();

	void setState(String[] state);

	String[] getState();

	void setPostalCode(String[] postalCode);

	String[] getPostalCode();

	void setLocality(String[] locality);

	String[] getLocality();
}
