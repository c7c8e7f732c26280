/* Stand-in for the maker's framework class: an XDS author (institutions, person, telecom, roles,
 * specialities). */
package com.lanbelor.xds.metadata;

import java.util.List;

public class AuthorMetadata {
	private final List<String> institutions;
	private final String person;
	private final List<String> telecom;
	private List<String> authorRole;
	private List<String> authorSpeciality;

	public AuthorMetadata(List<String> institutions, String person, List<String> telecom) {
		this.institutions = institutions;
		this.person = person;
		this.telecom = telecom;
	}

	public List<String> getInstitutions() {
		return institutions;
	}

	public String getPerson() {
		return person;
	}

	public List<String> getTelecom() {
		return telecom;
	}

	public List<String> getAuthorRole() {
		return authorRole;
	}

	public void setAuthorRole(List<String> authorRole) {
		this.authorRole = authorRole;
	}

	public List<String> getAuthorSpeciality() {
		return authorSpeciality;
	}

	public void setAuthorSpeciality(List<String> authorSpeciality) {
		this.authorSpeciality = authorSpeciality;
	}

	@Override
	public String toString() {
		return "Author[institutions=" + institutions + ", person=" + person + ", role=" + authorRole + ", speciality=" + authorSpeciality + "]";
	}
}
