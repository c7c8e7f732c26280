/* Stand-in for the maker's framework class: a patient identifier domain (key = its OID) and the
 * types given in its "types" attribute, e.g. types="XDS,PI". */
package com.lanbelor.config.interfaces.domain;

import com.lanbelor.codesystem.access.CodeItem;

import java.util.ArrayList;
import java.util.List;

public class Domain extends CodeItem {

	public enum DomainType {
		XDS, PI, HC_ID, LG_ID
	}

	public List<DomainType> types() {
		List<DomainType> types = new ArrayList<>();
		String val = getAttrVal("types");
		if (val != null)
			for (String type : val.split(","))
				if (!type.trim().isEmpty())
					types.add(DomainType.valueOf(type.trim()));
		return types;
	}
}
