/* Stand-in for the maker's framework class: a repository of a community, configured as a
 * Repository element with a uniqueID attribute and a WSE child. */
package com.lanbelor.config.interfaces.xds;

import com.lanbelor.codesystem.access.CodeItem;
import com.lanbelor.codesystem.access.CodeObject;
import com.lanbelor.config.interfaces.WSE;

public class XdsRepositoryResource extends CodeItem {

	public String uniqueID() {
		return getAttrVal("uniqueID");
	}

	public WSE wse() {
		for (CodeObject child : getChilds())
			if (child instanceof WSE)
				return (WSE) child;
		return null;
	}
}
