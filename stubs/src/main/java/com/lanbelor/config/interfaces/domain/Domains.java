/* Stand-in for the maker's framework class: the configured patient identifier domains. */
package com.lanbelor.config.interfaces.domain;

import com.lanbelor.codesystem.access.CodeItem;

public class Domains extends CodeItem {

	/** The domain with this OID; an unknown OID gives a domain without types. */
	public Domain domain(String oid) {
		CodeItem ci = oid == null ? null : getCI(oid);
		return ci instanceof Domain ? (Domain) ci : new Domain();
	}
}
