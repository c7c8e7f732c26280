/* Stand-in for the maker's framework class: a person of the user directory with names, ids and login organisation. */
package com.melvitro.cldtouser;

public interface IPerson {
	String[] getSurname();

	void setSurname(String[] surname);

	String[] getGivenName();

	void setGivenName(String[] givenName);

	String[] getTitle();

	void setTitle(String[] title);

	String getDisplayName();

	void setDisplayName(String displayName);

	String[] getUid();

	IOrganization getLoginOrganisation();

	void setLoginOrganisation(SpiritOrganisationClientDto organisation);
}
